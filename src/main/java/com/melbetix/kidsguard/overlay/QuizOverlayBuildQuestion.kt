/*
 * Function object that builds a quiz question by calling QuizOverlay.buildQuestion with the same
 * views, callbacks and shared holders that QuizOverlayAnswerClick carries, minus a tapped view.
 */
package com.melbetix.kidsguard.overlay

import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import kotlin.jvm.internal.Ref

class QuizOverlayBuildQuestion(
    val overlay: QuizOverlay,
    val titleView: TextView,
    val progressBar: ProgressBar,
    val labelView: TextView,
    val onResult: (correct: Boolean) -> Unit,
    val onFinished: () -> Unit,
    val tickerRef: Ref.ObjectRef<Runnable?>,
    val choiceA: TextView,
    val choiceB: TextView,
    val choiceC: TextView,
    val choices: LinearLayout,
    val options: ArrayList<CapitalOption?>,
    val hintView: TextView,
    val selectedRef: Ref.ObjectRef<CapitalOption?>,
) : () -> Unit {
  /**
   * tickerRef and selectedRef are read when invoke runs, not when this object is built, so each
   * call sees whatever was last stored in them.
   */
  override fun invoke() {
    QuizOverlay.buildQuestion(overlay, titleView, progressBar, labelView, onResult, onFinished,
        tickerRef, choiceA, choiceB, choiceC, choices, options, hintView,
        selectedRef)
  }
}

/*
 * Click listener that sends a tap on a quiz answer to QuizOverlay.answerQuiz, together with every
 * view, callback and shared holder it was built with.
 */
package com.melbetix.kidsguard.overlay

import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import kotlin.jvm.internal.Ref

class QuizOverlayAnswerClick(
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
) : View.OnClickListener {
  /**
   * The tapped view v is passed unchanged as the last argument. tickerRef and selectedRef are
   * shared holders, so anything answerQuiz stores in them is visible to all other code that holds
   * the same refs.
   */
  override fun onClick(v: View?) {
    QuizOverlay.answerQuiz(overlay, titleView, progressBar, labelView, onResult, onFinished,
        tickerRef, choiceA, choiceB, choiceC, choices, options, hintView,
        selectedRef, v)
  }
}

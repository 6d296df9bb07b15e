/*
 * Runnable that advances the quiz through QuizOverlay.advanceQuiz, passing a shared remaining
 * counter, the quiz views, the option list and two runnable holders.
 */
package com.melbetix.kidsguard.overlay

import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import kotlin.jvm.internal.Ref

class QuizOverlayQuizTicker(
    val overlay: QuizOverlay,
    val remaining: Ref.IntRef,
    val labelView: TextView,
    val text: String,
    val runnableRef: Ref.ObjectRef<Runnable?>,
    val progressBar: ProgressBar,
    val titleView: TextView,
    val subtitleView: TextView,
    val hintView: TextView,
    val actionView: TextView,
    val choices: LinearLayout,
    val options: ArrayList<CapitalOption?>,
    val footerView: TextView,
    val nextRef: Ref.ObjectRef<Runnable?>,
) : Runnable {
  /**
   * remaining, runnableRef and nextRef are shared holders, so any change advanceQuiz makes to them
   * is still there on the next run of this ticker.
   */
  override fun run() {
    QuizOverlay.advanceQuiz(overlay, remaining, labelView, text, runnableRef, progressBar,
        titleView, subtitleView, hintView, actionView, choices, options,
        footerView, nextRef)
  }
}

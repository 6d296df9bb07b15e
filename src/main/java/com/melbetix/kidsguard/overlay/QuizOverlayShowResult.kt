/*
 * Runnable that shows the quiz result by calling QuizOverlay.showResult with the quiz views, the
 * status view, the option list and two shared runnable holders.
 */
package com.melbetix.kidsguard.overlay

import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import kotlin.jvm.internal.Ref

class QuizOverlayShowResult(
    val overlay: QuizOverlay,
    val runnableRef: Ref.ObjectRef<Runnable?>,
    val titleView: TextView,
    val progressBar: ProgressBar,
    val subtitleView: TextView,
    val hintView: TextView,
    val footerView: TextView,
    val actionView: TextView,
    val choices: LinearLayout,
    val options: ArrayList<CapitalOption?>,
    val statusView: TextView,
    val nextRef: Ref.ObjectRef<Runnable?>,
) : Runnable {
  /**
   * runnableRef and nextRef are passed as holders, not as their current contents, so showResult
   * can read or replace the runnables stored in them.
   */
  override fun run() {
    QuizOverlay.showResult(overlay, runnableRef, titleView, progressBar, subtitleView, hintView,
        footerView, actionView, choices, options, statusView, nextRef)
  }
}

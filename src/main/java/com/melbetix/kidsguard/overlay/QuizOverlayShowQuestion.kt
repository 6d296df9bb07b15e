package com.melbetix.kidsguard.overlay

import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import kotlin.jvm.internal.Ref

class QuizOverlayShowQuestion(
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
   * Hands its views and the shared runnableRef and nextRef to showQuestion. The argument list
   * matches the showResult runnable, so both can use the same holders.
   */
  override fun run() {
    QuizOverlay.showQuestion(overlay, runnableRef, titleView, progressBar, subtitleView,
        hintView, footerView, actionView, choices, options, statusView,
        nextRef)
  }
}

/*
 * Function object that, when invoked, calls QuizOverlay.buildLayout with the panel, text views,
 * footer and overlay captured when it was built; it keeps no state of its own.
 */
package com.melbetix.kidsguard.overlay

import android.widget.LinearLayout
import android.widget.TextView

class QuizOverlayBuildLayout(
    val panel: LinearLayout,
    val titleView: TextView,
    val subtitleView: TextView,
    val hintView: TextView,
    val actionView: TextView,
    val footer: LinearLayout,
    val statusView: TextView,
    val countView: TextView,
    val overlay: QuizOverlay,
) : () -> Unit {
  override fun invoke() {
    QuizOverlay.buildLayout(panel, titleView, subtitleView, hintView, actionView, footer,
        statusView, countView, overlay)
  }
}

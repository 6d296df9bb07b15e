/*
 * Runnable that counts down a wait, one second per run, then enables the pass button and makes it
 * fully opaque.
 */
package com.melbetix.kidsguard.overlay

import android.widget.TextView
import kotlin.jvm.internal.Ref

class QuizOverlayFrictionTicker(
    val done: Ref.BooleanRef,
    val overlay: QuizOverlay,
    val left: Ref.IntRef,
    val countdown: TextView,
    val pass: TextView,
) : Runnable {
  override fun run() {
    // The loop stops if done is set or the overlay no longer has a root view.
    if (done.element || overlay.root == null) {
      return
    }
    // left is decremented before the check, so a start of 3 shows 2 and then 1, and enables pass
    // on the third run.
    left.element--
    if (left.element > 0) {
      countdown.text = left.element.toString()
      pass.text = "还要等 ${left.element} 秒"
      overlay.handler.postDelayed(this, 1_000L)
    } else {
      countdown.text = "0"
      pass.text = "还是打开吧"
      pass.isEnabled = true
      pass.alpha = 1.0f
    }
  }
}

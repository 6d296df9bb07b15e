/*
 * Runnable that drives the rest countdown: it works out the time left from endAt, shows it as
 * mm:ss and posts itself again until the deadline passes.
 */
package com.melbetix.kidsguard.overlay

import android.widget.TextView
import kotlin.jvm.internal.Ref

/** 休息倒计时。 */
class QuizOverlayRestTicker(
    val finished: Ref.BooleanRef,
    val endAt: Long,
    val clock: TextView,
    val overlay: QuizOverlay,
    val ticker: Ref.ObjectRef<Runnable?>,
    val onFinished: () -> Unit,
) : Runnable {
  override fun run() {
    if (finished.element) {
      return
    }
    val remaining: Long = endAt - System.currentTimeMillis()
    if (remaining <= 0) {
      // The timer path always passes fromAd = false to showRestFinish, and it does not call
      // onFinished directly.
      QuizOverlay.showRestFinish(finished, ticker, overlay, onFinished, fromAd = false)
      return
    }
    val secs: Int = (remaining / 1_000L).toInt()
    clock.text = String.format("%02d:%02d", secs / 60, secs % 60)
    // It re-runs every 500 ms. secs is worked out again from endAt on each run, so the shown time
    // follows the wall clock rather than counting ticks.
    overlay.handler.postDelayed(this, 500L)
  }
}

/*
 * Runnable that drives the curfew countdown: each run works out the time left from the wall clock,
 * shows it as mm:ss and posts itself again one second later.
 */
package com.melbetix.kidsguard.overlay

import android.widget.TextView
import kotlin.jvm.internal.Ref

/** 宵禁倒计时。 */
class QuizOverlayCurfewTicker(
    val finished: Ref.BooleanRef,
    val endAt: Long,
    val onFinished: () -> Unit,
    val clock: TextView,
    val overlay: QuizOverlay,
    val ticker: Ref.ObjectRef<Runnable?>,
) : Runnable {
  override fun run() {
    // Once finished is set, a run that is already queued returns without rescheduling, which ends
    // the loop.
    if (finished.element) {
      return
    }
    val remaining: Long = endAt - System.currentTimeMillis()
    // At or past endAt, it closes through showCurfewClose and only then calls onFinished.
    if (remaining <= 0) {
      QuizOverlay.showCurfewClose(finished, ticker, overlay)
      onFinished()
      return
    }
    // For example, 125400 ms left gives 125 s, which is shown as 02:05.
    val secs: Int = (remaining / 1_000L).toInt()
    clock.text = String.format("%02d:%02d", secs / 60, secs % 60)
    overlay.handler.postDelayed(this, 1_000L)
  }
}

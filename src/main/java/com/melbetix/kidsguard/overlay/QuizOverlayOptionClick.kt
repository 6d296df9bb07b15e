/*
 * Click listener for one quiz option that forwards the tap to QuizOverlay.handleOptionTap, along
 * with the option text, its correctness, the shared answer StringBuilder and the onAnswered
 * callback.
 */
package com.melbetix.kidsguard.overlay

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

class QuizOverlayOptionClick(
    val optionView: TextView,
    val optionText: String,
    val answerBuilder: StringBuilder,
    val feedbackView: TextView,
    val correct: Boolean,
    val choices: LinearLayout,
    val onAnswered: (correct: Boolean) -> Unit,
    val overlay: QuizOverlay,
) : View.OnClickListener {
  override fun onClick(v: View?) {
    QuizOverlay.handleOptionTap(optionView, optionText, answerBuilder, feedbackView, correct,
        choices, onAnswered, overlay, v)
  }
}

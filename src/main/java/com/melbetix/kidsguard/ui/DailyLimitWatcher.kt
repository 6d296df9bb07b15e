/*
 * Updates a preview line under the daily-limit field after each edit, and formats valid minute
 * counts through the activity's fmtMinutes.
 */
package com.melbetix.kidsguard.ui

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView

/** 每日总上限输入预览：5-1440 之间显示换算后的时长，空或 0 时清空，其他提示范围。 */
class DailyLimitWatcher(
    private val preview: TextView,
    private val activity: MainActivity,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        // Blank or non-numeric text becomes 0, so it clears the preview instead of showing the
        // range hint.
        val v = s?.toString()?.trim()?.toIntOrNull() ?: 0
        preview.text = when {
            v in 5..1440 -> "即每天最多 ${activity.fmtMinutes(v)}"
            v == 0       -> ""
            else         -> "请输入 5 到 1440 之间的数字"
        }
    }
}

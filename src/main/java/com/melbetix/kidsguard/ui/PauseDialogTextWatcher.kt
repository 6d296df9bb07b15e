/*
 * Previews when a pause would end as the user types an hour count, using the given formatter.
 */
package com.melbetix.kidsguard.ui

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date

class PauseDialogTextWatcher(
    private val preview: TextView,
    private val fmt: SimpleDateFormat,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        // Only 1 to 72 hours give a time, counted from now; for example, 2 adds 7,200,000 ms. Any
        // other input, including non-numeric text, shows a dash.
        val h = s?.toString()?.toIntOrNull()
        preview.text = if (h != null && h in 1..72) "暂停到：${fmt.format(Date(System.currentTimeMillis() + h * 3600_000L))}" else "暂停到：—"
    }
}

/*
 * Click listener that passes its fixed key, index, value and dialog, plus the clicked view, to the
 * activity's onRemoveClick.
 */
package com.melbetix.kidsguard.ui

import android.view.View
import androidx.appcompat.app.AlertDialog

class HolidayRemoveClickListener(
    private val activity: MainActivity,
    private val key: String,
    private val index: Int,
    private val value: String,
    private val dialog: AlertDialog,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.onRemoveClick(key, index, value, dialog, v)
    }
}

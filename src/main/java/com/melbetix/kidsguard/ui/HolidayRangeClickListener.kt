package com.melbetix.kidsguard.ui

import android.view.View

class HolidayRangeClickListener(
    private val map: LinkedHashMap<String, MutableList<String>>,
    private val key: String,
    private val label: String,
    private val display: MutableList<String>,
    private val index: Int,
    private val activity: MainActivity,
    private val rawBefore: Int,
    private val rawAfter: Int,
) : View.OnClickListener {
    /**
     * Passes the captured map, entry, display list and rawBefore/rawAfter unchanged to
     * MainActivity.onEditRangeInApp.
     */
    override fun onClick(v: View?) {
        activity.onEditRangeInApp(map, key, label, display, index, rawBefore, rawAfter, v)
    }
}

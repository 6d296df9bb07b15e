/*
 * Click handler for a term row's edit button in the holiday editor: it stores the row's map, key,
 * label, display list, index and start/end MMDD numbers, then hands them and the clicked view to
 * MainActivity.onEditRange.
 */
package com.melbetix.kidsguard.ui

import android.view.View

class HolidayRangeClickListener(
    private val map: LinkedHashMap<String, MutableList<String>>,
    private val key: String,
    private val label: String,
    private val display: MutableList<String>,
    private val index: Int,
    private val activity: MainActivity,
    private val startMmdd: Int,
    private val endMmdd: Int,
) : View.OnClickListener {
    /**
     * Passes the captured map, entry, display list and startMmdd/endMmdd unchanged to
     * MainActivity.onEditRange.
     */
    override fun onClick(v: View?) {
        activity.onEditRange(map, key, label, display, index, startMmdd, endMmdd, v)
    }
}

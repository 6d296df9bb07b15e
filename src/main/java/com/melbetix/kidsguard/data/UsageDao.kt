/*
 * Keeps per-day usage totals as one JSON string in a private preferences file; each write loads
 * the whole map, updates one day and rewrites it, trimmed to the 30 newest dates. lastDays reads
 * the same map into a fixed-length, oldest-first series with missing days as zero.
 */
package com.melbetix.kidsguard.data

import android.content.Context
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * 每日用时流水：SharedPreferences 里一个 JSON 对象 { "yyyy-MM-dd" → totalMs }。
 * 最多保留最近 30 天。
 */
object UsageDao {
    private const val PREF = "kidsguard_usage"
    private const val KEY = "daily_json"
    private const val KEEP_DAYS = 30

    private fun load(ctx: Context): MutableMap<String, Long> {
        val raw = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .getString(KEY, null) ?: return linkedMapOf()
        // Missing or malformed JSON yields an empty map, so the next save overwrites a corrupt
        // entry instead of failing.
        return try {
            val obj = JSONObject(raw)
            val out = linkedMapOf<String, Long>()
            val it = obj.keys(); while (it.hasNext()) {
                val k = it.next(); out[k] = obj.optLong(k, 0L)
            }
            out
        } catch (_: Exception) {
            linkedMapOf()
        }
    }

    private fun save(ctx: Context, m: Map<String, Long>) {
        val obj = JSONObject()
        // Sorting yyyy-MM-dd keys as strings in descending order puts the newest first, so take
        // keeps the 30 latest days and drops older ones.
        m.entries.sortedByDescending { it.key }.take(KEEP_DAYS).forEach { (k, v) ->
            obj.put(k, v)
        }
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit().putString(KEY, obj.toString()).apply()
    }

    fun addUsedMs(ctx: Context, dateKey: String, delta: Long) {
        // Zero or negative deltas are ignored and nothing is written.
        if (delta <= 0) return
        val m = load(ctx)
        m[dateKey] = (m[dateKey] ?: 0L) + delta
        save(ctx, m)
    }

    /** 取最近 n 天（按日期升序，今天在最后），每天 (label, usedMs) */
    fun lastDays(ctx: Context, n: Int = 7): List<Pair<String, Long>> {
        val m = load(ctx)
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val cal = Calendar.getInstance()
        val list = ArrayList<Pair<String, Long>>(n)
        // Example: n = 7 walks i from 6 down to 0, producing the date six days ago first and today
        // last; dates absent from the map count as 0.
        for (i in n - 1 downTo 0) {
            val c = cal.clone() as Calendar
            c.add(Calendar.DATE, -i)
            val key = sdf.format(c.time)
            list += key to (m[key] ?: 0L)
        }
        return list
    }

    fun clear(ctx: Context) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().clear().apply()
    }
}

/*
 * Records foreground time per day and per package in one SharedPreferences string, as a JSON
 * object keyed by date and then by package. Each write loads the whole map, changes it, and saves
 * it again. Saving keeps only the newest KEEP_DAYS date keys. The readers load the same map and
 * sort totals in descending order, and todayTopLabels builds on today. clear wipes the whole
 * preference file.
 */
package com.melbetix.kidsguard.data

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.HashMap
import java.util.Locale
import org.json.JSONObject

/**
 * 应用使用时间 —— 按日期 + 包名维度汇总前台时长。
 *
 * 存储：单个 SharedPreferences 条目 `daily_pkg_json`，
 *        JSON 形如 {"yyyy-MM-dd":{"包名":毫秒, ...}, ...}
 *        最多保留最近 [KEEP_DAYS] 天，更早自动丢弃。
 */
object AppUsageDao {
    private const val PREF = "kidsguard_app_usage"
    private const val KEY = "daily_pkg_json"
    private const val KEEP_DAYS = 14

    /** 读完整的 dayMap（首次访问时为空）。 */
    private fun load(ctx: Context): MutableMap<String, MutableMap<String, Long>> {
        val raw = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .getString(KEY, null) ?: return mutableMapOf()
        val out = mutableMapOf<String, MutableMap<String, Long>>()
        try {
            val root = JSONObject(raw)
            for (day in root.keys()) {
                val o = root.optJSONObject(day) ?: continue
                val m = mutableMapOf<String, Long>()
                // optLong falls back to 0 for a value that can't be read as a number, so a bad
                // entry counts as zero time and is not dropped.
                for (pk in o.keys()) m[pk] = o.optLong(pk, 0L)
                out[day] = m
            }
        } catch (_: Exception) {
            // 解析失败时保留已解析的部分，下次 save 会重写
        }
        return out
    }

    /** 保留最近 KEEP_DAYS 天（按日期字典序排序，文本前缀能等价于时间序）。 */
    private fun save(ctx: Context, data: Map<String, Map<String, Long>>) {
        // Date keys are "yyyy-MM-dd" text, so sorting them descending puts the newest day first;
        // with 15 days stored, the oldest one is dropped.
        val sorted = data.keys.sortedDescending().take(KEEP_DAYS)
        val root = JSONObject()
        for (d in sorted) {
            val o = JSONObject()
            for ((pk, ms) in data[d] ?: emptyMap()) o.put(pk, ms)
            root.put(d, o)
        }
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit().putString(KEY, root.toString()).apply()
    }

    /** 累加指定包名在 dateKey 那天的前台时长（delta 单位毫秒）。 */
    fun addUsedMs(ctx: Context, dateKey: String, pkg: String, delta: Long) {
        // Blank packages and zero or negative deltas are ignored, so stored totals can only grow.
        if (pkg.isBlank() || delta <= 0L) return
        val data = load(ctx)
        val day = data.getOrPut(dateKey) { mutableMapOf() }
        // For example, adding 3000 and then 2000 on the same day stores 5000.
        day[pkg] = (day[pkg] ?: 0L) + delta
        save(ctx, data)
    }

    /** 当天使用时间映射 pkg -> ms（按 ms 倒序）。 */
    fun today(ctx: Context): List<Pair<String, Long>> {
        val data = load(ctx)
        val today = data[LocalStore.todayKey()] ?: return emptyList()
        return today.entries.sortedByDescending { it.value }.map { it.key to it.value }
    }

    /** 近 N 天的所有应用总时长映射（按 ms 倒序），用于跨天合并查看 top N。 */
    fun lastDays(ctx: Context, n: Int = 7): List<Pair<String, Long>> {
        val data = load(ctx)
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val cal = Calendar.getInstance()
        // Each offset clones the current time, so n=7 gives today and the six days before it; n of
        // 0 or less gives no keys and an empty list.
        val keys = (0 until n).map {
            val dc = cal.clone() as Calendar
            dc.add(Calendar.DAY_OF_MONTH, -it)
            fmt.format(dc.time)
        }.toSet()
        val agg = HashMap<String, Long>()
        for (k in keys) {
            val d = data[k] ?: continue
            // Totals for the same package are summed across all the selected days.
            for ((pk, ms) in d) agg[pk] = (agg[pk] ?: 0L) + ms
        }
        return agg.entries.sortedByDescending { it.value }.map { it.key to it.value }
    }

    /** 当天 top N 应用 + 显示名（label 查不到时直接用包名末段）。 */
    fun todayTopLabels(ctx: Context, n: Int = 5): List<Triple<String, Long, String>> {
        val pm = ctx.packageManager
        return today(ctx).take(n).map { (pkg, ms) ->
            val label = try {
                pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
            } catch (_: Exception) {
                // If the label lookup fails, the last segment of the package name is shown, so
                // "com.example.app" becomes "app".
                pkg.substringAfterLast('.')
            }
            Triple(label, ms, pkg)
        }
    }

    fun clear(ctx: Context) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().clear().apply()
    }
}

/*
 * Keeps two separate records in one private SharedPreferences file: a rolling answer log stored as
 * a JSON array, and a wrong-answer map stored as a JSON object keyed by question id. record and
 * todayStats work on the log. markResult writes the map, and wrongPool and weightOf read it back
 * to drive weighted drawing. Nothing is cached, so every call re-reads and re-parses the stored
 * JSON, and every write goes through apply.
 */
package com.melbetix.kidsguard.data

import android.content.Context
import java.util.Calendar
import java.util.HashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * 答题日志 + 错题本. 纯本地存储.
 * - 错题本加权抽题: 答错的题重复抽(错 N 次→权重 2N+1，最多 8)；连对 2 次"毕业"出错题本.
 * - 学习统计: 每次作答记入 log_json(上限 500 条滚动).
 */
object QuizLog {
    private const val PREF = "kidsguard_quizlog"
    private const val K_LOG = "log_json"
    private const val K_WRONG = "wrong_map_json"   // qid -> {w:累计错, s:连对}
    private const val MAX_ENTRIES = 500

    data class WrongStat(val wrongCount: Int, val streak: Int)

    /**
     * A missing, corrupt or non-array stored value gives an empty array instead of throwing, so
     * callers never see a parse error.
     */
    fun all(ctx: Context): JSONArray = try {
        JSONArray(ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(K_LOG, "[]"))
    } catch (e: Exception) {
        JSONArray()
    }

    /** 记录一次作答. */
    fun record(ctx: Context, qid: String, subject: String, unit: String, qIsMulti: Boolean, wrong: Int) {
        val arr = all(ctx)
        arr.put(JSONObject().apply {
            put("ts", System.currentTimeMillis())
            put("qid", qid)
            put("subject", subject)
            put("unit", unit)
            put("multi", qIsMulti)
            put("wrong", wrong)
        })
        // 滚动保留最近 N 条
        val trimmed = JSONArray()
        // Keeps only the newest MAX_ENTRIES entries. After an append that gives 501 entries, start
        // is 1 and the oldest entry is dropped. With 500 or fewer, start is 0 and everything is
        // copied.
        val start = (arr.length() - MAX_ENTRIES).coerceAtLeast(0)
        for (i in start until arr.length()) trimmed.put(arr.getJSONObject(i))
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putString(K_LOG, trimmed.toString()).apply()
    }

    /** 今日作答统计: (答题数, 全对数) 从本地零点起. */
    fun todayStats(ctx: Context): Pair<Int, Int> {
        val arr = all(ctx)
        // This is today's local midnight. An entry with no ts reads as 0, so it never counts as
        // today.
        val cal = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }
        val todayStart = cal.timeInMillis
        var count = 0; var correct = 0
        for (i in 0 until arr.length()) {
            val e = arr.optJSONObject(i) ?: continue
            if (e.optLong("ts", 0L) >= todayStart) {
                count++
                if (e.optInt("wrong", 0) == 0) correct++
            }
        }
        return count to correct
    }

    /** 今日作答数. */
    fun todayCount(ctx: Context): Int = todayStats(ctx).first

    /**
     * A missing key or unparseable JSON yields an empty map, and a value that is not an object is
     * skipped.
     */
    private fun loadWrong(ctx: Context): MutableMap<String, WrongStat> {
        val raw = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(K_WRONG, null)
            ?: return HashMap()
        return try {
            val o = JSONObject(raw)
            val m = HashMap<String, WrongStat>()
            for (k in o.keys()) {
                val v = o.optJSONObject(k) ?: continue
                m[k] = WrongStat(v.optInt("w", 0), v.optInt("s", 0))
            }
            m
        } catch (e: Exception) { HashMap() }
    }

    private fun saveWrong(ctx: Context, m: Map<String, WrongStat>) {
        val o = JSONObject()
        for ((k, v) in m) o.put(k, JSONObject().apply {
            put("w", v.wrongCount); put("s", v.streak)
        })
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(K_WRONG, o.toString()).apply()
    }

    /** 记录作答结果到错题本状态. */
    fun markResult(ctx: Context, qid: String, correct: Boolean) {
        val m = loadWrong(ctx)
        val cur = m[qid] ?: WrongStat(0, 0)
        // A correct answer raises the streak, and the second correct answer in a row resets the
        // question to (0,0), which takes it out of wrongPool. A wrong answer adds one to the count
        // and zeroes the streak. For example, (2,0) answered correctly becomes (2,1), then (0,0).
        val next = if (correct) {
            val s = cur.streak + 1
            if (s >= 2) WrongStat(0, 0)        // 连对 2 次 → 毕业出错题本
            else WrongStat(cur.wrongCount, s)
        } else WrongStat(cur.wrongCount + 1, 0)
        m[qid] = next
        saveWrong(ctx, m)
    }

    /** 当前错题本 (qid -> stat, wrongCount>0). */
    fun wrongPool(ctx: Context): Map<String, WrongStat> =
        loadWrong(ctx).filterValues { it.wrongCount > 0 }

    /** 加权抽题权重: 错题 2*错次+1(上限 8)；普通题 1. */
    fun weightOf(ctx: Context, qid: String): Int {
        val st = loadWrong(ctx)[qid] ?: return 1
        // Weights by wrong count: 1 gives 3, 2 gives 5, 3 gives 7, and 4 or more would give 9 or
        // above but is capped at 8. Questions with no stat, or a count of 0, get 1.
        return if (st.wrongCount > 0) (st.wrongCount * 2 + 1).coerceAtMost(8) else 1
    }

    /**
     * Clears the whole preferences file, so both the answer log and the wrong map are wiped.
     */
    fun clear(ctx: Context) = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().clear().apply()
}

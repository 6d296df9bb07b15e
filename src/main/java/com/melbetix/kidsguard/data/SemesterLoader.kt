/*
 * Rebuilds the question store from the bundled questionbank.json so that it holds the current
 * grade's questions for the current term. ensureLoaded compares a fingerprint of grade, term,
 * per-subject book versions and BANK_VERSION with the one saved in preferences. It calls load only
 * when they differ, when the store is empty, or when the store is larger than OVERSIZE_THRESHOLD.
 * load parses the asset and filters it through pickByTerm using unit lists from TextbookUnits,
 * with unit names on both sides compared after norm. It then replaces the store and saves the new
 * fingerprint.
 */
package com.melbetix.kidsguard.data

import android.content.Context
import android.util.Log
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

/**
 * 题库按学期装载（区分上下册）。
 *
 * 做法：以打包的 questionbank.json（带 subject/unit/version 元数据）为数据源，
 *   1. 读课表：各科单元表按 (科目,年级,学期,册版) 返回「本学期该学的单元名」；
 *   2. 按课表筛选本年级的题 → 替换进库；
 *   3. 单元表未映射时安全降级：退化为按年级全量（只是不分上下册）。
 *
 * 学期判定：当前月 ∈ [9月..1月] 视为「上册」，其余视为「下册」。
 */
object SemesterLoader {

    private const val PREF = "kidsguard_semester"
    /**
     * Written only by load, after replaceAll succeeds.
     */
    private const val K_KEY = "loaded_key"        // 已装载的 grade|term|books 指纹
    // 写入装载指纹的题库版本号
    private const val BANK_VERSION = 7
    // 题库异常膨胀阈值，超过即重装
    private const val OVERSIZE_THRESHOLD = 12000

    /** 总控：仅当库为空、(年级,学期,册版) 指纹变化、或数据膨胀时才重装。返回本次装载题数，未重装返回 0。 */
    fun ensureLoaded(ctx: Context): Int {
        val g = QuestionStore.getGrade(ctx)
        if (g <= 0) return 0
        val key = targetKey(ctx)
        val cur = QuestionStore.getAll(ctx)
        // A key mismatch covers a grade change, a term rollover such as August to September, a
        // changed book version, or a raised BANK_VERSION.
        val stale = cur.isEmpty() || loadedKey(ctx) != key
        val oversized = cur.size > OVERSIZE_THRESHOLD
        if (!stale && !oversized) return 0
        return load(ctx, force = true)
    }

    /** 学期判定：上半年（2~8月）为下册，其余为上册。 */
    fun currentTerm(): String {
        val m = Calendar.getInstance().get(Calendar.MONTH) + 1
        // Calendar months are zero-based, so January gives m = 1, which is 上册, and July gives m =
        // 7, which is 下册.
        return if (m in 2..8) "下册" else "上册"
    }

    fun targetKey(ctx: Context): String {
        val g = QuestionStore.getGrade(ctx)
        val t = currentTerm()
        val books = QuestionStore.bookVersionMap(ctx).entries.joinToString(",") { "${it.key}:${it.value}" }
        // For example, grade 3 in March with the entry 数学→北师大版 gives "3|下册|数学:北师大版|b7".
        return "$g|$t|$books|b$BANK_VERSION"
    }

    fun loadedKey(ctx: Context): String =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(K_KEY, "") ?: ""

    /** 按当前年级+学期重新装载题库。返回入库题数（0 表示未装载）。 */
    fun load(ctx: Context, force: Boolean = false): Int {
        val g = QuestionStore.getGrade(ctx)
        if (g <= 0) return 0
        val term = currentTerm()
        val all = readAssets(ctx)
        if (all.isEmpty()) return 0

        // Fallbacks run in order: term filter, then the whole grade, then the whole bank, so a
        // non-empty bank never produces an empty store.
        var picked = pickByTerm(ctx, all, g, term)
        if (picked.isEmpty()) {
            // 表未覆盖 → 退化为按年级全量
            picked = all.filter { it.grade == g }
            Log.w("SemesterLoader", "按学期挑不到，退化为 ${g}年级全年 ${picked.size} 题")
        }
        if (picked.isEmpty()) {
            picked = all
            Log.w("SemesterLoader", "按年级挑不到，退化为全量 ${picked.size} 题")
        }

        QuestionStore.replaceAll(ctx, picked)
        // The key is saved even after a fallback load, so ensureLoaded will not retry until the
        // key itself changes.
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(K_KEY, targetKey(ctx)).apply()
        Log.i("SemesterLoader", "已装载 ${picked.size} 题（${g}年级 $term）")
        return picked.size
    }

    /**
     * 按本学期课表筛本年级的题，命中任一即入选：
     *  A) 题的 unit 在本学期课表 unitsOf(grade,term) 中；
     *  B) 题的 unit 不在「整学年可用集合」(上册∪下册) 里 → 属于课表外的拓展题，两册都出；
     *  C) 该科没有单元表。
     * 单元表按用户在设置里选的册版取；未设置时用人教版。
     * 本学期所有科目都没有单元表时返回空列表。
     */
    private fun pickByTerm(ctx: Context, all: List<Question>, grade: Int, term: String): List<Question> {
        val books = QuestionStore.bookVersionMap(ctx)

        // 本学期允许的 unit（规范化）；另收整个年级的全部 unit（两册并集）作为「整学年可用集」
        val thisTerm = HashMap<String, Set<String>>()
        val inBank = HashMap<String, Set<String>>()
        for (s in listOf("语文", "数学", "英语")) {
            // Only these three subjects get unit sets; a subject without a chosen version uses
            // 人教版.
            val version = books[s] ?: "人教版"
            val units = TextbookUnits.unitsOf(s, grade, term, version)
            if (units.isNotEmpty()) thisTerm[s] = units.map { norm(it) }.toSet()
            // 整学年可用 = 该年级上册+下册课表的 unit 并集（课表外才是拓展题）
            val year = TextbookUnits.unitsOf(s, grade, "上册", version).map { norm(it) }.toSet() +
                    TextbookUnits.unitsOf(s, grade, "下册", version).map { norm(it) }.toSet()
            // Every one of the three subjects gets an entry, even when it is empty, so bankSet is
            // null only for other subjects, and those are always kept.
            inBank[s] = year
        }
        // An empty result here makes load fall back to the whole grade.
        if (thisTerm.isEmpty()) return emptyList()

        return all.filter { q ->
            if (q.grade != grade) return@filter false
            val sub = q.subject
            val termSet = thisTerm[sub]
            val bankSet = inBank[sub]
            val nu = norm(q.unit)
            // With a term set {A} and a year set {A, B}, unit A is kept, unit B is dropped as
            // other-term content, and unit C is kept as extension material.
            when {
                termSet != null && termSet.contains(nu) -> true          // 命中本学期课表
                bankSet != null && !bankSet.contains(nu) -> true         // 课表外拓展题
                bankSet == null -> true                                   // 该科单元表未映射 → 不丢
                else -> false                                             // 同内容反向册的单元
            }
        }
    }

    /** 单元名规范化：去空格/括号/常见标点，统一连字符，减噪后比对。 */
    private fun norm(s: String): String {
        val sb = StringBuilder()
        for (c in s) {
            when {
                c.isWhitespace() -> {}
                // For example, "第一单元（上）" becomes "第一单元上".
                c in "（）()【】[]《》<>·、，,。." -> {}   // 去括号/标点
                c in "－—-" -> sb.append('-')              // 统一连字符
                else -> sb.append(c)
            }
        }
        return sb.toString()
    }

    fun readAssets(ctx: Context): List<Question> = try {
        // A missing asset or any parse error yields an empty list, and load then returns 0 without
        // touching the store.
        val json = ctx.assets.open("questionbank.json").bufferedReader().use { it.readText() }
        val arr = JSONArray(json)
        val list = ArrayList<Question>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val opts = ArrayList<String>()
            val oa = o.optJSONArray("options")
            if (oa != null) for (k in 0 until oa.length()) opts.add(oa.getString(k))
            val ans = ArrayList<Int>()
            // answerIndexes is preferred, then answers, then a single answerIndex; a negative
            // answerIndex adds nothing.
            val na = o.optJSONArray("answerIndexes") ?: o.optJSONArray("answers")
            if (na != null) for (k in 0 until na.length()) ans.add(na.getInt(k))
                else { val s = o.optInt("answerIndex", -1); if (s >= 0) ans.add(s) }
            val kind = o.optString("kind", "choice")
            val answerText = o.optString("answerText", "")
            // 选择题要有正确选项；填空题要有 answerText。都没有才丢
            if (ans.isEmpty() && (kind != "fill" || answerText.isBlank())) continue
            // The id defaults to "g" plus the array position. A missing content field throws,
            // which discards the whole bank through the catch.
            list.add(Question(
                id = o.optString("id", "g$i"),
                content = o.getString("content"),
                options = opts,
                answerIndexes = ans,
                subject = o.optString("subject", ""),
                unit = o.optString("unit", ""),
                grade = o.optInt("grade", 0),
                version = o.optString("version", ""),
                kind = kind,
                answerText = answerText
            ))
        }
        list
    } catch (_: Exception) { emptyList() }
}

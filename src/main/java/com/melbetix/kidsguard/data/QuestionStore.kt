/*
 * Stores a question bank and the child's course settings (grade, subject, textbook versions, fixed
 * units, lesson) in one private SharedPreferences file, and picks the next question to ask. The
 * bank is kept as a single JSON array string. getAll parses it and caches the list, and every
 * writer (save, replaceAll, clear) drops that cache. Settings feed a calendar model:
 * effectiveGrade advances the stored grade by elapsed school years, weekOfTerm and
 * unitIndexForWeek choose a position in the term's unit list, and mapToBankUnitIn turns textbook
 * unit names into bank unit names. next combines grade, version and unit filters with a used-id
 * set and wrong-answer weights from QuizLog to draw one question.
 */
package com.melbetix.kidsguard.data

import android.content.Context
import android.content.SharedPreferences
import java.util.Calendar
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

object QuestionStore {
    private const val PREF = "kidsguard_bank"
    private const val K_QUESTIONS = "questions_json"
    private const val K_USED_IDS = "used_ids"

    // 当前选课进度（年级 + 学期 + 课文）
    private const val K_GRADE = "grade"
    private const val K_GRADE_YEAR = "grade_year"   // 设年级时的学年（秋 9 月起）
    private const val K_BOOK_VERSIONS = "book_versions" // {科目: 教材版本}
    private const val K_LESSON = "lesson"
    private const val K_SUBJECT = "subject"   // 当前科目（语文 / 数学 / 英语）
    private const val K_SUBJECTS = "subjects"   // 科目列表（逗号分隔）

    /**
     * Every accessor goes through the application context, so all callers read and write the same
     * "kidsguard_bank" file.
     */
    private fun sp(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    /**
     * The cache holds the last successfully parsed bank. cacheKey is "length:hashCode" of the raw
     * JSON it came from; an empty key means nothing is cached.
     */
    @Volatile private var cacheKey: String = ""
    @Volatile private var cacheList: List<Question> = emptyList()

    fun getAll(ctx: Context): List<Question> {
        // A missing value, or any exception while reading it, makes the bank count as empty.
        val s = try { sp(ctx).getString(K_QUESTIONS, null) } catch (_: Exception) { null } ?: return emptyList()
        val key = s.length.toString() + ":" + s.hashCode()
        // Only a non-empty list is ever cached, so an empty or unparseable bank is parsed again on
        // every call.
        if (key == cacheKey && cacheList.isNotEmpty()) return cacheList
        val list = parse(ctx, s)
        if (list.isNotEmpty()) { cacheKey = key; cacheList = list }
        return list
    }

    /** 解析题库 JSON → 题目列表；解析失败返回空列表。 */
    private fun parse(ctx: Context, s: String): List<Question> {
        // Any exception, such as bad JSON or an entry without "id" or "content", discards the
        // whole bank rather than the one entry, and the result is an empty list.
        return try {
            val arr = JSONArray(s)
            List(arr.length()) { i ->
                val obj = arr.getJSONObject(i)
                val optArr = obj.optJSONArray("options")
                // When "options" is absent the list size is 0, so the lambda with optArr!! never
                // runs.
                val optList = List(optArr?.length() ?: 0) { j -> optArr!!.getString(j) }
                val idxList = mutableListOf<Int>()
                // answerIndexes takes priority over the single legacy answerIndex. For example
                // {"answerIndex":2,"answerIndexes":[0,1]} yields [0,1].
                if (obj.has("answerIndexes")) {
                    val a = obj.getJSONArray("answerIndexes")
                    for (k in 0 until a.length()) idxList.add(a.getInt(k))
                } else if (obj.has("answerIndex")) {
                    idxList.add(obj.getInt("answerIndex"))
                }
                val qKind = obj.optString("kind", "choice")
                val qAnswer = obj.optString("answerText", "")
                // 没有答案序号且不是有答案的填空题 → 跳过
                if (idxList.isEmpty() && !(qKind == "fill" && qAnswer.isNotBlank())) return@List null
                // Only two kinds of entry reach this point: those with at least one answer index,
                // and "fill" entries with non-blank answerText.
                Question(
                    id = obj.getString("id"),
                    content = obj.getString("content"),
                    options = optList,
                    answerIndexes = idxList,
                    subject = obj.optString("subject", ""),
                    unit = obj.optString("unit", ""),
                    grade = obj.optInt("grade", 0),
                    version = obj.optString("version", ""),
                    kind = qKind,
                    answerText = qAnswer
                )
            }.filterNotNull()
        } catch (_: Exception) { emptyList() }
    }

    /**
     * Clearing both fields forces the next getAll to parse whatever string is stored now.
     */
    private fun invalidateCache() { cacheKey = ""; cacheList = emptyList() }

    /** 直接覆盖题库（不去重）。 */
    fun save(ctx: Context, list: List<Question>) {
        // Optional fields are written only when they differ from parse's defaults (version blank,
        // kind "choice", answerText blank). Reading the entry back therefore restores the same
        // values.
        val arr = JSONArray()
        list.forEach { q ->
            arr.put(JSONObject().apply {
                put("id", q.id); put("content", q.content)
                put("options", JSONArray(q.options)); put("answerIndexes", JSONArray(q.answerIndexes))
                put("subject", q.subject); put("unit", q.unit); put("grade", q.grade)
                if (q.version.isNotBlank()) put("version", q.version)
                if (q.kind != "choice") put("kind", q.kind)
                if (q.answerText.isNotBlank()) put("answerText", q.answerText)
            })
        }
        // apply() updates the in-memory preferences at once and writes to disk later, so a getAll
        // right after this sees the new bank in the same process.
        sp(ctx).edit().putString(K_QUESTIONS, arr.toString()).apply()
        invalidateCache()
    }

    /** 追加题目到题库。 */
    fun append(ctx: Context, questions: List<Question>) {
        // The lists are concatenated without removing duplicate ids. If the stored bank cannot be
        // parsed, getAll gives an empty list and the stored bank ends up holding only the new
        // questions.
        val existing = getAll(ctx)
        save(ctx, existing + questions)
    }

    /** 清空题库（只清题目，年级、科目、教材版本等设置保留）。 */
    fun clear(ctx: Context) { sp(ctx).edit().remove(K_QUESTIONS).apply(); invalidateCache() }

    /** 在一次提交中写入新题库并重置已抽标记。 */
    fun replaceAll(ctx: Context, list: List<Question>) {
        // The serialization matches save, but the used-id set is removed in the same editor
        // commit, so draw history never refers to the previous bank's ids.
        val arr = JSONArray()
        list.forEach { q ->
            arr.put(JSONObject().apply {
                put("id", q.id); put("content", q.content)
                put("options", JSONArray(q.options)); put("answerIndexes", JSONArray(q.answerIndexes))
                put("subject", q.subject); put("unit", q.unit); put("grade", q.grade)
                if (q.version.isNotBlank()) put("version", q.version)
                if (q.kind != "choice") put("kind", q.kind)
                if (q.answerText.isNotBlank()) put("answerText", q.answerText)
            })
        }
        sp(ctx).edit()
            .putString(K_QUESTIONS, arr.toString())
            .remove(K_USED_IDS)
            .apply()
        invalidateCache()
    }

    /**
     * This goes through getAll, so on a cache miss it parses the whole bank.
     */
    fun count(ctx: Context): Int = getAll(ctx).size

    /** 题库里有未标年级（grade==0）的旧题，或 assets 题库条数多于现有时，
     *  清空题目（设置保留）后从 assets 重新装载。返回新加载条数。 */
    fun migrateIfNeeded(ctx: Context): Int {
        // If any stored question has grade 0, the bank is reloaded from assets regardless of size.
        val cur = getAll(ctx)
        // 已有未标年级的旧题 → 清掉重装
        if (cur.isNotEmpty() && cur.any { it.grade == 0 }) {
            clear(ctx)
            return loadFromAssetsIfEmpty(ctx)
        }
        // assets 题库条数多于现有 → 清空后重新装载
        return try {
            // The asset is read only to count entries. Its raw array length, taken before invalid
            // entries are dropped, is compared with the parsed bank size.
            val text = ctx.assets.open("questionbank.json")
                .bufferedReader(Charsets.UTF_8).use { it.readText() }
            val asset = JSONArray(text).length()
            if (asset > cur.size) {
                // The bank must be cleared first because loadFromAssetsIfEmpty does nothing while
                // count is above 0. The used-id set is not touched.
                clear(ctx)
                loadFromAssetsIfEmpty(ctx)
            } else 0
        } catch (_: Exception) { 0 }
    }

    /** 题库为空时，从 assets 的 questionbank.json 加载。返回新加载条数。 */
    fun loadFromAssetsIfEmpty(ctx: Context): Int {
        // A non-empty bank is never overwritten here.
        if (count(ctx) > 0) return 0
        return try {
            val text = ctx.assets.open("questionbank.json")
                .bufferedReader(Charsets.UTF_8).use { it.readText() }
            val arr = JSONArray(text)
            val list = List(arr.length()) { i ->
                val obj = arr.getJSONObject(i)
                val opts = obj.optJSONArray("options")
                val optList = List(opts?.length() ?: 0) { j -> opts!!.getString(j) }
                val idx = mutableListOf<Int>()
                // Answers are looked for in this order: answerIndexes, then "answers", then the
                // single answerIndex. A non-array value counts as absent, and a negative or
                // missing answerIndex adds nothing.
                val a: JSONArray? = obj.optJSONArray("answerIndexes") ?: obj.optJSONArray("answers")
                if (a == null) {
                    // 老格式：单个 answerIndex
                    val single = obj.optInt("answerIndex", -1)
                    if (single >= 0) idx.add(single)
                } else {
                    for (k in 0 until a.length()) idx.add(a.getInt(k))
                }
                val qKind = obj.optString("kind", "choice")
                val qAnswer = obj.optString("answerText", "")
                if (idx.isEmpty() && !(qKind == "fill" && qAnswer.isNotBlank())) return@List null
                // A missing id falls back to "g" plus the entry's position, so the third entry
                // becomes "g2". A missing "content" throws, and the whole load returns 0.
                Question(
                    id = obj.optString("id", "g$i"), content = obj.getString("content"),
                    options = optList, answerIndexes = idx,
                    subject = obj.optString("subject", ""),
                    unit = obj.optString("unit", ""),
                    grade = obj.optInt("grade", 0), version = obj.optString("version", ""),
                    kind = qKind, answerText = qAnswer
                )
            }.filterNotNull()
            if (list.isNotEmpty()) {
                // The subject list is replaced by the distinct non-blank subjects, in order of
                // first appearance.
                save(ctx, list)
                val subjs = list.map { it.subject }.filter { it.isNotBlank() }.toSet()
                if (subjs.isNotEmpty()) setSubjects(ctx, subjs.toList())
            }
            // The return value counts the kept entries, not the raw asset entries.
            list.size
        } catch (_: Exception) { 0 }
    }

    /** 抽一题（带权重 + 去重）。wrongOnly=true 只从错题池抽。
     *  排除刚答过的题；若因此无题可抽，自动放开限制避免卡死。 */
    fun next(ctx: Context, wrongOnly: Boolean = false, avoidId: String? = null): Question? {
        // Every step below falls back to a wider pool instead of leaving nothing to draw.
        val all = getAll(ctx)
        if (all.isEmpty()) return null

        // 1) 年级过滤：限定当前年级，避免一年级误推五年级内容
        val g = effectiveGrade(ctx)   // 自动推算当前年级（升年级后用新年级题）
        // A grade of 0 (unset) disables grade filtering.
        val byGrade = if (g > 0) all.filter { it.grade == g } else all
        var pool = byGrade
        // 2) 按教材版本过滤：只保留"未知版本" 或 "版本 == 当前版本" 的题，
        //    自动剔除别的版本的题目（按科目对号）。
        val versions = bookVersionMap(ctx)
        // A question stays if it has no version, if no version is set for its subject, or if the
        // versions match. With {数学: A}, a 数学 question of version B is dropped, while a 语文 question
        // of version B stays.
        if (versions.isNotEmpty() && pool.isNotEmpty()) {
            val filt = pool.filter { q ->
                if (q.version.isBlank()) true
                else { val cur = versions[q.subject]
                       cur == null || cur.isBlank() || cur == q.version }
            }
            pool = if (filt.isEmpty()) byGrade else filt    // 全被过滤掉时回退，避免空卡死
        }
        // 3) 单元过滤：允许「当前应到周的单元」及前 2 单元，从按年级筛过的题里取。
        if (g > 0 && byGrade.isNotEmpty()) {
            // The unit filter starts again from byGrade, so when it replaces pool, the version
            // filter's result is dropped.
            val subj = getSubject(ctx)
            val fixed = getFixedUnit(ctx, subj)
            // 家长指定的单元有题时优先于日历（与 effectiveUnit 一致）
            val allowed = if (fixed.isNotBlank() && byGrade.any { it.unit == fixed }) emptySet() else allowedBankUnits(ctx, subj)
            // allowed is empty either because the parent's fixed unit has questions or because the
            // calendar mapped to no bank unit.
            if (allowed.isNotEmpty()) {
                // 无单元号的题在任何单元都可抽
                val unitPool = byGrade.filter { it.unit.isBlank() || allowed.contains(it.unit) }
                // If no question falls in the allowed units, pool is left unchanged.
                if (unitPool.isNotEmpty()) pool = unitPool
            } else {
                // A fixed unit with no questions in byGrade gives an empty filter, and pool is
                // kept.
                if (fixed.isNotBlank()) {
                    val p = byGrade.filter { it.unit == fixed }
                    if (p.isNotEmpty()) pool = p
                }
            }
        }
        // 去重：排除已抽过的题；全部抽过则重置
        val wrong = QuizLog.wrongPool(ctx)
        var doneYet = sp(ctx).getStringSet(K_USED_IDS, emptySet()) ?: emptySet()
        // candidates keeps the pool as it was before used questions were removed, so drawn wrong
        // questions can be found again below.
        val candidates = pool
        val afterDone = pool.filter { it.id !in doneYet }
        // Every candidate but avoidId was already drawn: the stored set is removed and the whole
        // pool stays eligible.
        if (afterDone.none { it.id != avoidId }) {
            // Once the used set is reset, doneYet is empty, so the re-entry loop below adds
            // nothing on this draw.
            sp(ctx).edit().remove(K_USED_IDS).apply(); doneYet = emptySet()
        } else {
            pool = afterDone
        }

        // 权重：错题 (错次×2+1，封顶 8)，当前单元再 ×4
        val currentUnit = effectiveUnit(ctx)
        // The list holds one copy of a question per unit of weight, and a uniform index into it
        // gives a weighted draw.
        val weighted = ArrayList<Question>(pool.size + 16)
        pool.forEach { q ->
            if (avoidId != null && q.id == avoidId) return@forEach
            val unitFactor = if (currentUnit.isNotBlank() && q.unit == currentUnit) 4 else 1
            // The wrong factor is wrongCount×2+1 capped at 8: 1→3, 2→5, 3→7, 4 or more→8. A
            // question answered wrong twice in the current unit is added 5×4 = 20 times, against 1
            // for a plain question.
            val wrongFactor = if (q.id in wrong) (wrong[q.id]!!.wrongCount * 2 + 1).coerceAtMost(8) else 1
            val factor = wrongFactor * unitFactor
            repeat(factor) { weighted.add(q) }
        }
        // 已抽过的错题仍按错次加权回流
        wrong.forEach { (id, w) ->
            val q = candidates.firstOrNull { it.id == id }
            // Only wrong questions already drawn (in doneYet, and so absent from pool) come in
            // here, so no question is weighted twice.
            if (q != null && (avoidId == null || q.id != avoidId) && q.id in doneYet) {
                val unitFactor = if (currentUnit.isNotBlank() && q.unit == currentUnit) 4 else 1
                repeat((w.wrongCount * 2 + 1).coerceAtMost(8) * unitFactor) { weighted.add(q) }
            }
        }

        // In wrong-only mode, nothing is recorded in the used set, and null is returned when no
        // wrong question survives.
        if (wrongOnly) {
            val ww = weighted.filter { it.id in wrong }
            return if (ww.isEmpty()) null else ww[Random.nextInt(ww.size)]
        }
        if (weighted.isEmpty()) {
            // 所有候选都被排除：去掉 avoidId 限制重试
            return if (avoidId != null) next(ctx, wrongOnly, null) else null
        }
        val picked = weighted[Random.nextInt(weighted.size)]
        // The picked id is added to a copy of the set in use, which is the empty set if it was
        // just reset.
        val newUsed = HashSet<String>(doneYet); newUsed.add(picked.id)
        sp(ctx).edit().putStringSet(K_USED_IDS, newUsed).apply()
        return picked
    }

    /** 当前设定的年级。 */
    fun getGrade(ctx: Context): Int = sp(ctx).getInt(K_GRADE, 0)

    /** 设年级时的学年（秋季 9 月起）。 */
    fun getGradeYear(ctx: Context): Int = sp(ctx).getInt(K_GRADE_YEAR, 0)

    /**
     * Calendar.MONTH is zero-based, hence the +1. Month 3 of year Y gives Y-1; month 9 gives Y.
     */
    internal fun schoolYearNow(cal: Calendar = Calendar.getInstance()): Int {
        val y = cal.get(Calendar.YEAR)
        return if (cal.get(Calendar.MONTH) + 1 >= 9) y else y - 1
    }

    fun setGrade(ctx: Context, grade: Int) {
        // Storing the school year with the grade lets effectiveGrade move the grade forward each
        // September.
        sp(ctx).edit().putInt(K_GRADE, grade)
            .putInt(K_GRADE_YEAR, schoolYearNow()).apply()
    }
    fun getBookVersion(ctx: Context, subject: String = ""): String {
        val raw = sp(ctx).getString(K_BOOK_VERSIONS, "") ?: ""
        if (raw.isBlank()) return ""
        return try {
            val obj = JSONObject(raw)
            // With a blank subject, this returns the value of the first key the iterator yields,
            // or "" when the map is empty.
            if (subject.isBlank()) (obj.keys().asSequence().firstOrNull()?.let { obj.optString(it, "") } ?: "")
            else obj.optString(subject, "")
        } catch (_: Exception) { "" }
    }
    fun setBookVersion(ctx: Context, version: String, subject: String = "") {
        // A blank subject erases the whole map, and version is ignored.
        if (subject.isBlank()) { sp(ctx).edit().putString(K_BOOK_VERSIONS, "").apply(); return }
        val raw = sp(ctx).getString(K_BOOK_VERSIONS, "") ?: ""
        val obj = try { if (raw.isBlank()) JSONObject() else JSONObject(raw) } catch (_: Exception) { JSONObject() }
        obj.put(subject, version)
        sp(ctx).edit().putString(K_BOOK_VERSIONS, obj.toString()).apply()
    }
    fun setBookVersions(ctx: Context, map: Map<String, String>) {
        // This replaces the whole map instead of merging into it.
        val obj = JSONObject(); map.forEach { (k, v) -> obj.put(k, v) }
        sp(ctx).edit().putString(K_BOOK_VERSIONS, obj.toString()).apply()
    }
    fun bookVersionMap(ctx: Context): Map<String, String> {
        val raw = sp(ctx).getString(K_BOOK_VERSIONS, "") ?: ""
        if (raw.isBlank()) return emptyMap()
        return try {
            val obj = JSONObject(raw); val m = HashMap<String, String>()
            // Values that are not strings come back as their string form through optString.
            obj.keys().forEach { m[it] = obj.optString(it, "") }
            m
        } catch (_: Exception) { emptyMap() }
    }

    /** 某版本下的题数（含未标版本的通用题）。空版本=全部。 */
    fun countOfVersion(ctx: Context, version: String): Int {
        if (version.isBlank()) return count(ctx)
        // Questions with no version count for every version.
        return getAll(ctx).count { it.version.isBlank() || it.version == version }
    }

    // ====== 选课（年级 + 学期 + 课文）======
    /** 有效年级：设定年级 + 此后经过的学年数（限 1–6）。 */
    fun effectiveGrade(ctx: Context): Int {
        // For example, grade 3 set in school year Y becomes 5 in Y+2. The result is clamped to
        // 1–6, so it stays at 6 later and at least 1 if the clock goes back. A stored year of 0
        // returns the raw grade.
        val g = getGrade(ctx)
        if (g <= 0) return 0
        val gy = getGradeYear(ctx)
        if (gy <= 0) return g
        return (g + (schoolYearNow() - gy)).coerceIn(1, 6)
    }
    /** 当前学期：2–8 月下册，9–1 月上册。 */
    fun currentTerm(): String {
        // January falls in 上册 together with September to December.
        val m = Calendar.getInstance().get(Calendar.MONTH) + 1
        return if (m in 2..8) "下册" else "上册"
    }
    /** 题目的课序（ID 第 3 段），无法解析时为 0。 */
    internal fun lessonOf(q: Question): Int =
        q.id.split("|").getOrNull(2)?.trim()?.toIntOrNull() ?: 0
    fun getLesson(ctx: Context): Int = sp(ctx).getInt(K_LESSON, 1)
    fun setLesson(ctx: Context, lesson: Int) {
        // Values below 1 are stored as 1, matching getLesson's default.
        sp(ctx).edit().putInt(K_LESSON, lesson.coerceAtLeast(1)).apply()
    }


    /** 当前学期第几周（1–20）：9 月 / 3 月 1 日起算，之前为 1，7–8 月固定 20。 */
    fun weekOfTerm(cal: Calendar = Calendar.getInstance()): Int {
        val mon = cal.get(Calendar.MONTH) + 1; val yr = cal.get(Calendar.YEAR)
        // Months 9–12 start from 1 September; every other month starts from 1 March of the same
        // year, so January and February give negative days.
        val start = Calendar.getInstance().apply { clear(); set(yr, if (mon >= 9) Calendar.SEPTEMBER else Calendar.MARCH, 1, 0, 0, 0) }
        // July and August return 20 before any day count is made.
        if (mon == 7 || mon == 8) return 20
        val days = (cal.timeInMillis - start.timeInMillis) / (24L * 60 * 60 * 1000)
        if (days < 0) return 1
        // Whole days divided by 7, plus 1. The 15th of September is day 14, which gives week 3.
        // December would run past 20 and is clamped.
        return ((days / 7).toInt() + 1).coerceIn(1, 20)
    }
    /** 题库中该年级、科目的单元数（按本科目已选版本筛）。 */
    fun unitCountOf(ctx: Context, grade: Int, subject: String): Int {
        val v = getBookVersion(ctx, subject)
        // Blank units are not counted, and each unit name is counted once.
        return getAll(ctx).asSequence()
            .filter { it.grade == grade && it.subject == subject }
            .filter { v.isBlank() || it.version.isBlank() || it.version == v }  // 按本科目已选版本筛
            .map { it.unit }.filter { it.isNotBlank() }.distinct().count()
    }
    /** 分段映射：1–3 周为第 1 单元，4–20 周按比例均匀铺开。 */
    fun unitForWeek(units: Int, week: Int): Int {
        if (units <= 0) return 1
        val w = week.coerceIn(1, 20); if (w <= 3) return 1
        // With 8 units, week 12 gives (9/17×8) = 4.23, truncated to 4, plus 1 = unit 5. Week 20
        // gives 9, clamped to 8.
        return (((w - 3) / 17.0 * units).toInt() + 1).coerceIn(1, units)
    }

    /** 题库中该年级、科目的单元列表（按出现顺序，按本科目已选版本筛）。 */
    fun unitList(ctx: Context, grade: Int, subject: String): List<String> {
        val v = getBookVersion(ctx, subject)
        // A LinkedHashSet keeps each unit's first appearance in bank order.
        val out = LinkedHashSet<String>()
        getAll(ctx).forEach {
            if (it.grade == grade && it.subject == subject
                && (v.isBlank() || it.version.isBlank() || it.version == v)
                && it.unit.isNotBlank()
            ) out.add(it.unit)
        }
        return out.toList()
    }

    /** 本学期全部单元（按科目、年级、版本）：
      * 优先用 TextbookUnits 内嵌目录——至少 2 个能对上题库单元，或目录不超过 3 个单元；
      * 否则退回题库里的实际单元。 */
    fun termUnits(ctx: Context, grade: Int, subject: String): List<String> {
        val v = getBookVersion(ctx, subject)
        // currentTerm() follows today's month, so the list changes on the first of February and
        // the first of September.
        val embedded = TextbookUnits.unitsOf(subject, grade, currentTerm(), v)
        if (embedded.isNotEmpty()) {
            val bank = unitList(ctx, grade, subject)
            val matched = embedded.count { mapToBankUnitIn(bank, it).isNotBlank() }
            // The list from TextbookUnits.unitsOf is kept when at least 2 of its names map to bank
            // units, or when it has 3 names or fewer. Eight names with one match fall back to the
            // bank.
            if (matched >= 2 || embedded.size <= 3) return embedded
        }
        return bankFallbackUnits(ctx, grade, subject)
    }

    /** 从题库实际单元中去掉复习、园地等杂项单元；全被去掉时返回全部。 */
    private fun bankFallbackUnits(ctx: Context, grade: Int, subject: String): List<String> {
        val all = unitList(ctx, grade, subject)
        if (all.isEmpty()) return emptyList()
        // These are matched as substrings, so "第一单元复习" is dropped.
        val misc = listOf("复习", "期末", "期中", "综合实践", "测试", "园地", "我上学了", "综合",
            "总复习", "练习", "检测", "拓展", "实践")
        val units = all.filter { u -> misc.none { u.contains(it) } }
        return units.ifEmpty { all }
    }

    /** 第 week 周落在本学期 termUnitCount 个单元中的第几个（1-based）。 */
    fun unitIndexForWeek(termUnitCount: Int, week: Int): Int =
        TextbookUnits.unitIndexForWeek(termUnitCount, week)

    /** 教材单元 → 题库单元（全等 / 子串 / 2 字 gram）；没对上返回空串。 */
    fun mapToBankUnit(ctx: Context, grade: Int, subject: String, textbookUnit: String): String =
        mapToBankUnitIn(unitList(ctx, grade, subject), textbookUnit)

    /** 在给定题库单元列表中匹配教材单元。 */
    private fun mapToBankUnitIn(bank: List<String>, textbookUnit: String): String {
        // The match order is: exact, then substring either way (first in bank order), then bigram
        // overlap.
        if (bank.isEmpty() || textbookUnit.isBlank()) return ""
        bank.firstOrNull { it == textbookUnit }?.let { return it }
        bank.firstOrNull { it.contains(textbookUnit) || textbookUnit.contains(it) }?.let { return it }
        // 2-gram 重叠打分,需覆盖率≥30% 才采纳
        val t = normalizeUnit(textbookUnit)
        if (t.length < 2) return ""
        val a = (0..t.length - 2).map { t.substring(it, it + 2) }.toSet()
        var best = ""; var score = 0
        bank.forEach {
            val u = normalizeUnit(it)
            if (u.length >= 2) {
                // This counts bank-name bigram positions found in the textbook set, so repeated
                // bigrams can push c above 100. For 观察物体 against 观察与物体, the bigrams 观察 and 物体
                // match: 2×100/3 = 66, which passes.
                val ov = (0..u.length - 2).count { i -> u.substring(i, i + 2) in a }
                val c = ov * 100 / maxOf(a.size, 1)
                // The comparison is strict, so on a tie the earlier bank unit wins.
                if (c > score) { score = c; best = it }
            }
        }
        return if (score >= 30) best else ""
    }
    /**
     * Removes brackets, dashes, common Chinese and Latin punctuation and whitespace before the
     * bigrams are built.
     */
    private fun normalizeUnit(s: String) =
        s.replace(Regex("[（）()\\-—~·、，,。\\s]"), "")

    /** 当前周对应的教材单元名（按日历推进）。 */
    fun currentUnit(ctx: Context, subject: String = ""): String {
        val g = effectiveGrade(ctx); if (g <= 0) return ""
        val s = subject.ifBlank { getSubject(ctx) }
        val units = termUnits(ctx, g, s)
        if (units.isEmpty()) return ""
        // The 1-based index is turned into a list position and clamped, so an index outside the
        // list picks the first or last unit.
        return units[((unitIndexForWeek(units.size, weekOfTerm()) - 1).coerceIn(0, units.size - 1))]
    }
    /** 当前周对应单元及前 2 个单元（教材单元名）。 */
    fun allowedUnits(ctx: Context, subject: String = ""): List<String> {
        val g = effectiveGrade(ctx); if (g <= 0) return emptyList()
        val s = subject.ifBlank { getSubject(ctx) }
        val units = termUnits(ctx, g, s)
        if (units.isEmpty()) return emptyList()
        val n = ((unitIndexForWeek(units.size, weekOfTerm())) - 1).coerceIn(0, units.size - 1)
        // Returns up to three units ending at position n, in order. n=0 gives just the first unit;
        // n=4 gives positions 2, 3 and 4.
        return units.take(n + 1).let { list -> listOf(list.getOrNull(n - 2), list.getOrNull(n - 1), list[n]).filterNotNull() }
    }
    /** allowedUnits 映射到题库单元后的集合；一个都没映射上时，
     *  按周序在题库中找"课文X"单元（当前序号附近 ±2）。 */
    fun allowedBankUnits(ctx: Context, subject: String = ""): Set<String> {
        val g = effectiveGrade(ctx); if (g <= 0) return emptySet()
        val s = subject.ifBlank { getSubject(ctx) }
        val out = LinkedHashSet<String>()
        allowedUnits(ctx, s).forEach {
            val bank = mapToBankUnit(ctx, g, s, it); if (bank.isNotBlank()) out.add(bank)
        }
        // This fallback looks only for bank units named exactly "课文" plus a Chinese numeral.
        if (out.isEmpty()) {
            val units = termUnits(ctx, g, s)
            val bank = unitList(ctx, g, s)
            val idx = unitIndexForWeek(units.size, weekOfTerm())
            // The list position equals the number, and 0 is empty, so cnTens[3] is "三".
            val cnTens = listOf("", "一","二","三","四","五","六","七","八","九","十",
                "十一","十二","十三","十四","十五","十六","十七","十八","十九","二十","二十一","二十二","二十三","二十四","二十五")
            // delta 0 tries the current index; delta 1 tries the index on each side, and so on,
            // stopping at the first delta that finds anything. With idx 3, a bank with 课文二 and 课文四
            // but no 课文三 yields both.
            for (delta in 0..2) {
                val lower = idx - delta
                if (lower >= 1 && lower < cnTens.size) {
                    bank.firstOrNull { it == "课文${cnTens[lower]}" }?.let { out.add(it) }
                }
                val upper = idx + delta
                if (upper >= 0 && upper < cnTens.size && delta > 0) {
                    bank.firstOrNull { it == "课文${cnTens[upper]}" }?.let { out.add(it) }
                }
                if (out.isNotEmpty()) break
            }
        }
        return out
    }
    // ── 家长手动指定的单元（按科目）
    fun getFixedUnit(ctx: Context, subject: String): String =
        sp(ctx).getString("fixed_unit_" + subject, "") ?: ""
    /**
     * Each subject has its own key, so fixing a unit for 数学 leaves 语文 on the calendar.
     */
    fun setFixedUnit(ctx: Context, subject: String, unit: String) =
        sp(ctx).edit().putString("fixed_unit_" + subject, unit).apply()
    /** 有手动指定单元 → 用它；否则用当前周对应单元。 */
    fun effectiveUnit(ctx: Context, subject: String = ""): String {
        val s = subject.ifBlank { getSubject(ctx) }
        // A fixed unit is returned even when the bank has no questions in it. next only uses it
        // for weighting in that case.
        val f = getFixedUnit(ctx, s); if (f.isNotBlank()) return f
        return currentUnit(ctx, s)
    }
    /** 显示用："第6周 · 3年级语文 · 课文一" */
    fun progressLabel(ctx: Context, subject: String = ""): String {
        val g = effectiveGrade(ctx); if (g <= 0) return "未设置年级"
        val s = subject.ifBlank { getSubject(ctx) }
        // The week always follows the calendar, even when the unit shown is a fixed one.
        val wk = weekOfTerm(); val u = effectiveUnit(ctx, s)
        return "第${wk}周 · ${g}年级$s · ${u.ifBlank { "—" }}"
    }
    fun getSubject(ctx: Context): String = sp(ctx).getString(K_SUBJECT, "语文") ?: "语文"
    fun setSubject(ctx: Context, s: String) = sp(ctx).edit().putString(K_SUBJECT, s).apply()
    fun getSubjects(ctx: Context): List<String> {
        // If the value was never stored, three default subjects are returned; a stored empty
        // string gives an empty list.
        return (sp(ctx).getString(K_SUBJECTS, null) ?: return listOf("语文", "数学", "英语")).split(",").filter { it.isNotBlank() }
    }
    fun setSubjects(ctx: Context, list: List<String>) =
        sp(ctx).edit().putString(K_SUBJECTS, list.joinToString(",")).apply()
    fun unitLabel(ctx: Context): String {
        val g = effectiveGrade(ctx); if (g <= 0) return "未设置年级"
        // The label uses the stored lesson number, not the calendar week.
        return "${g}年级${currentTerm()} · 第${getLesson(ctx)}课"
    }
}

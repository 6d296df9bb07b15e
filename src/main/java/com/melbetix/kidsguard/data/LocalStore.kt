/*
 * Keeps the app's parental-control settings and counters in one private SharedPreferences file,
 * reached through stateless functions that open it with sp() and save with apply(). Daily use is
 * tracked against a stored date key: addTodayUsedMs restarts the total whenever that key differs
 * from todayKey(), and the limit, quiz and curfew answers are worked out from that total plus the
 * current clock. Which limit applies today depends on isWeekendSplit combined with isHolidayToday,
 * which parses the saved holiday calendar JSON on every call. Password checks and security-answer
 * resets share one failure counter and lock deadline, so a lock started by either path blocks
 * both.
 */
package com.melbetix.kidsguard.data

import android.content.Context
import android.content.SharedPreferences
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

/** 本地设置统一存储（SharedPreferences） */
object LocalStore {
    /**
     * Every key below lives in this one file, so renaming it makes every getter fall back to its
     * default.
     */
    private const val PREF = "kidsguard_pref"
    /**
     * Values the getters return when a key was never written; the quiz ones feed quizTargetSec,
     * for example 10-minute blocks at 20 s each, capped at 180 s.
     */
    const val DEFAULT_LIMIT_MINUTES = 10
    const val DEFAULT_REST_MINUTES = 0
    const val DEFAULT_QUIZ_BLOCK_MIN = 10
    const val DEFAULT_QUIZ_BLOCK_SEC = 20
    const val DEFAULT_QUIZ_SEC_CAP = 180

    /**
     * Goes through the application context, so callers passing different Context objects all read
     * and write the same file.
     */
    fun sp(ctx: Context): SharedPreferences = ctx.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    /** 今日日期键（yyyy-MM-dd），用于按日重置已用时长 */
    fun todayKey(): String {
        val c = Calendar.getInstance()
        // Calendar.MONTH is zero-based, hence the +1; zero padding keeps the key a fixed ten
        // characters, which isHolidayToday relies on when it slices out MM-DD.
        return String.format("%04d-%02d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH))
    }

    fun addTodayUsedMs(ctx: Context, delta: Long) {
        // Zero or negative deltas are dropped, so within one day the stored total only grows.
        if (delta <= 0) return
        val today = todayKey()
        val s = sp(ctx)
        // rollover
        val base = if (s.getString("today_date", null) == today) s.getLong("today_used_ms", 0L) else 0L
        // A stale stored date discards the old total, and counting restarts from delta. For
        // example, a 40-minute total saved under yesterday plus a delta of 60000 leaves 60000
        // under today.
        s.edit().putString("today_date", today).putLong("today_used_ms", base + delta).apply()
        // 按日归档
        UsageDao.addUsedMs(ctx, today, delta)
    }

    fun getTodayUsedMs(ctx: Context): Long {
        val s = sp(ctx)
        // A stale day reads as 0 without writing anything, so reads made after midnight already
        // show a fresh day before the next addTodayUsedMs call.
        return if (s.getString("today_date", null) == todayKey()) s.getLong("today_used_ms", 0L) else 0L
    }

    /** 是否周末（周六或周日） */
    fun isWeekend(): Boolean {
        // Uses only the local day of week; the saved holiday calendar is consulted in
        // isHolidayToday, not here.
        val d = Calendar.getInstance().get(Calendar.DAY_OF_WEEK)
        return d == Calendar.SATURDAY || d == Calendar.SUNDAY
    }

    // --- 节假日日历 ----------------------------------------------------------
    /** 已保存的节假日数据版本：-1=从未保存 */
    fun holidayCalVer(ctx: Context): Int = sp(ctx).getInt("holiday_cal_ver", -1)

    /**
     * 今天是否节假日。
     * cal 结构：{"holidays":["YYYY-MM-DD",...],"workdays":["YYYY-MM-DD",...],"terms":[["MM-DD","MM-DD"],...]}
     *  - 判定优先级：workdays(调休上班) > holidays(法定假) > terms(按 MM-DD 区间全假) > 周末。
     * cal="" 或解析失败 → 纯周末。
     */
    fun isHolidayToday(ctx: Context): Boolean {
        // A calendar that fails to parse becomes null, and the method goes straight to the weekend
        // check.
        val calJson = try { JSONObject(getHolidayCal(ctx)) } catch (_: Exception) { null }
        val today = todayKey()
        if (calJson != null) {
            val holidays = calJson.optJSONArray("holidays") ?: JSONArray()
            val workdays = calJson.optJSONArray("workdays") ?: JSONArray()
            // 调休上班日优先判工作日
            if (containsDate(today, workdays)) return false
            if (containsDate(today, holidays)) return true
            // 扫描 terms 的 [开始MM-DD, 结束MM-DD] 区间（文本字典序=月日序）；命中即节假日
            val md = if (today.length >= 10) today.substring(5) else ""
            // md is today's MM-DD. Because of the zero padding, string order matches calendar
            // order: 07-15 lies inside ["07-01","08-31"]. A range counts only when its start is
            // not after its end.
            if (md.isNotBlank()) {
                val terms = calJson.optJSONArray("terms") ?: JSONArray()
                for (i in 0 until terms.length()) {
                    val r = terms.optJSONArray(i) ?: continue
                    // Range entries that are not exactly two elements long are skipped instead of
                    // failing the whole lookup.
                    if (r.length() != 2) continue
                    val st = r.optString(0); val en = r.optString(1)
                    if (md >= st && md <= en) return true
                }
            }
        }
        // 其余情况：纯周末
        return isWeekend()
    }

    /**
     * Linear scan using exact string equality, so calendar entries must use the same zero-padded
     * yyyy-MM-dd form that todayKey produces.
     */
    private fun containsDate(ymd: String, arr: JSONArray): Boolean {
        for (i in 0 until arr.length()) if (arr.optString(i) == ymd) return true
        return false
    }
    fun getHolidayCal(ctx: Context): String = sp(ctx).getString("holiday_cal", "") ?: ""
    /**
     * The JSON and its version go into one edit so they stay paired. The text is not validated
     * here; a bad calendar only shows up later as the weekend fallback in isHolidayToday.
     */
    fun setHolidayCal(ctx: Context, json: String, ver: Int) {
        sp(ctx).edit().putString("holiday_cal", json).putInt("holiday_cal_ver", ver).apply()
    }
    /** 节假日模式：true=周末/节假日使用独立限额，false=不区分（默认） */
    fun isWeekendSplit(ctx: Context): Boolean = sp(ctx).getBoolean("weekend_split", false)
    fun setWeekendSplit(ctx: Context, on: Boolean) {
        sp(ctx).edit().putBoolean("weekend_split", on).apply()
    }

    // --- 关键词/域名词库 -------------------------------------------------------
    fun getGuardKw(ctx: Context): String = sp(ctx).getString("guard_kw", "") ?: ""
    /**
     * Word list text and version are written together; guardKwVer reads 0 until the first save.
     */
    fun setGuardKw(ctx: Context, json: String, ver: Int) = sp(ctx).edit().putString("guard_kw", json).putInt("guard_kw_ver", ver).apply()
    /** 已保存的词库版本（默认 0） */
    fun guardKwVer(ctx: Context): Int = sp(ctx).getInt("guard_kw_ver", 0)

    /** 分日限额（分钟；周末未设时沿用工作日） */
    fun getWeekdayLimitMinutes(ctx: Context): Int = sp(ctx).getInt("limit_minutes", DEFAULT_LIMIT_MINUTES)
    /**
     * An unset weekend limit tracks the current weekday value, so changing the weekday limit also
     * moves it until a weekend limit is saved.
     */
    fun getWeekendLimitMinutes(ctx: Context): Int = sp(ctx).getInt("weekend_limit_minutes", getWeekdayLimitMinutes(ctx))
    fun setLimitMinutes(ctx: Context, minutes: Int) {
        // The weekday per-session limit is clamped to 1..60 minutes, while setWeekendLimitMinutes
        // allows up to 120.
        sp(ctx).edit().putInt("limit_minutes", minutes.coerceIn(1, 60)).apply()
    }
    fun setWeekendLimitMinutes(ctx: Context, minutes: Int) {
        sp(ctx).edit().putInt("weekend_limit_minutes", minutes.coerceIn(1, 120)).apply()
    }
    /** 当日生效分钟限额（按模式/今天类型取对应值） */
    fun getLimitMinutes(ctx: Context): Int = if (isWeekendSplit(ctx) && isHolidayToday(ctx)) getWeekendLimitMinutes(ctx) else getWeekdayLimitMinutes(ctx)

    /** 每日总限额（分钟，分日） */
    fun getWeekdayDailyLimitMinutes(ctx: Context): Int = sp(ctx).getInt("daily_limit_minutes", DEFAULT_DAILY_LIMIT_MINUTES)
    /**
     * Same fallback as the per-session limit: an unset weekend daily limit follows the weekday
     * daily limit.
     */
    fun getWeekendDailyLimitMinutes(ctx: Context): Int = sp(ctx).getInt("weekend_daily_minutes", getWeekdayDailyLimitMinutes(ctx))
    /**
     * Both daily limits are clamped to 5 minutes through one full day (1440).
     */
    fun setDailyLimitMinutes(ctx: Context, minutes: Int) { sp(ctx).edit().putInt("daily_limit_minutes", minutes.coerceIn(5, 24 * 60)).apply() }
    fun setWeekendDailyLimitMinutes(ctx: Context, minutes: Int) { sp(ctx).edit().putInt("weekend_daily_minutes", minutes.coerceIn(5, 24 * 60)).apply() }
    /** 当日生效每日总限额（按模式/今天类型取对应值） */
    fun getDailyLimitMinutes(ctx: Context): Int = if (isWeekendSplit(ctx) && isHolidayToday(ctx)) getWeekendDailyLimitMinutes(ctx) else getWeekdayDailyLimitMinutes(ctx)
    /** 今日已用（分钟）是否已达每日总限额 */
    fun dailyLimitReached(ctx: Context): Boolean {
        // Integer division floors usage to whole minutes, so 59 min 59 s used against a 60-minute
        // limit still returns false. Each call also re-parses the holiday calendar through
        // getDailyLimitMinutes.
        return getTodayUsedMs(ctx) / 60000L >= getDailyLimitMinutes(ctx)
    }
    /** 默认每日总限额（分，默认 60 分钟；周末若不另设则=工作日） */
    const val DEFAULT_DAILY_LIMIT_MINUTES = 60

    /** 休息提醒：连续使用达此分钟即提醒休息；0=关闭（默认关） */
    fun getRestMinutes(ctx: Context): Int = sp(ctx).getInt("rest_minutes", DEFAULT_REST_MINUTES)
    /**
     * 0 turns the rest reminder off; anything else is clamped to at most 120 minutes.
     */
    fun setRestMinutes(ctx: Context, minutes: Int) {
        sp(ctx).edit().putInt("rest_minutes", minutes.coerceIn(0, 120)).apply()
    }

    /** 强提醒：打开娱乐 APP 时先停留 N 秒再放行（0=关） */
    fun getFrictionSeconds(ctx: Context): Int = sp(ctx).getInt("friction_seconds", 0)
    /**
     * Friction delay is clamped to 0..30 seconds, and 0 disables it.
     */
    fun setFrictionSeconds(ctx: Context, sec: Int) {
        sp(ctx).edit().putInt("friction_seconds", sec.coerceIn(0, 30)).apply()
    }

    /** 每日打开次数上限（0=不限制） */
    fun getDailyOpenLimit(ctx: Context): Int = sp(ctx).getInt("daily_open_limit", 0)
    /**
     * Open-count cap is clamped to 0..200, and 0 means no cap.
     */
    fun setDailyOpenLimit(ctx: Context, times: Int) {
        sp(ctx).edit().putInt("daily_open_limit", times.coerceIn(0, 200)).apply()
    }
    /** 默认白名单（学习类 APP），未保存过白名单时使用 */
    val DEFAULT_WHITELIST: Set<String> = setOf(
        "com.baidu.homework",
        "com.yuanfudao.android",
        "com.zuoyebang.study",
        "com.fenbi.android.venus"
    )

    /** 学习白名单（包名集合）：这些即便被圈入"娱乐"也永不受限 */
    fun getWhitelist(ctx: Context): Set<String> = sp(ctx).getStringSet("whitelist", null) ?: DEFAULT_WHITELIST
    /**
     * Replaces the whole set. Once any set has been saved, even an empty one, getWhitelist stops
     * falling back to DEFAULT_WHITELIST.
     */
    fun setWhitelist(ctx: Context, list: Set<String>) = sp(ctx).edit().putStringSet("whitelist", list).apply()

    /** 防护范围：ent=仅娱乐类（默认）/ all=全部非白名单 APP */
    const val SCOPE_ENT = "ent"
    const val SCOPE_ALL = "all"
    /**
     * Any stored value other than SCOPE_ALL behaves like SCOPE_ENT in isGuardedApp, because that
     * check compares only against SCOPE_ALL.
     */
    fun getGuardScope(ctx: Context): String = sp(ctx).getString("guard_scope", SCOPE_ENT) ?: SCOPE_ENT
    fun setGuardScope(ctx: Context, scope: String) = sp(ctx).edit().putString("guard_scope", scope).apply()

    /**
     * 总闸：此包名当前是否属于"受限范围"。
     * 顺序：白名单永不受限 → 非白名单即受限（全部模式，含未知 APP）；
     * 否则（娱乐类模式）再查分类表。
     */
    fun isGuardedApp(ctx: Context, pkg: String): Boolean {
        // Blank package names are never guarded. The whitelist is checked before the scope, so
        // whitelisted apps stay free even in all-apps mode, where every other package is guarded
        // without consulting AppClass.
        if (pkg.isBlank()) return false
        if (getWhitelist(ctx).contains(pkg)) return false
        if (getGuardScope(ctx) == SCOPE_ALL) return true
        return AppClass.isEntertainment(ctx, pkg)
    }

    // --- 防护总开关 ----------------------------------------------------------
    fun isGuardOn(ctx: Context): Boolean = sp(ctx).getBoolean("guard_on", true)
    /**
     * Guarding is on by default when the key was never written.
     */
    fun setGuardOn(ctx: Context, on: Boolean) {
        sp(ctx).edit().putBoolean("guard_on", on).apply()
    }

    // --- 家长密码（未设置则放行）----------------------------------------------
    fun getParentPwd(ctx: Context): String? = sp(ctx).getString("parent_pwd", null)
    fun setParentPwd(ctx: Context, pwd: String) {
        sp(ctx).edit().putString("parent_pwd", pwd).apply()
    }
    /**
     * A blank stored password counts as none, matching checkParentPwd, which lets every input
     * through in that case.
     */
    fun hasParentPwd(ctx: Context): Boolean = !getParentPwd(ctx).isNullOrBlank()

    /** 是否开启“设置保护”（默认关闭） */
    fun isSettingsLockOn(ctx: Context): Boolean = sp(ctx).getBoolean("settings_lock_on", false)
    fun setSettingsLockOn(ctx: Context, on: Boolean) {
        sp(ctx).edit().putBoolean("settings_lock_on", on).apply()
    }

    /** 是否开启“应用保护”（默认开启） */
    fun isAppLockOn(ctx: Context): Boolean = sp(ctx).getBoolean("app_lock_on", true)
    fun setAppLockOn(ctx: Context, on: Boolean) {
        sp(ctx).edit().putBoolean("app_lock_on", on).apply()
    }

    /** 校验家长密码。未设置密码视为通过。锁定期内拒绝（返回 false） */
    fun checkParentPwd(ctx: Context, input: String): Boolean {
        // With no password set, the check passes without touching the failure counter.
        val real = getParentPwd(ctx)
        if (real.isNullOrBlank()) return true
        // While a lock is running, attempts are refused without being counted, so retrying during
        // a lock does not lengthen it.
        if (pwdLockLeftMs(ctx) > 0) return false
        // Only the input is trimmed. A match clears the counter and lock; a mismatch goes to
        // notePwdFailure, which may start a new lock.
        return (real == input.trim()).also { ok -> if (ok) clearPwdFailure(ctx) else notePwdFailure(ctx) }
    }

    // --- 卸载冷静期 ------------------------------------------------------------
    fun setUninstallWindow(ctx: Context, minutes: Int) {
        // Stores an absolute deadline, so a second call replaces the window instead of extending
        // it; 5 minutes sets now plus 300000 ms.
        sp(ctx).edit().putLong("uninstall_window_until", System.currentTimeMillis() + minutes * 60_000L).apply()
    }
    fun uninstallWindowLeftSec(ctx: Context): Long {
        val until = sp(ctx).getLong("uninstall_window_until", 0L)
        // Truncates toward zero, so 1999 ms left reads as 1 s; an expired or never-set window
        // reads as 0.
        return ((until - System.currentTimeMillis()) / 1000L).coerceAtLeast(0L)
    }

    // --- 暂停守护 --------------------------------------------------------------
    fun setPausedUntil(ctx: Context, ts: Long) = sp(ctx).edit().putLong("paused_until", ts).apply()
    fun pausedUntil(ctx: Context): Long = sp(ctx).getLong("paused_until", 0L)
    /**
     * Strict comparison means the pause ends exactly at the stored timestamp; clearPaused removes
     * the key so pausedUntil reads 0.
     */
    fun isPaused(ctx: Context): Boolean = System.currentTimeMillis() < pausedUntil(ctx)
    fun clearPaused(ctx: Context) = sp(ctx).edit().remove("paused_until").apply()

    /** 返回下一个 07:00 的毫秒时间戳（跨月/年由 Calendar 自动处理） */
    fun nextMorning7(ctx: Context): Long {
        val c = Calendar.getInstance().apply {
            timeInMillis = System.currentTimeMillis()
            set(Calendar.HOUR_OF_DAY, 7); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0)
        }
        // The <= test means a call made exactly at 07:00:00 returns tomorrow's 07:00. DAY_OF_YEAR
        // arithmetic lets Calendar carry over month and year ends.
        if (c.timeInMillis <= System.currentTimeMillis()) c.add(Calendar.DAY_OF_YEAR, 1)
        return c.timeInMillis
    }

    // --- 密保问题（忘密码兜底：答对才能重置密码）----------------------------
    val SEC_QUESTIONS = listOf(
        "您小学时班主任的全名是什么？",
        "您小时候印象最深的一件事是什么？（简短描述即可）",
        "您第一份工作是在哪家公司/单位？",
        "您童年最好朋友的名字叫什么？",
        "您小时候住的那条街/村叫什么名字？",
        "您第一次出远门去的是哪个城市？",
        "您小学毕业时的同桌叫什么名字？",
        "自定义问题（自己输入一个问题）"
    )
    /** 自定义密保问题：问题文本由用户自己输入 */
    fun setCustomSecQA(ctx: Context, question: String, answer: String) {
        // The custom question and its answer are both trimmed before saving.
        sp(ctx).edit()
            .putString("sec_question", question.trim())
            .putString("sec_answer", answer.trim())
            .apply()
    }

    /**
     * Only the answer is trimmed; the question text is stored exactly as passed.
     */
    fun setSecQA(ctx: Context, q: String, a: String) {
        sp(ctx).edit().putString("sec_question", q).putString("sec_answer", a.trim()).apply()
    }
    fun getSecQuestion(ctx: Context): String = sp(ctx).getString("sec_question", "") ?: ""
    fun checkSecAnswer(ctx: Context, answer: String): Boolean {
        val real = sp(ctx).getString("sec_answer", "") ?: ""
        // An empty stored answer never matches, so this fails until an answer is saved. Otherwise
        // the trimmed input is compared without regard to case.
        return real.isNotBlank() && real.equals(answer.trim(), ignoreCase = true)
    }
    /** 答对密保后才允许重置密码；答错和输错密码一样累计锁定 */
    fun resetParentPwdWithSecAnswer(ctx: Context, answer: String, newPwd: String): Boolean {
        // The lock is checked before the answer. A wrong answer feeds the same failure ladder as a
        // wrong password; a right one saves newPwd and clears the counter and lock.
        if (pwdLockLeftMs(ctx) > 0) return false
        if (!checkSecAnswer(ctx, answer)) { notePwdFailure(ctx); return false }
        setParentPwd(ctx, newPwd); clearPwdFailure(ctx); return true
    }

    // --- 护眼提醒 --------------------------------------------------------------
    /** 护眼：连续使用达此分钟提醒；0=关闭（默认关） */
    fun getEyeRestMinutes(ctx: Context): Int = sp(ctx).getInt("eye_rest_minutes", 0)
    fun setEyeRestMinutes(ctx: Context, minutes: Int) {
        // Eye-rest interval is clamped to 0..60 minutes, and 0 disables it.
        sp(ctx).edit().putInt("eye_rest_minutes", minutes.coerceIn(0, 60)).apply()
    }
    /** 护眼调暗开关（默认关） */
    fun isEyeDimOn(ctx: Context): Boolean = sp(ctx).getBoolean("eye_dim_enabled", false)
    fun setEyeDimOn(ctx: Context, on: Boolean) {
        sp(ctx).edit().putBoolean("eye_dim_enabled", on).apply()
    }
    /** 是否已设置密保问题（无则不能走"忘密码重置"） */
    fun hasSecQuestion(ctx: Context): Boolean = getSecQuestion(ctx).isNotBlank()

    // --- 答题解锁 --------------------------------------------------------------
    /** 答题策略开关（默认开） */
    fun isQuizByTime(ctx: Context): Boolean = sp(ctx).getBoolean("quiz_by_time", true)
    fun setQuizByTime(ctx: Context, on: Boolean) = sp(ctx).edit().putBoolean("quiz_by_time", on).apply()

    /** 阶梯单位（分钟）：本日每用满此分钟，挡位 +1（默认 10 分钟） */
    fun getQuizBlockMinutes(ctx: Context): Int = sp(ctx).getInt("quiz_block_min", DEFAULT_QUIZ_BLOCK_MIN)
    /**
     * Quiz setters clamp the block length to 5..60 minutes, the seconds per block to 10..120 and
     * the cap to 30..600 seconds.
     */
    fun setQuizBlockMinutes(ctx: Context, minutes: Int) = sp(ctx).edit().putInt("quiz_block_min", minutes.coerceIn(5, 60)).apply()

    /** 每挡秒数：第 n 挡 = n × 每挡秒数 */
    fun getQuizBlockSeconds(ctx: Context): Int = sp(ctx).getInt("quiz_block_sec", DEFAULT_QUIZ_BLOCK_SEC)
    fun setQuizBlockSeconds(ctx: Context, sec: Int) = sp(ctx).edit().putInt("quiz_block_sec", sec.coerceIn(10, 120)).apply()

    /** 答题解锁最高秒数封顶（默认 180s） */
    fun getQuizSecCap(ctx: Context): Int = sp(ctx).getInt("quiz_sec_cap", DEFAULT_QUIZ_SEC_CAP)
    fun setQuizSecCap(ctx: Context, sec: Int) = sp(ctx).edit().putInt("quiz_sec_cap", sec.coerceIn(30, 600)).apply()

    /** 今日已用分钟 */
    fun usedMinutesToday(ctx: Context): Int = (getTodayUsedMs(ctx) / 60_000L).toInt()

    /**
     * 本次答题应答时长（推导值，不单独存）：挡数 = 今日已用分钟 / 每挡分钟（至少 1 挡），
     * 时长 = 挡数 × 每挡秒数，限制在 [每挡秒数, 封顶秒数] 之间。
     */
    fun quizTargetSec(ctx: Context): Int {
        // Stored values are re-clamped so a bad value cannot divide by zero, and the cap is raised
        // to at least one block. With the defaults: 35 minutes used gives 35/10 = 3 blocks, so 60
        // s; 95 minutes gives 9 blocks, so 180 s; under 10 minutes still counts as 1 block, so 20
        // s; 120 minutes would give 240 s but is capped at 180.
        val perBlockMin = getQuizBlockMinutes(ctx).coerceAtLeast(1)
        val perBlockSec = getQuizBlockSeconds(ctx).coerceAtLeast(5)
        val capSec = getQuizSecCap(ctx).coerceAtLeast(perBlockSec)
        val block = (usedMinutesToday(ctx) / perBlockMin).coerceAtLeast(1)
        return (block * perBlockSec).coerceIn(perBlockSec, capSec)
    }

    // --- 宵禁（默认关）----------------------------------------------------------
    fun isCurfewOn(ctx: Context): Boolean = sp(ctx).getBoolean("curfew_on", false)
    fun setCurfewOn(ctx: Context, on: Boolean) = sp(ctx).edit().putBoolean("curfew_on", on).apply()
    /**
     * Without saved hours, the curfew runs from 22 to 7. Each hour setter clamps to 0..23.
     */
    fun getCurfewStartHour(ctx: Context): Int = sp(ctx).getInt("curfew_start", 22)
    fun setCurfewStartHour(ctx: Context, h: Int) = sp(ctx).edit().putInt("curfew_start", h.coerceIn(0, 23)).apply()
    fun getCurfewEndHour(ctx: Context): Int = sp(ctx).getInt("curfew_end", 7)
    fun setCurfewEndHour(ctx: Context, h: Int) = sp(ctx).edit().putInt("curfew_end", h.coerceIn(0, 23)).apply()
    /** 宵禁周末是否不生效（默认关）。 */
    fun isCurfewWeekendOff(ctx: Context): Boolean = sp(ctx).getBoolean("curfew_weekend_off", false)
    fun setCurfewWeekendOff(ctx: Context, off: Boolean) = sp(ctx).edit().putBoolean("curfew_weekend_off", off).apply()
    /** 宵禁临时放行 N 分钟，过期自然失效。 */
    fun setCurfewPass(ctx: Context, minutes: Int) = sp(ctx).edit()
        .putLong("curfew_pass_until", System.currentTimeMillis() + minutes * 60_000L).apply()
    /**
     * Time left on the temporary pass, or 0 when it has expired or was never granted.
     */
    fun curfewPassLeftMs(ctx: Context): Long = (sp(ctx).getLong("curfew_pass_until", 0L) - System.currentTimeMillis()).coerceAtLeast(0L)
    /** 当前是否处于宵禁时段（含临时放行则视为不在）。 */
    fun inCurfew(ctx: Context): Boolean {
        // Checks run in this order: the switch, an active pass, the weekend exemption (plain
        // Saturday or Sunday, not the holiday calendar), then the hour window.
        if (!isCurfewOn(ctx)) return false
        if (curfewPassLeftMs(ctx) > 0) return false
        if (isCurfewWeekendOff(ctx) && isWeekend()) return false
        val s = getCurfewStartHour(ctx); val e = getCurfewEndHour(ctx)
        // Equal start and end hours describe an empty window, so curfew never applies.
        if (s == e) return false
        val h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // For 22→7, hours 23 and 6 are in curfew and hour 7 is not. For a same-day window such as
        // 13→15, only hours 13 and 14 are.
        return if (s < e) h in s until e else (h >= s || h < e)  // s>e 跨零点（如 22→7）
    }
    /** 下个宵禁结束时刻（如 07:00）毫秒 */
    fun curfewEndAt(ctx: Context): Long {
        // Does not check whether curfew is on. It returns the next time the end hour starts: at
        // 23:00 with end 7 that is tomorrow 07:00, and at 05:00 it is today 07:00.
        val e = getCurfewEndHour(ctx)
        val c = Calendar.getInstance()
        if (c.get(Calendar.HOUR_OF_DAY) >= e) c.add(Calendar.DAY_OF_YEAR, 1)
        c.set(Calendar.HOUR_OF_DAY, e); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0)
        return c.timeInMillis
    }

    // --- 密码错误累计 → 阶梯锁定 ------------------------------------------------
    /** 累计错误次数（校验成功归零） */
    fun pwdFailCount(ctx: Context): Int = sp(ctx).getInt("pwd_fail_count", 0)
    /**
     * Remaining lock time, clamped to 0 once the deadline has passed or when no lock was ever set.
     */
    fun pwdLockLeftMs(ctx: Context): Long {
        val until = sp(ctx).getLong("pwd_lock_until", 0L)
        return (until - System.currentTimeMillis()).coerceAtLeast(0L)
    }
    /**
     * Rounds up, so 1 ms left shows as 1 s and only exactly 0 shows as 0.
     */
    fun pwdLockLeftSec(ctx: Context): Long = (pwdLockLeftMs(ctx) + 999) / 1000
    /** 续期提醒：上次弹提醒的日期（YYYYMMDD，0=没弹过）。 */
    fun renewTipYmd(ctx: Context): Int = sp(ctx).getInt("renew_tip_ymd", 0)
    fun setRenewTipYmd(ctx: Context, ymd: Int) { sp(ctx).edit().putInt("renew_tip_ymd", ymd).apply() }

    /** 校验成功：清零错误计数 + 摘锁 */
    fun clearPwdFailure(ctx: Context) {
        // Count and lock are removed in one edit, so the next failure starts the ladder again from
        // 1.
        sp(ctx).edit().remove("pwd_fail_count").remove("pwd_lock_until").apply()
    }
    /**
     * 校验错误：累计+1，按阶梯设锁定期（3次起锁1分钟 / 6次起锁5分钟 / 10次起锁30分钟），
     * 返回本次新增的锁定毫秒（0=未触发）。
     */
    fun notePwdFailure(ctx: Context): Long {
        // Every failure adds one, and each lock restarts from now rather than adding to the time
        // left. Failures 1–2 return 0, 3–5 lock for 1 minute, 6–9 for 5 minutes, and 10 onward for
        // 30 minutes.
        val n = pwdFailCount(ctx) + 1
        val lockMs = when {
            n >= 10 -> 30 * 60_000L
            n >= 6  -> 5 * 60_000L
            n >= 3  -> 60_000L
            else    -> 0L
        }
        val e = sp(ctx).edit().putInt("pwd_fail_count", n)
        // The lock key is written only when a lock applies, so with a count below 3 any existing
        // deadline is left as it was.
        if (lockMs > 0) e.putLong("pwd_lock_until", System.currentTimeMillis() + lockMs)
        e.apply()
        return lockMs
    }

    // --- 无障碍关闭累计统计 ----------------------------------------------------
    /** 标记无障碍守护断开：累计次数；已在断开中则不重复计数。 */
    fun markAccessibilityDown(ctx: Context) {
        val now = System.currentTimeMillis()
        val s = sp(ctx)
        // A nonzero down-since marks an outage already in progress; repeated calls then change
        // nothing, so the count and last-at change only when the service goes from up to down.
        if (s.getLong("acc_down_since", 0L) > 0L) return  // 已在断开中
        s.edit()
            .putLong("acc_down_since", now)
            .putLong("acc_down_last_at", now)
            .putInt("acc_down_count", s.getInt("acc_down_count", 0) + 1)
            .apply()
    }
    /** 标记无障碍守护恢复：把本次断开时长累加进总时长。 */
    fun markAccessibilityUp(ctx: Context) {
        val s = sp(ctx)
        val since = s.getLong("acc_down_since", 0L)
        // A recovery without a recorded outage does nothing.
        if (since <= 0L) return
        // Clamped to 0 so a clock moved backward cannot shrink the accumulated total.
        val dur = (System.currentTimeMillis() - since).coerceAtLeast(0)
        s.edit()
            .putLong("acc_down_ms", s.getLong("acc_down_ms", 0L) + dur)
            .remove("acc_down_since")
            .apply()
    }
    /** 累计无障碍被关次数 */
    fun accDownCount(ctx: Context): Int = sp(ctx).getInt("acc_down_count", 0)
    /** 当前是否正处于"无障碍已被关"（>0=是） */
    fun accDownSince(ctx: Context): Long = sp(ctx).getLong("acc_down_since", 0L)
    /** 累计无障碍断开总时长（ms），仍在断开中也把当前进行中这段计入 */
    fun accDownTotalMs(ctx: Context): Long {
        // Adds the outage still in progress on top of the closed ones, so the value keeps growing
        // while the service stays down.
        val s = sp(ctx)
        var ms = s.getLong("acc_down_ms", 0L)
        val since = s.getLong("acc_down_since", 0L)
        if (since > 0L) ms += (System.currentTimeMillis() - since).coerceAtLeast(0)
        return ms
    }
    /** 最近一次无障碍断开时刻（0=没断过） */
    fun accDownLastAt(ctx: Context): Long = sp(ctx).getLong("acc_down_last_at", 0L)
    /** 清空无障碍断开统计 */
    fun clearAccDown(ctx: Context) {
        // All four keys are cleared together, so afterward accDownSince reads 0 and the next
        // markAccessibilityDown starts counting from 1.
        sp(ctx).edit()
            .remove("acc_down_count").remove("acc_down_ms")
            .remove("acc_down_since").remove("acc_down_last_at")
            .apply()
    }

    // --- parent_code ------------------------------------------------------------
    /** 家长编号；取不到为空串。 */
    fun parentCode(ctx: Context): String = sp(ctx).getString("parent_code", "") ?: ""
    /** 保存家长编号（空白输入忽略） */
    fun setParentCode(ctx: Context, code: String) { if (code.isBlank()) return; sp(ctx).edit().putString("parent_code", code.trim()).apply() }
    // --- 看板锁定 ---------------------------------------------------------------
    /** 看板是否锁定（默认 false） */
    fun isBoardLocked(ctx: Context): Boolean = sp(ctx).getBoolean("board_locked", false)
    fun setBoardLocked(ctx: Context, on: Boolean) {
        sp(ctx).edit().putBoolean("board_locked", on).apply()
    }

    /** 系统时间是否被篡改 */
    fun timeTampered(ctx: Context): Boolean = sp(ctx).getBoolean("time_tampered", false)
    fun setTimeTampered(ctx: Context, on: Boolean) {
        sp(ctx).edit().putBoolean("time_tampered", on).apply()
    }
}

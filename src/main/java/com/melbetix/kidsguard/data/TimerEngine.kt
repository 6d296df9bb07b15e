/*
 * Tracks how long the device spends in guarded apps, keeping all running state in one private
 * preferences file so it survives process restarts. onForegroundChanged starts or stops a
 * wall-clock segment (the since timestamp). flush folds the open segment into the stored total and
 * the daily statistics. A periodic tick pauses counting for time tampering, screen off, pause,
 * curfew and rest, restarts it, and fires the limit callback once the total reaches the configured
 * limit. grantMinutes, resetAndRestart and stop lower or clear the total, and the state-changing
 * methods lock on the engine instance, so a nested flush re-enters the same monitor.
 */
package com.melbetix.kidsguard.data

import android.content.Context
import android.content.SharedPreferences
import android.os.PowerManager
import android.os.SystemClock

/**
 * 累计用时引擎。
 *
 *   - 进入受守护 App     → 记录 since_ts=now、累计时间从 accumulated_ms 起算。
 *   - 离开/切到非守护     → 把 since_ts 算进 accumulated_ms，并按天落盘。
 *   - 屏幕熄灭/暂停时    → 清掉 since_ts，不计时。
 *   - 累计 ≥ 限制         → 回调 onLimitReached。
 *   - 重置               → accumulated_ms = 0，并按配置进入休息或立即重新计时。
 */
class TimerEngine(context: Context) {

    private val ctx = context.applicationContext
    /**
     * Holds the active package, the stored total, the start of the open segment, the rest end and
     * the day-keyed counters; a since value that is zero or absent means nothing is being timed.
     */
    private val sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    private var limitReachedCallback: ((String?) -> Unit)? = null
    private var restCallback: ((Long) -> Unit)? = null
    private var curfewCallback: ((Long) -> Unit)? = null
    /** 进入守护 App 时的柔性提醒回调，(包名, 提醒秒数)。 */
    private var frictionCallback: ((String, Int) -> Unit)? = null

    /**
     * Each setter keeps a single listener, so registering again replaces the earlier one; the
     * callbacks are invoked while the engine lock is held.
     */
    fun setOnLimitReached(cb: (String?) -> Unit) { limitReachedCallback = cb }
    fun setOnRest(cb: (Long) -> Unit) { restCallback = cb }
    fun setOnCurfew(cb: (Long) -> Unit) { curfewCallback = cb }

    /**
     * 父母给延长：从 accumulated_ms 中扣掉 minutes 分钟（≈ 把"完成比例"往回拉）。
     * 如果正在计时，原地重置起算时间，让额外分钟马上生效。
     */
    fun grantMinutes(minutes: Int) {
        if (minutes <= 0) return
        synchronized(this) {
            flush() // 正在计时的这段先记上，不算在延长里
            val acc = sp.getLong(K_ACC, 0L)
            // Example: 15 minutes used and a 10-minute grant leave 900,000 − 600,000 = 300,000 ms;
            // a grant larger than the used time clamps at zero instead of going negative.
            val newAcc = (acc - minutes * 60_000L).coerceAtLeast(0L)
            val pkg = sp.getString(K_PKG, null)
            val guarded = pkg != null
                && LocalStore.isGuardOn(ctx)
                && LocalStore.isGuardedApp(ctx, pkg)
            // The first apply is Kotlin's scope function on the editor, adding the start time only
            // when still in a guarded app; the trailing apply() commits. When guarded, timing
            // starts from now even if it was stopped before.
            sp.edit().putLong(K_ACC, newAcc).apply {
                // 仍在守护 App 内 → 从 now 重新起算
                if (guarded) putLong(K_SINCE, System.currentTimeMillis())
            }.apply()
        }
    }

    /** 休息结束时间戳（大于当前时间表示正在休息） */
    fun restUntil(): Long = sp.getLong(K_REST, 0L)
    /**
     * Rest is active only while the stored end lies in the future; an absent value reads as 0,
     * meaning no rest.
     */
    fun inRest(): Boolean = restUntil() > System.currentTimeMillis()
    fun restLeftMs(): Long =
        (restUntil() - System.currentTimeMillis()).coerceAtLeast(0L)
    fun clearRest() { sp.edit().remove(K_REST).apply() }

    // ───────── 柔性提醒（不强拦）─────────
    fun setOnFriction(cb: (String, Int) -> Unit) { frictionCallback = cb }

    // 今日打开次数（按守护 App 进入次数累计，跨天重置）
    fun todayOpenCount(): Int {
        val todayKey = LocalStore.todayKey()
        // A stored date other than today means the count belongs to an earlier day, so it reads as
        // 0 without writing anything.
        return if (sp.getString(K_OPEN_DATE, null) == todayKey) sp.getInt(K_OPEN_COUNT, 0) else 0
    }
    private fun bumpOpenCount(): Int {
        val todayKey = LocalStore.todayKey()
        val cur = if (sp.getString(K_OPEN_DATE, null) == todayKey) sp.getInt(K_OPEN_COUNT, 0) else 0
        val next = cur + 1
        // Date and count are written together, so the first entry on a new day restarts the count
        // at 1.
        sp.edit().putString(K_OPEN_DATE, todayKey).putInt(K_OPEN_COUNT, next).apply()
        return next
    }

    // 是否允许触发：休息期 / 总暂停 → 不弹
    private fun frictionAllowed(): Boolean = !inRest() && !LocalStore.isPaused(ctx)

    // 同一 App 连续进入（即"分心→刷短视频"来回切）15 分钟内只提醒一次
    private fun shouldFriction(pkg: String): Boolean {
        if (!frictionAllowed()) return false
        if (LocalStore.getFrictionSeconds(ctx) <= 0) return false
        val lastPkg = sp.getString(K_LAST_FRICTION_PKG, null)
        val lastTs = sp.getLong(K_LAST_FRICTION_TS, 0L)
        val now = System.currentTimeMillis()
        // Example: re-entering the same package 10 minutes after its last prompt is suppressed;
        // after 15 minutes or more, for another package, or when the clock moved backwards
        // (negative difference), it prompts again.
        if (lastPkg == pkg && now - lastTs in 0 until 15 * 60_000L) return false
        // The prompt time is stored as a side effect of the check, so each true result opens a new
        // 15-minute window.
        sp.edit().putString(K_LAST_FRICTION_PKG, pkg).putLong(K_LAST_FRICTION_TS, now).apply()
        return true
    }

    // 今日主动避开守护 App 的次数（跨天重置）
    fun markAvoided() {
        val dk = LocalStore.todayKey()
        // Same day-keyed scheme as the open count: a stale date restarts the count at 1.
        val cur = if (sp.getString(K_AVOID_DATE, null) == dk) sp.getInt(K_AVOID_COUNT, 0) else 0
        sp.edit().putString(K_AVOID_DATE, dk).putInt(K_AVOID_COUNT, cur + 1).apply()
    }
    fun todayAvoidedCount(): Int =
        if (sp.getString(K_AVOID_DATE, null) == LocalStore.todayKey()) sp.getInt(K_AVOID_COUNT, 0) else 0

    // ───────── 用时限制 + 当前累计 ─────────
    fun limitMs(): Long = LocalStore.getLimitMinutes(ctx) * 60_000L
    /**
     * Derives the live total without writing. Example: 600,000 ms stored and a segment started
     * 120,000 ms ago give 720,000; a start in the future adds 0.
     */
    fun accumulatedMs(): Long {
        val base = sp.getLong(K_ACC, 0L)
        val since = sp.getLong(K_SINCE, 0L)
        return if (since > 0L) base + (System.currentTimeMillis() - since).coerceAtLeast(0L) else base
    }
    fun activePackage(): String? = sp.getString(K_PKG, null)

    fun progress(): Float {
        val l = limitMs()
        // A limit of zero or less yields 0 instead of dividing by zero; otherwise 45 of 60 minutes
        // gives 0.75, capped at 1.
        if (l <= 0L) return 0f
        return (accumulatedMs().toFloat() / l.toFloat()).coerceIn(0f, 1f)
    }

    /** 把 since_ts 刷到累计里（不停止计时）。 */
    fun flush() {
        // Moves the open segment into the total and restarts it at now, so repeated flushes never
        // count the same milliseconds twice; the same delta also goes to today's overall and
        // per-app statistics.
        synchronized(this) {
            val s = sp.getLong(K_SINCE, 0L)
            // With no open segment nothing is recorded; the return leaves the synchronized block.
            if (s <= 0L) return
            val delta = (System.currentTimeMillis() - s).coerceAtLeast(0L)
            val acc = sp.getLong(K_ACC, 0L) + delta
            val activePkg = sp.getString(K_PKG, null)
            sp.edit()
                .putLong(K_ACC, acc).putLong(K_SINCE, System.currentTimeMillis())
                .apply()
            LocalStore.addTodayUsedMs(ctx, delta)
            // The per-app entry is skipped when no package name is stored.
            if (!activePkg.isNullOrBlank()) AppUsageDao.addUsedMs(ctx, LocalStore.todayKey(), activePkg, delta)
        }
    }

    /**
     * 接收"前台包名变化"事件：进入守护 App 且守护开着时开始计时，
     * 离开守护 / 守护关闭 / 休息 / 入睡时段 / 时间被篡改时不计时。
     */
    fun onForegroundChanged(pkg: String?) {
        synchronized(this) {
            val curPkg = sp.getString(K_PKG, null)
            // A repeated event for the current package is never counted as a new open; it only
            // resumes a cleared segment when the app is guarded, the guard is on, the stored total
            // is under the limit and no rest is running.
            if (curPkg == pkg && pkg != null) {
                // 重复事件
                if (sp.getLong(K_SINCE, 0L) <= 0L) {
                    // 之前被暂停了，现在重新进入
                    val guardOk = LocalStore.isGuardOn(ctx)
                    val underLimit = sp.getLong(K_ACC, 0L) < limitMs()
                    if (LocalStore.isGuardedApp(ctx, pkg) && guardOk && underLimit) {
                        if (!inRest()) {
                            sp.edit().putLong(K_SINCE, System.currentTimeMillis()).apply()
                        }
                    }
                }
                return
            }

            // 离开旧 App：先把旧时段记下来
            if (curPkg != null) flush()
            // 休息期间不计时
            if (inRest()) {
                // During rest the new package is still remembered, so tick can resume timing for
                // it after rest, but no segment starts now.
                sp.edit().putString(K_PKG, pkg).remove(K_SINCE).apply()
                return
            }

            if (pkg == null || !LocalStore.isGuardedApp(ctx, pkg)) {
                // 切到非守护 App / 桌面 → 不计时；记下它，回到守护 App 时算新打开
                sp.edit().putString(K_PKG, pkg).remove(K_SINCE).apply()
                return
            }
            // This branch only stops timing and leaves the stored package unchanged.
            if (!LocalStore.isGuardOn(ctx)) {
                sp.edit().remove(K_SINCE).apply()
                return
            }
            // 入睡时段也不允许启动计时
            if (LocalStore.inCurfew(ctx)) {
                sp.edit().putString(K_PKG, pkg).remove(K_SINCE).apply()
                // The curfew callback receives the curfew end time; the package is kept so tick
                // can restart timing once curfew is over.
                curfewCallback?.invoke(LocalStore.curfewEndAt(ctx))
                return
            }
            // 时间篡改 → 暂停计时 + 提醒
            if (TimeGuard.tampered(ctx)) {
                sp.edit().putString(K_PKG, pkg).remove(K_SINCE).apply()
                // The hold flag also blocks tick's restart path until tick re-checks tampering.
                timeBadHold = true
                promptTamper(null)
                return
            }
            // 进入守护 App：从 now 起计时，同时给"打开次数"（专注模式）+1
            sp.edit().putString(K_PKG, pkg).putLong(K_SINCE, System.currentTimeMillis()).apply()
            val openLimit = LocalStore.getDailyOpenLimit(ctx)
            // bumpOpenCount runs only when an open limit is set, so opens are not counted
            // otherwise. Example: with a limit of 3, the fourth entry today bumps the count to 4 >
            // 3 and fires the open-limit callback instead of a soft reminder; timing has already
            // started by then.
            if (openLimit > 0 && bumpOpenCount() > openLimit) {
                openLimitCallback?.invoke(pkg)          // 超当日打开次数 → 立即拦
            } else if (shouldFriction(pkg)) {
                frictionCallback?.invoke(pkg, LocalStore.getFrictionSeconds(ctx))
            }
        }
    }

    /**
     * 累计归零；配置了休息时长时启动休息倒计时，
     * 否则若仍在守护 App 内则立刻重新计时。
     */
    fun resetAndRestart() {
        synchronized(this) {
            val activePkg = sp.getString(K_PKG, null)
            val restMin = LocalStore.getRestMinutes(ctx)
            // Example: 5 rest minutes set the rest end to now + 300,000 ms. When no package is
            // tracked neither branch runs and the total is left unchanged.
            if (restMin > 0 && activePkg != null) {
                // 进入休息：累计归零，下次回到 App 才重启计时
                sp.edit()
                    .putLong(K_ACC, 0L)
                    .putLong(K_REST, System.currentTimeMillis() + restMin * 60_000L)
                    .remove(K_SINCE)
                    .apply()
            } else if (activePkg != null) {
                // 不休息：累计归零，如果当前 App 仍在受限群 + 守护开着，立刻重启计时
                val guardOk = LocalStore.isGuardOn(ctx) && LocalStore.isGuardedApp(ctx, activePkg)
                // Same scope-function pattern as grantMinutes: a still-guarded app with the guard
                // on restarts timing from now; otherwise both the segment and the package are
                // cleared.
                sp.edit().putLong(K_ACC, 0L).apply { if (guardOk) putLong(K_SINCE, System.currentTimeMillis()) else { remove(K_SINCE); remove(K_PKG) } }.apply()
            }
        }
    }

    /**
     * 关守护（停守护）：把当前累积刷进当日统计，再清空追踪状态。
     */
    fun stop() {
        synchronized(this) {
            // Flushing first sends the open segment to the daily statistics; removing the keys
            // first would drop it.
            flush()
            sp.edit().remove(K_PKG).remove(K_ACC).remove(K_SINCE).apply()
            clearRest()
        }
    }

    /** 定时心跳：暂停/休息/入睡时段处理 + 累计到顶检测 */
    fun tick() {
        // Conditions are checked in a fixed order (tampering, screen off, pause, curfew, rest,
        // then restart or limit check) and the first match ends the tick.
        synchronized(this) {
            // 时间被篡改 → 冻结计时；检测到新的篡改时提醒
            val hit = TimeGuard.check(ctx)
            timeBadHold = TimeGuard.tampered(ctx)
            // Unlike the other stop branches this one does not flush, so time since the last flush
            // is discarded rather than measured with a clock judged wrong.
            if (timeBadHold) {
                sp.edit().remove(K_SINCE).apply()      // 暂停累计，绝不用错误时钟算
                if (hit != null) promptTamper(hit)
                return
            }
            // 屏幕熄灭/锁屏 → 停止累计（不释放状态：回到屏幕亮起继续算）
            if (!isScreenOn()) {
                // flush saves the segment and sets a fresh start, then the removal stops timing;
                // the package stays, so timing resumes once the screen is on again.
                flush()
                sp.edit().remove(K_SINCE).apply()
                return
            }
            // While paused, any running rest is cancelled as well.
            if (LocalStore.isPaused(ctx)) {
                // 暂停时清掉 since_ts，省得恢复时把空档算进去
                if (inRest()) clearRest()
                flush()
                sp.edit().remove(K_SINCE).apply()
                return
            }
            // 入睡时段 → 不计时
            if (LocalStore.inCurfew(ctx)) {
                flush()
                sp.edit().remove(K_SINCE).apply()
                curfewCallback?.invoke(LocalStore.curfewEndAt(ctx))
                return
            }
            // 休息期间 → 暂停累计 + 调用 rest callback
            if (inRest()) {
                sp.edit().remove(K_SINCE).apply()
                // The rest callback receives the rest end timestamp on every tick while resting.
                restCallback?.invoke(restUntil())
                return
            }
            // 休息刚过完 → 清理 rest ts
            if (restUntil() > 0L) clearRest()
            // With no package tracked there is nothing to restart or check.
            val pkg = sp.getString(K_PKG, null) ?: return
            val since = sp.getLong(K_SINCE, 0L)
            if (since <= 0L) {
                // 之前暂停过、现在回到前台 App：若仍在守护 App 且没到顶、未被时间护栏冻结 → 重新开始
                val acc = sp.getLong(K_ACC, 0L)
                // Restart needs no overlay hold, no tamper hold and a stored total below the
                // limit, then a guarded app with the guard on; a total already at the limit stays
                // stopped until resetAndRestart or grantMinutes lowers it.
                if (!holdWhileShowing && !timeBadHold && acc < limitMs()) {
                    val guardOk = LocalStore.isGuardOn(ctx)
                    if (LocalStore.isGuardedApp(ctx, pkg) && guardOk) {
                        sp.edit().putLong(K_SINCE, System.currentTimeMillis()).apply()
                    }
                }
                return
            }
            val total = accumulatedMs()
            // Example: a 30-minute limit is 1,800,000 ms; once the live total reaches it, the
            // segment is flushed, timing stops and the callback gets the package. Removing the
            // segment makes the callback fire once per timing run.
            if (total >= limitMs()) {
                flush() // 把这一段也算进去
                sp.edit().remove(K_SINCE).apply()
                limitReachedCallback?.invoke(pkg)
            }
        }
    }

    /** 屏幕当前是否处于交互状态；取不到时按亮屏处理 */
    private fun isScreenOn(): Boolean {
        return try {
            val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
            pm.isInteractive
        } catch (_: Throwable) { true }
    }

    // ───────── 时间护栏：篡改提醒 ─────────
    private var tamperCallback: ((TimeGuard.Hit?) -> Unit)? = null
    fun setOnTimeTamper(cb: (TimeGuard.Hit?) -> Unit) { tamperCallback = cb }

    /** 时间被篡改时冻结计时 */
    @Volatile private var timeBadHold: Boolean = false

    /** true = 遮罩显示期间不重新开始计时 */
    var holdWhileShowing: Boolean = false

    /**
     * Compared against elapsedRealtime, which wall-clock changes do not move, so the 15-second
     * throttle holds even while the clock is altered. Example: a prompt at 100,000 ms blocks
     * further prompts until 115,000 ms.
     */
    private var lastTamperPromptEl = 0L
    private fun promptTamper(hit: TimeGuard.Hit?) {
        // 节流：15s 内只提醒一次
        val now = SystemClock.elapsedRealtime()
        if (now - lastTamperPromptEl < 15_000L) return
        lastTamperPromptEl = now
        // 未带命中信息时，用最近一次记录的篡改类型和回拨量
        tamperCallback?.invoke(hit ?: TimeGuard.Hit(TimeGuard.lastKind(ctx), TimeGuard.backMs(ctx)))
    }

    companion object {
        /**
         * These key names are the stored format; renaming one leaves earlier saved values unread.
         */
        private const val PREF = "kidsguard_timer"
        private const val K_PKG = "active_pkg"
        private const val K_ACC = "accumulated_ms"
        private const val K_SINCE = "since_ts"
        private const val K_REST = "rest_until_ts"
        private const val K_LAST_FRICTION_PKG = "last_friction_pkg"
        private const val K_LAST_FRICTION_TS = "last_friction_ts"
        private const val K_OPEN_COUNT = "open_count"
        private const val K_OPEN_DATE = "open_date"
        private const val K_AVOID_COUNT = "avoid_count"
        private const val K_AVOID_DATE = "avoid_date"
    }

    /**
     * Invoked from onForegroundChanged with the package whose entry exceeded today's open limit.
     */
    private var openLimitCallback: ((String?) -> Unit)? = null
    /** 当日打开次数达上限的回调（专注模式） */
    fun setOnOpenLimit(cb: (String?) -> Unit) { openLimitCallback = cb }
}

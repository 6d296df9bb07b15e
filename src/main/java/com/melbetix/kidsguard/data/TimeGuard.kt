package com.melbetix.kidsguard.data

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.provider.Settings

/**
 * 倒拨 / 快进 检测。
 *
 * 锚点：(墙钟 wall, 开机后经过的时间 elapsed) —— elapsedRealtime() 随设备开机连续计时、
 *      不受改系统时间影响，是判断「手机时间被改」的基准。
 *
 * 判定：
 *   预期墙钟 = lastWall + (nowElapsed - lastElapsed)
 *     - nowWall < 预期 - BACK_TOL    → BACK，diff = 预期 - nowWall
 *     - nowWall > 预期 + FORWARD_TOL → FORWARD，diff = nowWall - 预期
 *   另：墙钟低于历史最大值 MAX_WALL 超过 BACK_TOL → BACK
 *   - 倒拨 → 真实时间追上 MAX_WALL 前一直锁
 *   - 快进 → 发生后 FORWARD_LOCK_MS 内锁定（期间拨回真实时间不算倒拨）
 *   elapsed 只在同一次开机内可比：锚点和告警都记下开机序号，换了开机不拿来比。
 *
 * MAX_WALL 在 check() 中只升不降（快进命中及其锁定期内不更新），forgive() 时重置为当前墙钟。
 */
object TimeGuard {

    private const val PREF = "kidsguard_time"
    private const val K_MAX_WALL = "max_wall_seen"
    private const val K_LAST_WALL = "anchor_wall"
    private const val K_LAST_ELAPSED = "anchor_elapsed"
    private const val K_TAMPER_EL = "tamper_elapsed"   // 最近一次告警的 elapsed
    private const val K_TAMPER_COUNT = "tamper_count"  // 累计拦截次数
    private const val K_KIND = "tamper_kind"           // back / forward
    private const val K_DIFF = "tamper_diff_ms"        // 校正量 ms
    private const val K_BOOT = "anchor_boot"           // 锚点所在的开机序号
    private const val K_TAMPER_BOOT = "tamper_boot"    // 告警所在的开机序号

    private const val BACK_TOL = 3 * 60_000L     // 3 分钟：倒拨超过此值才触发
    private const val FORWARD_TOL = 10 * 60_000L // 10 分钟：快进超过此值才触发
    private const val FORWARD_LOCK_MS = 30 * 60_000L  // 快进命中后锁定 30 分钟

    /** 倒拨/快进命中结果（校正量，供提示用）。 */
    data class Hit(val kind: String, val diffMs: Long)  // kind: "back" / "forward"

    const val KIND_BACK = "back"
    const val KIND_FORWARD = "forward"

    private var lastCheckEl = 0L
    private var lastSaveEl = 0L  // 上次落盘 elapsed，用于降频写盘

    private fun sp(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    private fun boot(ctx: Context): Int = Settings.Global.getInt(ctx.contentResolver, Settings.Global.BOOT_COUNT, 0)

    /** 1 秒去抖的检测；命中返回 Hit（含校正量），其余 null。 */
    fun check(ctx: Context): Hit? {
        val nowEl = SystemClock.elapsedRealtime()
        // The debounce state is in memory only, so the first call in a new process always runs.
        if (nowEl - lastCheckEl < 1_000L) return null
        lastCheckEl = nowEl

        val p = sp(ctx)
        val nowWall = System.currentTimeMillis()
        var maxWall = p.getLong(K_MAX_WALL, 0L)
        val lastWall = p.getLong(K_LAST_WALL, 0L)
        val lastEl = p.getLong(K_LAST_ELAPSED, 0L)
        val boot = boot(ctx)

        var hit: Hit? = null
        // 快进锁定期内墙钟仍是快进后的时间，不拿它抬高 maxWall
        var countIt = !(p.getString(K_KIND, "") == KIND_FORWARD && nowEl - p.getLong(K_TAMPER_EL, 0L) in 0 until FORWARD_LOCK_MS
            && p.getInt(K_TAMPER_BOOT, boot) == boot)
        // elapsedRealtime restarts at boot, so an anchor from another boot is not compared and
        // only the maxWall check below applies.
        if (lastWall > 0 && lastEl > 0 && nowEl >= lastEl && p.getInt(K_BOOT, boot) == boot) {
            val elapsedDelta = nowEl - lastEl
            // Example: lastWall=1,000,000, lastEl=50,000, nowEl=110,000 gives expected 1,060,000.
            // A nowWall of 800,000 is below 880,000, so this is a BACK hit with diff 260,000.
            val expectedWall = lastWall + elapsedDelta
            val gap = nowWall - expectedWall
            // 墙钟比开机时钟慢出容差 → 时钟被拨回（快进锁定期内是拨回真实时间，由 maxWall 兜底）
            if (countIt && nowWall < expectedWall - BACK_TOL) {
                hit = Hit(KIND_BACK, expectedWall - nowWall)
            } else if (nowWall > expectedWall + FORWARD_TOL) {
                // 墙钟比开机时钟快出容差 → 时钟被拨快
                hit = Hit(KIND_FORWARD, gap)
                // A forward-jumped clock must not raise maxWall. Otherwise setting the clock back
                // to real time would later be flagged as BACK.
                countIt = false
            }
        }
        // maxWall 兜底：墙钟明显低于历史最大值 = 时钟被拨回
        if (hit == null && maxWall > 0 && nowWall < maxWall - BACK_TOL) {
            hit = Hit(KIND_BACK, maxWall - nowWall)
        }

        if (hit != null) {
            p.edit()
                .putString(K_KIND, hit.kind)
                .putLong(K_DIFF, hit.diffMs)
                .putLong(K_TAMPER_EL, nowEl)
                .putInt(K_TAMPER_BOOT, boot)
                .putInt(K_TAMPER_COUNT, p.getInt(K_TAMPER_COUNT, 0) + 1)
                .apply()
        }

        if (countIt && nowWall > maxWall) maxWall = nowWall
        // 降频写盘：每 5 秒最多 1 次
        if (nowEl - lastSaveEl >= 5_000L || lastSaveEl == 0L) {
            lastSaveEl = nowEl
            p.edit()
                .putLong(K_MAX_WALL, maxWall)
                .putLong(K_LAST_WALL, nowWall)
                .putLong(K_LAST_ELAPSED, nowEl)
                .putInt(K_BOOT, boot)
                .apply()
        }
        return hit
    }

    /**
     * 不调用 check，仅读状态判断是否仍被封锁。
     * - 倒拨：MAX_WALL 未被真实时间追上前一直锁。
     * - 快进：发生 FORWARD_LOCK_MS(30min) 内恒锁；超时后不锁。
     */
    fun tampered(ctx: Context): Boolean {
        val p = sp(ctx)
        val maxWall = p.getLong(K_MAX_WALL, 0L)
        val nowWall = System.currentTimeMillis()
        if (maxWall > 0 && nowWall < maxWall - BACK_TOL) return true
        if (p.getString(K_KIND, "") == KIND_FORWARD) {
            val tEl = p.getLong(K_TAMPER_EL, 0L)
            val nowEl = SystemClock.elapsedRealtime()
            // The forward lock is measured in elapsed time, so changing the clock cannot shorten
            // it. A hit from another boot does not lock.
            return tEl > 0 && nowEl >= tEl && (nowEl - tEl) < FORWARD_LOCK_MS && boot(ctx).let { p.getInt(K_TAMPER_BOOT, it) == it }
        }
        return false
    }

    /** 墙钟落后于历史最大值的毫秒数（不小于 0）。 */
    fun backMs(ctx: Context): Long {
        val p = sp(ctx)
        return (p.getLong(K_MAX_WALL, 0L) - System.currentTimeMillis()).coerceAtLeast(0L)
    }

    /** 最近一次命中类型：back / forward / ""。 */
    fun lastKind(ctx: Context): String = sp(ctx).getString(K_KIND, "") ?: ""

    /** 累计拦截次数。 */
    fun tamperCount(ctx: Context): Int = sp(ctx).getInt(K_TAMPER_COUNT, 0)

    /** 距最近一次拦截已过的毫秒（-1 表示无拦截）。 */
    fun sinceLastHitMs(ctx: Context): Long {
        val tEl = sp(ctx).getLong(K_TAMPER_EL, 0L)
        val nowEl = SystemClock.elapsedRealtime()
        return if (tEl <= 0 || nowEl < tEl) -1L else (nowEl - tEl)
    }

    /** 把当前墙钟当新基准（废除旧 MAX_WALL，解封）。 */
    fun forgive(ctx: Context) {
        val p = sp(ctx)
        val now = System.currentTimeMillis()
        // The hit count and K_TAMPER_EL stay unchanged. Removing K_KIND is what ends a forward
        // lock.
        p.edit()
            .putLong(K_MAX_WALL, now)
            .putLong(K_LAST_WALL, now)
            .putLong(K_LAST_ELAPSED, SystemClock.elapsedRealtime())
            .remove(K_KIND)
            .remove(K_DIFF)
            .apply()
    }
}

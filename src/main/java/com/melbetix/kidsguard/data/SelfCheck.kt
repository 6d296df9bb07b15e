/*
 * Display helpers: appLabel turns a package name into its PackageManager label, and fmtMs formats
 * a duration.
 */
package com.melbetix.kidsguard.data

import android.content.Context

/** 自我检测辅助: 应用名查询与时长格式化. */
object SelfCheck {
    /** 包名 -> 应用名(取不到就返回包名); pkg 为空返回「（未在计时）」. */
    fun appLabel(ctx: Context, pkg: String?): String {
        if (pkg.isNullOrBlank()) return "（未在计时）"
        return try {
            val pm = ctx.packageManager
            pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
        } catch (e: Exception) {
            // Any lookup failure, such as a package that is not installed, falls back to the raw
            // package name.
            pkg
        }
    }

    /** 毫秒 -> "X 分 Y 秒". */
    fun fmtMs(ms: Long): String {
        // Integer division truncates, so 125999 ms becomes "2 分 5 秒". Under a minute, only the
        // seconds part is shown.
        val s = ms / 1000
        val m = s / 60
        val sec = s % 60
        return (if (m > 0) "$m 分 " else "") + "$sec 秒"
    }
}

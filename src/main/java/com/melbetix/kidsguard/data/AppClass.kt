package com.melbetix.kidsguard.data

import android.content.Context
import android.content.pm.ApplicationInfo
import java.util.concurrent.ConcurrentHashMap

/**
 * 将任意包名分类为「娱乐」/「非娱乐」。
 *
 * 内置策略（按优先级）：
 *   1. 内置娱乐包名集合（短视频、长视频、直播、社区、资讯流）；
 *   2. 包含娱乐关键词（tmgp / mihoyo / hoyoverse / hypergryph 等）；
 *   3. netease 系包名（排除音乐 / 新闻 / 邮箱）；
 *   4. 包名含 ".game" / "game."；
 *   5. Android FLAG_IS_GAME / CATEGORY_GAME —— 系统自带的"这是游戏"标记。
 *
 * 本类所有判断皆"按需"做，结果按包名缓存在内存里。
 */
object AppClass {

    private val ENT_PACKAGES = setOf(
        // 短视频
        "com.ss.android.ugc.aweme",           // 抖音
        "com.ss.android.ugc.aweme.lite",      // 抖音极速版
        "com.ss.android.ugc.live",            // 火山小视频
        "com.smile.gifmaker",                 // 快手
        "com.kuaishou.nebula",                // 快手极速版
        // 长视频 / 直播
        "tv.danmaku.bili",                    // B 站
        "com.ss.android.article.video",       // 西瓜视频
        "com.ixigua.android",                 // 西瓜视频（旧）
        "com.tencent.qqlive",                 // 腾讯视频
        "com.qiyi.video",                     // 爱奇艺
        "com.youku.phone",                    // 优酷
        "com.hunantv.imgo.activity",          // 芒果 TV
        "com.sohu.sohuvideo",                 // 搜狐视频
        "com.duowan.kiwi",                    // 虎牙直播
        "air.tv.douyu.android",               // 斗鱼
        "com.tencent.weishi",                 // 微视
        // 社区娱乐内容
        "com.zhihu.android",
        "com.douban.frodo",
        // 资讯流
        "com.sina.weibo",
        "com.ss.android.article.news",        // 今日头条
        "com.ss.android.article.lite",        // 今日头条极速
        "com.xingin.xhs",                     // 小红书
    )

    /**
     * 娱乐关键词：包名（小写）里含任一即算娱乐。
     * "netease" 不在此列，由 [neteaseIsGame] 单独判断。
     */
    private val ENT_KEYWORDS = listOf(
        "tmgp",             // 腾讯游戏（王者荣耀等）
        "mihoyo", "hoyoverse", "hypergryph", // 米哈游 / 鹰角
        "lilith",           // Lilith 游戏
        "bilibili",         // B 站
        "douyin", "aweme",  // 抖音
        "kuaishou", "gifmaker",
        "iqiyi", "youku", "mgtv",
        "douyu", "huya",
    )

    /**
     * This expects the already lowercased name. A netease package counts unless music, news or
     * mail appears anywhere in it, so com.netease.cloudmusic gives false.
     */
    private fun neteaseIsGame(low: String): Boolean {
        if (!low.contains("netease")) return false
        // netease 旗下明显非游戏的子应用
        return !low.contains("music") &&       // netease.cloudmusic
               !low.contains("news") &&        // netease.newsreader.activity
               !low.contains("mail")           // 邮箱
    }

    private val cache = ConcurrentHashMap<String, Boolean>()

    fun isEntertainment(ctx: Context, pkg: String): Boolean {
        // A blank name returns false with no lookup and no cache entry.
        if (pkg.isBlank()) return false
        cache[pkg]?.let { return it }
        val v = compute(ctx, pkg)
        // 简单缓存淘汰：超过 400 个条目清一次
        if (cache.size > 400) cache.clear()
        // The clear above runs before this insert, so the map never exceeds 401 entries and holds
        // only this entry right after a clear.
        cache[pkg] = v
        return v
    }

    /**
     * Cheap string rules run first, and only a name that matches none of them reaches the
     * PackageManager lookup. ENT_PACKAGES is matched on the raw name, and the later rules on the
     * lowercased one.
     */
    private fun compute(ctx: Context, pkg: String): Boolean {
        // 1. 内置白名单：明确的直接过
        if (pkg in ENT_PACKAGES) return true
        // 2. 关键词
        val low = pkg.lowercase()
        // This is a substring match, so any name containing, for example, huya or bilibili counts,
        // wherever it appears.
        if (ENT_KEYWORDS.any { it in low }) return true
        // 3. netease 拆分
        if (neteaseIsGame(low)) return true
        // 4. 包名里的 game 字样
        if (low.contains(".game") || low.contains("game.")) return true
        // 5. 系统自带 category / is_game 标志
        if (isGameFlag(ctx, pkg)) return true
        return false
    }

    /**
     * For a package that is not installed, getApplicationInfo throws. runCatching turns that into
     * false, and isEntertainment caches it like any other result.
     */
    private fun isGameFlag(ctx: Context, pkg: String): Boolean = runCatching {
        val ai: ApplicationInfo = ctx.packageManager.getApplicationInfo(pkg, 0)
        val flagGame = (ai.flags and ApplicationInfo.FLAG_IS_GAME) != 0
        val categoryGame = ai.category == ApplicationInfo.CATEGORY_GAME
        flagGame || categoryGame
    }.getOrDefault(false)
}

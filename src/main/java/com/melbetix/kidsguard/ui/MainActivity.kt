/*
 * Builds the whole parent-facing UI in code, with no layout files. On first launch a setup form
 * stores the parent password, the security question and the grade; on later launches a password
 * sheet guards entry to a settings list. showMain rebuilds that list from LocalStore and the other
 * stores on every call, and most rows open a dialog whose OK handler checks the input, writes the
 * store and calls showMain again to refresh the list. Network and disk work runs on plain threads
 * through background, and the results are posted back to the UI thread. The holiday editor keeps
 * the calendar as a map of string lists, converts it to and from JSON, and reopens itself after
 * each change.
 */
package com.melbetix.kidsguard.ui

import android.app.AlarmManager
import android.app.Dialog
import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.text.InputType
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.melbetix.kidsguard.admin.AutoUpdater
import com.melbetix.kidsguard.admin.BootGuard
import com.melbetix.kidsguard.admin.BootReceiver
import com.melbetix.kidsguard.admin.GuardNotifier
import com.melbetix.kidsguard.admin.UninstallGuardReceiver
import com.melbetix.kidsguard.data.AppUsageDao
import com.melbetix.kidsguard.data.BuiltinQuestionBank
import com.melbetix.kidsguard.data.LocalStore
import com.melbetix.kidsguard.data.MemberStore
import com.melbetix.kidsguard.data.QuestionStore
import com.melbetix.kidsguard.data.QuizLog
import com.melbetix.kidsguard.data.SelfCheck
import com.melbetix.kidsguard.data.SemesterLoader
import com.melbetix.kidsguard.data.TimeGuard
import com.melbetix.kidsguard.data.TimerEngine
import com.melbetix.kidsguard.data.UsageDao
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/** 入口：首次设置 / 家长密码，然后是家长设置页（每行一项，点开改）。 */
class MainActivity : AppCompatActivity() {
    /**
     * Holds the value TextView of the member row from the most recent showMain, so async member
     * callbacks can refresh it; it stays null while only the setup form or password sheet has been
     * shown.
     */
    private var memberRow: TextView? = null
    /**
     * Holds the last holiday editor dialog that was opened, so onEditRange can close it before
     * building a fresh one.
     */
    private var calDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // startUp runs on every creation, before the password check, so syncing, updates and the
        // alarm happen even if the parent never gets past the prompt.
        startUp()
        if (LocalStore.hasParentPwd(this)) askPassword() else showSetup()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent lets notice() and askPassword read the new extras; without
        // it `intent` would still return the launch intent.
        setIntent(intent)
        // With no password stored yet the setup form is already showing, so nothing is
        // re-prompted.
        if (LocalStore.hasParentPwd(this)) askPassword()
    }

    /** 启动时：题库迁移与按学期装载、设备报到、会员同步、自动更新、定时自检。 */
    private fun startUp() {
        val app = applicationContext
        // Question-bank work and device claiming touch disk and network, so they run off the UI
        // thread. Migration comes before ensureLoaded so the per-semester load sees the migrated
        // bank.
        Thread {
            // 按学期装的题库比 assets 少，migrateIfNeeded 会换回整个 assets 题库，只在还没选年级时做
            if (QuestionStore.getGrade(app) <= 0) QuestionStore.migrateIfNeeded(app)
            SemesterLoader.ensureLoaded(app)
            MemberStore.claimDevice(app)
        }.start()
        // The callback can run before showMain has created the member row; in that case memberRow
        // is null and only expiryNotice takes effect.
        MemberStore.syncVipFromServer(app) { memberRow?.text = MemberStore.memberLabel(this); expiryNotice() }
        AutoUpdater.checkAndInstall(app)
        // Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent on every start.
        // AlarmManager therefore replaces the earlier repeating alarm instead of adding another
        // one. FLAG_IMMUTABLE is required for PendingIntents on newer Android versions.
        val pi = PendingIntent.getBroadcast(this, 0,
            Intent(this, BootReceiver::class.java).setAction("com.melbetix.kidsguard.CHECK_PERMS"),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        (getSystemService(ALARM_SERVICE) as AlarmManager).setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HALF_HOUR, AlarmManager.INTERVAL_HALF_HOUR, pi)
    }

    /** 会员剩 3 天以内，每天提醒一次。 */
    private fun expiryNotice() {
        val d = MemberStore.daysLeft(this)
        val c = Calendar.getInstance()
        // Packs the date as year*10000 + month*100 + day, so each calendar day gives one distinct
        // integer that can be compared with the stored tip day.
        val ymd = c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH)
        // A negative daysLeft (already expired) or anything above 3 gives no notice. The stored
        // day makes the notice fire at most once per day, however often this runs.
        if (d in 0..3 && LocalStore.renewTipYmd(this) != ymd) {
            GuardNotifier.notifyMemberExpiring(this, d)
            LocalStore.setRenewTipYmd(this, ymd)
        }
    }

    // ───────── 首次设置 / 家长密码 ─────────

    private fun showSetup() {
        val pwd = edit("家长密码（至少 4 位）", password = true)
        val pwd2 = edit("再输一次家长密码", password = true)
        val question = Spinner(this).apply {
            adapter = ArrayAdapter(this@MainActivity, android.R.layout.simple_spinner_dropdown_item, LocalStore.SEC_QUESTIONS)
        }
        val custom = edit("选「自定义问题」时，在这里写问题")
        val answer = edit("密保答案（忘记密码时用）")
        val grades = gradePicker()
        val done = Button(this).apply { text = "完成设置" }
        val box = column(label("第一次使用，先做三件事", 20f), pwd, pwd2, label("密保问题"), question, custom, answer,
            label("孩子在读"), grades, done)
        done.setOnClickListener {
            val p = pwd.text.toString().trim()
            // The last entry of SEC_QUESTIONS counts as the custom-question choice, so the typed
            // question is stored instead of a preset one.
            val isCustom = question.selectedItemPosition == LocalStore.SEC_QUESTIONS.size - 1
            // Checks run in order and only the first failure is shown. For example, a
            // three-character password reports length even if the second entry differs.
            val err = when {
                p.length < 4 -> "家长密码至少 4 位"
                p != pwd2.text.toString().trim() -> "两次输入的密码不一样"
                isCustom && custom.text.isBlank() -> "请写下自定义的问题"
                answer.text.isBlank() -> "请填写密保答案"
                // checkedRadioButtonId is -1 when no button is checked. The grade buttons use ids
                // 1..6, so any other value means no grade was chosen.
                grades.checkedRadioButtonId !in 1..6 -> "请选择年级"
                else -> null
            }
            if (err != null) { toast(err); return@setOnClickListener }
            LocalStore.setParentPwd(this, p)
            if (isCustom) LocalStore.setCustomSecQA(this, custom.text.toString(), answer.text.toString())
            else LocalStore.setSecQA(this, LocalStore.SEC_QUESTIONS[question.selectedItemPosition], answer.text.toString())
            // setGrade saves the grade and switches to the settings list, which ends the setup
            // flow.
            setGrade(grades.checkedRadioButtonId)
        }
        setContentView(ScrollView(this).apply { addView(box) })
    }

    /** 1–6 年级单选，选项 id 即年级。 */
    private fun gradePicker() = RadioGroup(this).apply {
        // Button ids are the grade numbers themselves, which is why callers can read
        // checkedRadioButtonId as the grade and call check(grade) directly.
        for (g in 1..6) addView(RadioButton(this@MainActivity).apply { id = g; text = "${g}年级" })
    }

    private fun setGrade(g: Int) {
        QuestionStore.setGrade(this, g)
        val app = applicationContext
        // The list is shown at once and then rebuilt on the UI thread after the semester bank
        // loads, so labels such as progress reflect the loaded bank.
        Thread { SemesterLoader.load(app, true); runOnUiThread { showMain() } }.start()
        showMain()
    }

    /** 打开时的提示（开机自检、无障碍被关、会员到期、卸载保护）。 */
    private fun notice(): String? = when {
        // Only the first matching extra produces text; the order is boot check, accessibility off,
        // expiry, uninstall guard.
        intent.getBooleanExtra("from_boot_guard", false) -> {
            val why = if (intent.getStringExtra("boot_reason") == "upgrade") "应用刚更新" else "手机刚重启"
            // Collects only the protections that are currently off; an empty list means both are
            // still on.
            val off = listOfNotNull(if (BootGuard.adminActive(this)) null else "卸载保护",
                if (BootGuard.accessibilityOn(this)) null else "计时服务（无障碍）")
            if (off.isEmpty()) "${why}，保护都还开着。" else "${why}，${off.joinToString("和")}被关掉了。输入家长密码后重新开启。"
        }
        intent.getBooleanExtra("from_acc_off", false) -> "计时服务（无障碍）被关了，管控已失效。输入家长密码后重新开启。"
        intent.getBooleanExtra("from_expire", false) -> "会员快到期了，输入家长密码后去续费。"
        intent.getBooleanExtra("from_uninstall_guard", false) -> "卸载保护仍然有效，停用或卸载需要先验证家长密码。"
        else -> null
    }

    private fun askPassword() {
        val sheet = parentSheet(this, "家长验证", "输入家长密码", notice() ?: "管控设置只有家长能改。")
        val input = sheet.input("家长密码")
        // The lambdas below capture dlg before it is assigned, but they only run after show() has
        // returned and set it.
        var dlg: Dialog? = null
        sheet.primary("进入") {
            if (LocalStore.checkParentPwd(this, input.text.toString())) {
                dlg?.dismiss()
                showMain()
                // After a correct password, boot or accessibility launches go straight to fixing
                // protection, and expiry launches open the renew page.
                when {
                    intent.getBooleanExtra("from_boot_guard", false) || intent.getBooleanExtra("from_acc_off", false) -> fixProtection()
                    intent.getBooleanExtra("from_expire", false) -> MemberStore.openRenewPage(this)
                }
            } else {
                // A positive remaining lock time means attempts are blocked, so the wait is shown
                // instead of "wrong password".
                val left = LocalStore.pwdLockLeftSec(this)
                toast(if (left > 0) "输错次数太多，$left 秒后再试" else "密码不对")
            }
        }
        sheet.link("忘记密码") { dlg?.dismiss(); forgotPassword() }
        dlg = sheet.show()
        // Backing out of the sheet closes the activity, so the settings list cannot be reached
        // without the password.
        dlg.setOnCancelListener { finish() }
    }

    private fun forgotPassword() {
        val sheet = parentSheet(this, "找回密码", "回答密保问题", LocalStore.getSecQuestion(this).ifBlank { "还没有设置密保问题" })
        val answer = sheet.input("密保答案")
        val newPwd = sheet.input("新的家长密码（至少 4 位）")
        var dlg: Dialog? = null
        sheet.primary("重设密码") {
            val p = newPwd.text.toString().trim()
            when {
                p.length < 4 -> toast("新密码至少 4 位")
                // A reset sends the parent back to the password sheet to sign in with the new
                // password rather than straight into the settings.
                LocalStore.resetParentPwdWithSecAnswer(this, answer.text.toString(), p) -> { toast("密码已重设"); dlg?.dismiss(); askPassword() }
                else -> LocalStore.pwdLockLeftSec(this).let { toast(if (it > 0) "输错次数太多，$it 秒后再试" else "密保答案不对") }
            }
        }
        sheet.link("返回") { dlg?.dismiss(); askPassword() }
        dlg = sheet.show()
        // Cancelling here also finishes the activity, the same as on the password sheet.
        dlg.setOnCancelListener { finish() }
    }

    // ───────── 家长设置页 ─────────

    private fun showMain() {
        // The list is rebuilt from scratch on each call, so every row's text is read fresh from
        // the stores.
        val list = column()
        // Returns the value TextView so a caller can update that row later without a rebuild, as
        // memberRow does.
        fun row(title: String, value: String, onClick: () -> Unit): TextView {
            val v = label(value)
            list.addView(column(label(title, 17f).apply { setTypeface(null, Typeface.BOLD) }, v).apply {
                setPadding(dp(16), dp(12), dp(16), dp(12)); setOnClickListener { onClick() }
            })
            return v
        }
        val on = { b: Boolean -> if (b) "已开启" else "未开启" }
        row("保护状态", "卸载保护：${on(BootGuard.adminActive(this))} · 计时服务：${on(BootGuard.accessibilityOn(this))}\n" +
            "上次被停用：${GuardNotifier.lastDisabledLabel(this)} · 计时服务被关 ${LocalStore.accDownCount(this)} 次" +
            (if (TimeGuard.tampered(this)) "\n手机时间被改过，计时已冻结" else "")) { protectionDialog() }
        // Each day's milliseconds are cut down to whole minutes before summing, so 119,999 ms
        // counts as 1 minute. The fold starts at 0 and uses IntPlus.
        val week = UsageDao.lastDays(this).map { (it.second / 60_000L).toInt() }.fold(0, IntPlus())
        row("今天", "已用 ${SelfCheck.fmtMs(LocalStore.getTodayUsedMs(this))} · 近 7 天 ${fmtMinutes(week)}") { usageDialog() }
        row("年级与进度", QuestionStore.progressLabel(this)) { gradeDialog() }
        row("每次能玩", "${LocalStore.getWeekdayLimitMinutes(this)} 分钟后答题解锁") { sessionDialog() }
        row("每天总时长", "最多 ${fmtMinutes(LocalStore.getWeekdayDailyLimitMinutes(this))}") { dailyDialog() }
        val rest = LocalStore.getRestMinutes(this)
        row("休息", if (rest > 0) "答完题后休息 $rest 分钟" else "不休息") { restDialog() }
        val pass = LocalStore.curfewPassLeftMs(this)
        row("宵禁", if (!LocalStore.isCurfewOn(this)) "未开启" else "${LocalStore.getCurfewStartHour(this)}:00 到 ${LocalStore.getCurfewEndHour(this)}:00" +
            (if (LocalStore.isCurfewWeekendOff(this)) " · 周末不限" else "") +
            (if (pass > 0) " · 临时放行还剩 ${(pass + 59_999) / 60_000} 分钟" else "")) { curfewDialog() }
        val wait = LocalStore.getFrictionSeconds(this); val opens = LocalStore.getDailyOpenLimit(this)
        row("打开限制", (if (wait > 0) "打开前等 $wait 秒" else "打开前不用等") +
            " · " + (if (opens > 0) "每天最多打开 $opens 次" else "打开次数不限")) { openDialog() }
        row("暂停管控", if (LocalStore.isPaused(this)) "已暂停到 ${SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(LocalStore.pausedUntil(this)))}，点这里恢复" else "临时放开几个小时") { pauseDialog() }
        row("周末和节假日", if (LocalStore.isWeekendSplit(this)) "每次 ${LocalStore.getWeekendLimitMinutes(this)} 分钟 · " +
            "每天最多 ${fmtMinutes(LocalStore.getWeekendDailyLimitMinutes(this))} · 节假日日历" else "和平时一样 · 节假日日历") { weekendDialog() }
        val target = LocalStore.quizTargetSec(this)
        row("答题解锁", if (LocalStore.isQuizByTime(this)) "按时间 · 现在要答 $target 秒"
            else "按题数 · 现在要答对 ${(target / LocalStore.getQuizBlockSeconds(this)).coerceAtLeast(1)} 道") { quizDialog() }
        row("管控范围", on(LocalStore.isGuardOn(this)) + " · " +
            (if (LocalStore.getGuardScope(this) == LocalStore.SCOPE_ALL) "除白名单外全部 App" else "只管娱乐类 App") +
            " · 学习白名单 ${LocalStore.getWhitelist(this).size} 个") { scopeDialog() }
        row("错题本", "${QuizLog.wrongPool(this).size} 道错题") { wrongDialog() }
        memberRow = row("会员", MemberStore.memberLabel(this)) { memberDialog() }
        row("账号与数据", "账号：${MemberStore.accountName(this).ifBlank { "未登录" }} · 手机：${MemberStore.boundPhone(this).ifBlank { "未绑定" }}\n" +
            "换手机 · 家长看板 · 意见反馈 · 删除云端数据") { accountDialog() }
        setContentView(ScrollView(this).apply { addView(list) })
    }

    /**
     * Handles one missing protection per call: device admin first, and the accessibility settings
     * only once admin is active. If neither is missing it just confirms.
     */
    private fun fixProtection() {
        try {
            when {
                !BootGuard.adminActive(this) -> startActivity(Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                    .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, ComponentName(this, UninstallGuardReceiver::class.java))
                    .putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "开启后，卸载本应用需要家长密码。"))
                !BootGuard.accessibilityOn(this) -> startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
                else -> toast("卸载保护和计时服务都已开启")
            }
        } catch (e: Exception) { toast("打不开系统设置，请手动开启") }
    }

    private fun protectionDialog() {
        val appLock = check("应用保护：卸载、停用、强行停止要家长密码", LocalStore.isAppLockOn(this))
        val settingsLock = check("设置保护：进无障碍设置要家长密码", LocalStore.isSettingsLockOn(this))
        val last = LocalStore.accDownLastAt(this)
        // The two buttons act at once, while the two checkboxes are saved only when the dialog's
        // OK is pressed.
        val box = column(button("去系统设置开启保护") { fixProtection() }, appLock, settingsLock,
            label("计时服务被关 ${LocalStore.accDownCount(this)} 次，共 ${SelfCheck.fmtMs(LocalStore.accDownTotalMs(this))}" +
                (if (last > 0) "，最近一次 ${SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(last))}" else "")),
            button("清空被关记录") { LocalStore.clearAccDown(this); toast("记录已清空") })
        if (TimeGuard.tampered(this)) {
            // Only KIND_FORWARD reads as set ahead; any other kind is reported as set back.
            val how = if (TimeGuard.lastKind(this) == TimeGuard.KIND_FORWARD) "调快" else "调慢"
            box.addView(label("手机时间被${how}过（共拦下 ${TimeGuard.tamperCount(this)} 次），计时已冻结"))
            box.addView(button("时间没问题，恢复计时") { TimeGuard.forgive(this); toast("已恢复计时") })
        }
        ask("保护状态", box) {
            LocalStore.setAppLockOn(this, appLock.isChecked); LocalStore.setSettingsLockOn(this, settingsLock.isChecked); showMain()
        }
    }

    private fun usageDialog() {
        val (count, right) = QuizLog.todayStats(this)
        val apps = AppUsageDao.todayTopLabels(this).joinToString("\n") { "${it.first}：${SelfCheck.fmtMs(it.second)}" }
        // A TimerEngine is created here only to read today's open and avoided counts.
        val engine = TimerEngine(this)
        message("今天", apps.ifEmpty { "今天还没玩" } + "\n\n今天答题 $count 道，答对 $right 道" +
            "\n今天打开 ${engine.todayOpenCount()} 次，忍住没玩 ${engine.todayAvoidedCount()} 次")
    }

    /** 年级、科目、教材版本（带题数）和单元（空 = 跟着进度）；换科目或年级时重填版本和单元。 */
    private fun gradeDialog() {
        val grades = gradePicker()
        grades.check(QuestionStore.effectiveGrade(this))
        val subjects = QuestionStore.getSubjects(this)
        val subject = RadioGroup(this).apply {
            orientation = RadioGroup.HORIZONTAL
            // Subject ids start at 10, so id - 10 is the index into subjects. If the stored
            // subject is missing, indexOf gives -1, which is raised to 0, so the first subject is
            // checked.
            subjects.forEachIndexed { i, s -> addView(RadioButton(this@MainActivity).apply { id = 10 + i; text = s }) }
            check(10 + subjects.indexOf(QuestionStore.getSubject(this@MainActivity)).coerceAtLeast(0))
        }
        val version = Spinner(this); val unit = Spinner(this)
        var versions = listOf<String>(); var units = listOf<String>()
        // Rebuilds both spinners for the checked subject, and returns without changes if no
        // subject is checked. The unit list uses the grade checked in this dialog, so changing
        // grades updates the units before anything is saved.
        fun fill() {
            val s = subjects.getOrNull(subject.checkedRadioButtonId - 10) ?: return
            // Subjects whose name contains the character for maths get the full MATH_VERSIONS
            // list; every other subject offers only the single default version.
            versions = if (s.contains("数")) MATH_VERSIONS else listOf("人教版")
            version.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item,
                versions.map { "$it（${QuestionStore.countOfVersion(this, it)} 题）" })
            version.setSelection(versions.indexOf(QuestionStore.getBookVersion(this, s)).coerceAtLeast(0))
            // The leading empty string means "follow progress", shown as its label. A stored unit
            // or version that is not in the list falls back to position 0.
            units = listOf("") + QuestionStore.unitList(this, grades.checkedRadioButtonId, s)
            unit.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, units.map { it.ifBlank { "跟着进度" } })
            unit.setSelection(units.indexOf(QuestionStore.getFixedUnit(this, s)).coerceAtLeast(0))
        }
        fill()
        subject.setOnCheckedChangeListener { _, _ -> fill() }
        grades.setOnCheckedChangeListener { _, _ -> fill() }
        ask("年级与进度", column(label("孩子在读几年级"), grades, label("科目"), subject, label("教材版本"), version, label("单元"), unit)) {
            // versions and units are the lists from the last fill, so the spinner positions index
            // into the same lists they were built from.
            val s = subjects.getOrNull(subject.checkedRadioButtonId - 10)
            if (s != null) {
                QuestionStore.setSubject(this, s)
                QuestionStore.setBookVersion(this, versions[version.selectedItemPosition], s)
                QuestionStore.setFixedUnit(this, s, units[unit.selectedItemPosition])
            }
            // A valid grade goes through setGrade, which reloads the semester bank and refreshes
            // the list; otherwise only the list is refreshed.
            if (grades.checkedRadioButtonId in 1..6) setGrade(grades.checkedRadioButtonId) else showMain()
        }
    }

    private fun sessionDialog() {
        val input = numberEdit("1 到 60 分钟", LocalStore.getWeekdayLimitMinutes(this))
        ask("每次能玩几分钟", input) { number(input, 1..60)?.let { LocalStore.setLimitMinutes(this, it); showMain() } }
    }

    private fun dailyDialog() {
        val preview = label("")
        // The field starts empty, unlike numberEdit fields, and DailyLimitWatcher updates the
        // preview label as the parent types.
        val input = edit("5 到 1440 分钟", number = true).apply { addTextChangedListener(DailyLimitWatcher(preview, this@MainActivity)) }
        ask("每天最多玩几分钟", column(input, preview)) { number(input, 5..1440)?.let { LocalStore.setDailyLimitMinutes(this, it); showMain() } }
    }

    private fun pauseDialog() {
        if (LocalStore.isPaused(this)) {
            ask("恢复管控", label("现在就恢复计时和答题吗？")) { LocalStore.clearPaused(this); showMain() }
            return
        }
        val preview = label("暂停到：—")
        val input = edit("1 到 72 小时", number = true)
            .apply { addTextChangedListener(PauseDialogTextWatcher(preview, SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()))) }
        ask("暂停几个小时", column(input, preview)) {
            // Hours are multiplied as a Long: 2 hours becomes 7,200,000 ms after the current time.
            number(input, 1..72)?.let { h -> LocalStore.setPausedUntil(this, System.currentTimeMillis() + h * 3600_000L); showMain() }
        }
    }

    private fun restDialog() {
        val input = numberEdit("0 到 120 分钟，0 = 不休息", LocalStore.getRestMinutes(this))
        ask("答完题后休息几分钟", input) { number(input, 0..120)?.let { LocalStore.setRestMinutes(this, it); showMain() } }
    }

    private fun curfewDialog() {
        val on = check("开启宵禁", LocalStore.isCurfewOn(this))
        val start = numberEdit("0 到 23 点", LocalStore.getCurfewStartHour(this))
        val end = numberEdit("0 到 23 点", LocalStore.getCurfewEndHour(this))
        val weekend = check("周末不限", LocalStore.isCurfewWeekendOff(this))
        val pass = edit("临时放行几分钟（1 到 120，不放行就空着）", number = true)
        ask("宵禁", column(on, label("几点开始"), start, label("几点结束"), end, weekend, pass)) {
            // All three fields are checked before anything is written, so one bad field leaves
            // every curfew setting unchanged.
            val s = number(start, 0..23) ?: return@ask
            val e = number(end, 0..23) ?: return@ask
            // A blank pass field means no new pass (0). Any other text must be 1 to 120 or the
            // save stops.
            val p = if (pass.text.isBlank()) 0 else number(pass, 1..120) ?: return@ask
            LocalStore.setCurfewOn(this, on.isChecked); LocalStore.setCurfewStartHour(this, s); LocalStore.setCurfewEndHour(this, e)
            LocalStore.setCurfewWeekendOff(this, weekend.isChecked)
            // A pass is only ever set here, never cleared, so a pass that is still running stays
            // in effect when the field is left blank.
            if (p > 0) LocalStore.setCurfewPass(this, p)
            showMain()
        }
    }

    private fun openDialog() {
        val wait = numberEdit("0 到 30 秒，0 = 不用等", LocalStore.getFrictionSeconds(this))
        val times = numberEdit("0 到 200 次，0 = 不限", LocalStore.getDailyOpenLimit(this))
        ask("打开娱乐 App", column(label("打开前先等几秒"), wait, label("每天最多打开几次"), times)) {
            // Both values are checked before either is saved.
            val w = number(wait, 0..30) ?: return@ask
            val t = number(times, 0..200) ?: return@ask
            LocalStore.setFrictionSeconds(this, w); LocalStore.setDailyOpenLimit(this, t); showMain()
        }
    }

    private fun quizDialog() {
        val byTime = check("按时间答题（不勾就按答对的题数）", LocalStore.isQuizByTime(this))
        val block = numberEdit("5 到 60 分钟", LocalStore.getQuizBlockMinutes(this))
        val sec = numberEdit("10 到 120 秒", LocalStore.getQuizBlockSeconds(this))
        val cap = numberEdit("30 到 600 秒", LocalStore.getQuizSecCap(this))
        ask("答题解锁", column(byTime, label("今天每玩满几分钟，多答一档"), block, label("每档答几秒（按题数时每档一道）"), sec,
            label("最多答几秒"), cap, label("今天现在要答 ${LocalStore.quizTargetSec(this)} 秒"))) {
            // All three numbers are checked first; the mode checkbox and values are then saved
            // together.
            val b = number(block, 5..60) ?: return@ask
            val s = number(sec, 10..120) ?: return@ask
            val c = number(cap, 30..600) ?: return@ask
            LocalStore.setQuizByTime(this, byTime.isChecked)
            LocalStore.setQuizBlockMinutes(this, b); LocalStore.setQuizBlockSeconds(this, s); LocalStore.setQuizSecCap(this, c)
            showMain()
        }
    }

    private fun scopeDialog() {
        val on = check("开启管控", LocalStore.isGuardOn(this))
        val scope = RadioGroup(this).apply {
            addView(RadioButton(this@MainActivity).apply { id = 1; text = "只管娱乐类 App" })
            addView(RadioButton(this@MainActivity).apply { id = 2; text = "除白名单外全部 App" })
            check(if (LocalStore.getGuardScope(this@MainActivity) == LocalStore.SCOPE_ALL) 2 else 1)
        }
        val list = edit("包名，一行一个").apply {
            inputType = inputType or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            setText(LocalStore.getWhitelist(this@MainActivity).sorted().joinToString("\n"))
        }
        ask("管控范围", column(on, scope, label("学习白名单（永不计时）"), list)) {
            LocalStore.setGuardOn(this, on.isChecked)
            // Turning guarding off also stops the running timer at once, not just the stored flag.
            if (!on.isChecked) TimerEngine(this).stop()
            LocalStore.setGuardScope(this, if (scope.checkedRadioButtonId == 2) LocalStore.SCOPE_ALL else LocalStore.SCOPE_ENT)
            // Lines are trimmed and blank lines dropped, and the set removes duplicate package
            // names.
            LocalStore.setWhitelist(this, list.text.lines().map { it.trim() }.filter { it.isNotEmpty() }.toSet())
            showMain()
        }
    }

    private fun weekendDialog() {
        val split = check("周末和节假日单独限额", LocalStore.isWeekendSplit(this))
        val session = numberEdit("1 到 120 分钟", LocalStore.getWeekendLimitMinutes(this))
        val daily = numberEdit("5 到 1440 分钟", LocalStore.getWeekendDailyLimitMinutes(this))
        val edit = button("编辑节假日日历") { holidayEditor() }
        ask("周末和节假日", column(split, label("单独限额时，每次能玩几分钟"), session, label("每天最多玩几分钟"), daily, edit)) {
            // Weekend limits are checked and saved only when the split is ticked; otherwise the
            // stored limits are kept. Invalid limits stop the save before the split flag is
            // written.
            if (split.isChecked) {
                val s = number(session, 1..120) ?: return@ask
                val d = number(daily, 5..1440) ?: return@ask
                LocalStore.setWeekendLimitMinutes(this, s); LocalStore.setWeekendDailyLimitMinutes(this, d)
            }
            LocalStore.setWeekendSplit(this, split.isChecked); showMain()
        }
    }

    // ───────── 节假日日历编辑 ─────────

    /** 日历 JSON → {holidays/workdays: 日期, terms: "MM-DD~MM-DD"} */
    private fun loadCal(): LinkedHashMap<String, MutableList<String>> {
        // Stored text that does not parse becomes an empty object, so every section loads as an
        // empty list.
        val o = try { JSONObject(LocalStore.getHolidayCal(this)) } catch (_: Exception) { JSONObject() }
        val m = LinkedHashMap<String, MutableList<String>>()
        // Keys follow CAL_NAMES order, so the map and the editor sections are always holidays,
        // workdays, terms.
        for (k in CAL_NAMES.keys) {
            val arr = o.optJSONArray(k) ?: JSONArray()
            // A two-element array becomes "start~end", as used for terms; plain string entries
            // such as single dates are kept as they are.
            m[k] = MutableList(arr.length()) { i -> arr.optJSONArray(i)?.let { "${it.optString(0)}~${it.optString(1)}" } ?: arr.optString(i) }
        }
        return m
    }

    private fun saveCal(m: Map<String, List<String>>) {
        // Starts from the stored JSON so fields other than the three lists survive the save.
        val o = try { JSONObject(LocalStore.getHolidayCal(this)) } catch (_: Exception) { JSONObject() }
        o.put("holidays", JSONArray(m["holidays"].orEmpty()))
        o.put("workdays", JSONArray(m["workdays"].orEmpty()))
        // Each term string is split back on "~" into a JSON array, the reverse of loadCal.
        o.put("terms", JSONArray(m["terms"].orEmpty().map { JSONArray(it.split("~")) }))
        // The calendar version is passed through unchanged from what is already stored.
        LocalStore.setHolidayCal(this, o.toString(), LocalStore.holidayCalVer(this))
    }

    private fun holidayEditor() {
        val map = loadCal()
        val box = column()
        // A null listener on the positive button just closes the dialog; each change is already
        // saved by the row buttons.
        val dialog = AlertDialog.Builder(this).setTitle("节假日日历")
            .setView(ScrollView(this).apply { addView(box) }).setPositiveButton("完成", null).create()
        calDialog = dialog
        for ((key, items) in map) {
            box.addView(label(CAL_NAMES[key] ?: key, 16f).apply { setTypeface(null, Typeface.BOLD) })
            if (items.isEmpty()) box.addView(label("（无）"))
            // Term rows are numbered from 1 and shown with spaced tildes; other sections show the
            // raw date string.
            val display = items.mapIndexed { i, v -> if (key == "terms") "假期${i + 1}：${v.replace("~", " ~ ")}" else v }.toMutableList()
            items.forEachIndexed { i, v ->
                val line = LinearLayout(this)
                line.addView(label(display[i]), LinearLayout.LayoutParams(0, -2, 1f))
                if (key == "terms") line.addView(Button(this).apply {
                    text = "修改"
                    // Turns "07-01~08-31" into 701 and 831. The appended "" guarantees a second
                    // part when there is no "~", and missing or non-numeric parts become 0.
                    val (a, b) = (v.split("~") + "").take(2).map { it.replace("-", "").toIntOrNull() ?: 0 }
                    setOnClickListener(HolidayRangeClickListener(map, key, "假期${i + 1}", display, i, this@MainActivity, a, b))
                })
                // The value is passed along with the index so removal can still find the item if
                // the stored list has changed since the editor opened.
                line.addView(Button(this).apply { text = "删除"; setOnClickListener(HolidayRemoveClickListener(this@MainActivity, key, i, v, dialog)) })
                box.addView(line)
            }
        }
        dialog.show()
    }

    /** 删掉日历里的一项并保存，重开编辑器。 */
    fun onRemoveClick(key: String, index: Int, value: String, dialog: AlertDialog, v: View?) {
        // Reloads from the store instead of using the editor's map, so removal works on the latest
        // saved calendar.
        val m = loadCal()
        val list = m[key] ?: return
        // The item at the index is removed when it still matches the value; otherwise the first
        // equal value is removed. If neither is found, nothing is removed but the list is still
        // saved and the editor reopened.
        if (list.getOrNull(index) == value) list.removeAt(index) else list.remove(value)
        saveCal(m)
        dialog.dismiss()
        holidayEditor()
    }

    /** 修改一段假期（开始、结束以 MMDD 输入）。 */
    fun onEditRange(map: LinkedHashMap<String, MutableList<String>>, key: String, label: String,
                         display: MutableList<String>, index: Int, startMmdd: Int, endMmdd: Int, v: View?) {
        // Pads the number back to four digits: 701 becomes "0701", and 0 becomes "0000", which
        // monthDay rejects.
        val start = edit("开始（MMDD）", number = true).apply { setText(String.format("%04d", startMmdd)) }
        val end = edit("结束（MMDD）", number = true).apply { setText(String.format("%04d", endMmdd)) }
        ask("修改$label", column(start, end)) {
            val a = monthDay(start.text.toString()); val b = monthDay(end.text.toString())
            // Comparing "MM-DD" strings works because both parts are zero-padded, so a range that
            // crosses the new year, such as 1220 to 0105, is rejected.
            if (a == null || b == null || a > b) { toast("日期写成 MMDD，比如 0701，开始不能晚于结束"); return@ask }
            // map is the snapshot loaded when the editor opened, so saving it writes that whole
            // snapshot with this one term replaced.
            map[key]?.set(index, "$a~$b")
            saveCal(map)
            // 重开编辑器，让这一行的「删除」拿到改后的值
            calDialog?.dismiss()
            holidayEditor()
        }
    }

    /** "0701" → "07-01"；不合法返回 null。 */
    private fun monthDay(s: String): String? {
        // Short input is left-padded, so "701" becomes "0701". Input longer than four characters
        // stays too long and returns null.
        val t = s.trim().padStart(4, '0')
        if (t.length != 4 || !t.all { it.isDigit() }) return null
        val m = t.take(2).toInt(); val d = t.takeLast(2).toInt()
        // The month must be 1 to 12 and the day 1 to 31; each is checked on its own range.
        return if (m in 1..12 && d in 1..31) "${t.take(2)}-${t.takeLast(2)}" else null
    }

    // ───────── 错题本 / 会员 ─────────

    private fun wrongDialog() {
        // associateBy keeps the last entry per id, so a stored question overrides a built-in one
        // with the same id. Ids with no match are shown as the raw key.
        val byId = (BuiltinQuestionBank.questions + QuestionStore.getAll(this)).associateBy { it.id }
        // The pool is copied into a HashMap and its entries are sorted with WrongCountDescending
        // before being turned into lines.
        val lines = HashMap(QuizLog.wrongPool(this)).entries.sortedWith(WrongCountDescending())
            .map { "错 ${it.value.wrongCount} 次：${byId[it.key]?.content ?: it.key}" }
        message("错题本", lines.joinToString("\n").ifEmpty { "还没有错题" })
    }

    private fun memberDialog() {
        val input = edit("卡密，如 KF68-XXXXXXXX-20271231-ABC")
        ask(MemberStore.memberLabel(this), column(input, button("扫码开通") { payDialog() }, button("找回会员") { restoreDialog() })) {
            val card = input.text.toString()
            // Redeeming runs off the UI thread and returns an ok flag and a message. Only success
            // refreshes the member row.
            background({ MemberStore.redeem(applicationContext, card) }) { (ok, msg) ->
                toast(msg); if (ok) memberRow?.text = MemberStore.memberLabel(this)
            }
        }
    }

    /** 下单、显示付款二维码；「我已付款」查单，付了就同步会员。 */
    private fun payDialog() {
        val app = applicationContext
        // The order is created first and its QR image is downloaded with the order's id. If order
        // creation fails, the result is null and no dialog opens.
        background({ MemberStore.createPayOrder(app)?.let { it to MemberStore.downloadQr(it.oid) } }) { r ->
            if (r == null) { toast("下单失败，请稍后再试"); return@background }
            val (order, png) = r
            // If the QR bytes are null, the image view stays empty while the order number is still
            // shown.
            val qr = ImageView(this).apply { png?.let { setImageBitmap(BitmapFactory.decodeByteArray(it, 0, it.size)) } }
            val paid = button("我已付款") {
                // Checks the order status in the background, and only a paid order triggers a
                // member sync and a refresh of the label.
                background({ MemberStore.payStatus(order.oid) }) { ok ->
                    if (!ok) toast("还没有收到付款，付完再点")
                    else MemberStore.syncVipFromServer(app) { memberRow?.text = MemberStore.memberLabel(this); toast(MemberStore.memberLabel(this)) }
                }
            }
            AlertDialog.Builder(this).setTitle("微信扫码开通").setView(column(qr, label("订单号：${order.oid}"), paid))
                .setPositiveButton("关闭", null).show()
        }
    }

    private fun restoreDialog() {
        val input = edit("付款时的商户订单号")
        ask("找回会员", input) {
            MemberStore.restoreVip(applicationContext, input.text.toString()) { ok, msg -> toast(msg); if (ok) memberRow?.text = MemberStore.memberLabel(this) }
        }
    }

    // ───────── 账号与数据（都要联网）─────────

    private fun accountDialog() {
        val app = applicationContext
        val box = column(
            button("账号登录（没有就新建）") { bindDialog() },
            button("手机号登录") { smsDialog() },
            button("换手机：生成迁移码") {
                // On success the message is the migration code to type on the new phone; on
                // failure it is the error text.
                background({ MemberStore.exportMigrateCode(app) }) { (ok, msg) -> if (ok) message("迁移码", "在新手机上输入：$msg") else toast(msg) }
            },
            button("换手机：输入迁移码") { importDialog() },
            button("家长看板") { boardDialog() },
            button("意见反馈") { feedbackDialog() },
            button("删除云端数据") {
                ask("删除云端数据", label("服务器上这台手机的报到、反馈、看板等数据都会删掉，本机设置不变。")) {
                    MemberStore.deleteServerData(app) { _, msg -> toast(msg) }
                }
            })
        AlertDialog.Builder(this).setTitle("账号与数据").setView(ScrollView(this).apply { addView(box) })
            .setPositiveButton("关闭", null).show()
    }

    private fun bindDialog() {
        val user = edit("用户名"); val pwd = edit("密码", password = true)
        ask("账号登录", column(user, pwd)) {
            MemberStore.bindAccount(applicationContext, user.text.toString(), pwd.text.toString()) { ok, msg -> toast(msg); if (ok) showMain() }
        }
    }

    private fun smsDialog() {
        val app = applicationContext
        val phone = edit("手机号", number = true); val code = edit("验证码", number = true)
        val send = button("发验证码") {
            val p = phone.text.toString()
            // Any non-blank devCode in the response is written straight into the code field.
            background({ MemberStore.smsSend(app, p) }) { r -> toast(r.msg); if (r.devCode.isNotBlank()) code.setText(r.devCode) }
        }
        ask("手机号登录", column(phone, send, code)) {
            MemberStore.smsLogin(app, phone.text.toString(), code.text.toString()) { ok, msg ->
                toast(if (ok) "$msg：${MemberStore.boundPhone(this)}" else msg); if (ok) showMain()
            }
        }
    }

    private fun importDialog() {
        val input = edit("旧手机上生成的 8 位迁移码")
        ask("输入迁移码", input) {
            val code = input.text.toString()
            background({ MemberStore.importMigrateCode(applicationContext, code) }) { (ok, msg) -> toast(if (ok) "迁移完成" else msg); if (ok) showMain() }
        }
    }

    private fun boardDialog() {
        val pwd = edit("新的看板密码：4 到 8 位数字，空着 = 取消锁", number = true)
        // The board code comes from LocalStore and is blank until fetched, so a placeholder is
        // shown.
        val code = LocalStore.parentCode(this).ifBlank { "还没拿到（联网后自动获取）" }
        ask("家长看板", column(label("看板码：$code · ${if (LocalStore.isBoardLocked(this)) "已上锁" else "未上锁"}"), pwd)) {
            val p = pwd.text.toString()
            // The entered text is sent as-is; per the hint, an empty field removes the lock.
            background({ MemberStore.setBoardPwd(applicationContext, p) }) { (_, msg) -> toast(msg) }
        }
    }

    private fun feedbackDialog() {
        val app = applicationContext
        val text = edit("想说的话（500 字以内）")
        val mine = label("正在读取以前的反馈…")
        // Past feedback loads while the dialog is already open, so the label shows a loading text
        // until the result arrives. Each entry shows its first two fields and the reply.
        background({ MemberStore.myFeedback(app) }) { list ->
            mine.text = list.joinToString("\n\n") { "${it.first}  ${it.second}\n回复：${it.third.ifBlank { "未回复" }}" }.ifEmpty { "还没有反馈过" }
        }
        ask("意见反馈", column(text, label("我的反馈", 16f), mine)) {
            val t = text.text.toString()
            background({ MemberStore.sendFeedback(app, t) }) { err -> toast(err ?: "已提交，谢谢") }
        }
    }

    /** 分钟 → "1 小时 30 分钟" */
    fun fmtMinutes(minutes: Int): String {
        // For example, 90 gives "1 小时 30 分钟", 120 gives "2 小时", and 45 or 0 gives only the
        // minutes.
        val h = minutes / 60; val m = minutes % 60
        return when {
            h == 0 -> "$m 分钟"
            m == 0 -> "$h 小时"
            else -> "$h 小时 $m 分钟"
        }
    }

    // ───────── 代码搭界面的小工具 ─────────

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    /** 后台做联网的 [work]，结果回主线程交给 [done]。 */
    private fun <T> background(work: () -> T, done: (T) -> Unit) = Thread { val r = work(); runOnUiThread { done(r) } }.start()
    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_LONG).show()
    private fun label(s: String, size: Float = 15f) = TextView(this).apply { text = s; textSize = size; setTextColor(Color.DKGRAY) }
    private fun edit(hint: String, password: Boolean = false, number: Boolean = false) = EditText(this).apply {
        this.hint = hint
        inputType = when {
            number -> InputType.TYPE_CLASS_NUMBER
            password -> InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            else -> InputType.TYPE_CLASS_TEXT
        }
    }
    /**
     * Like edit with number mode, but pre-filled with the current stored value.
     */
    private fun numberEdit(hint: String, value: Int) = edit(hint, number = true).apply { setText(value.toString()) }
    /** 输入框里的数在 [range] 内就返回它，否则提示并返回 null。 */
    private fun number(input: EditText, range: IntRange): Int? =
        input.text.toString().toIntOrNull()?.takeIf { it in range } ?: null.also { toast("请输入 ${range.first} 到 ${range.last} 之间的数字") }
    private fun check(text: String, on: Boolean) = CheckBox(this).apply { this.text = text; isChecked = on }
    private fun button(text: String, onClick: () -> Unit) = Button(this).apply { this.text = text; setOnClickListener { onClick() } }
    private fun column(vararg views: View) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        // Every column gets 16 dp side padding and 8 dp top and bottom padding, including nested
        // ones.
        setPadding(dp(16), dp(8), dp(16), dp(8))
        views.forEach { addView(it) }
    }
    private fun ask(title: String, view: View, ok: () -> Unit) {
        // The positive button closes the dialog before ok's checks finish, so failed input closes
        // it without saving.
        AlertDialog.Builder(this).setTitle(title).setView(view)
            .setPositiveButton("确定") { _, _ -> ok() }.setNegativeButton("取消", null).show()
    }
    private fun message(title: String, text: String) {
        AlertDialog.Builder(this).setTitle(title).setMessage(text).setPositiveButton("关闭", null).show()
    }

    companion object {
        /**
         * The order of this map sets the section order in loadCal and the editor. Its values are
         * the section titles, and an unknown key is shown as-is.
         */
        private val CAL_NAMES = linkedMapOf("holidays" to "法定假日", "workdays" to "调休上班", "terms" to "寒暑假")
        /** TextbookUnits 分得出的数学版本；其余科目只有人教版。 */
        private val MATH_VERSIONS = listOf("人教版", "苏教版", "北师大版", "西师大版", "青岛版", "冀教版", "北京版", "沪教版")
    }
}

/*
 * Drives MainActivity under Robolectric: each test builds the activity, usually unlocks it with
 * the parent password through enter(), taps a settings row by its title, fills the latest dialog's
 * fields, checks and radio buttons, and confirms with ok(). Results are checked through
 * LocalStore, QuestionStore, TimerEngine and the raw SharedPreferences files. For guarding rules,
 * a service is also connected with connect() and packages are opened through it; the overlay text
 * and the timer prefs then show whether the rule took. Tests of membership, accounts, migration
 * and feedback call StandIn.start() first and poll with waitFor or toastSays, because their
 * results are not ready when the click returns.
 */
package com.melbetix.kidsguard.ui

import android.app.AlarmManager
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.Spinner
import com.melbetix.kidsguard.admin.BootGuard
import com.melbetix.kidsguard.StandIn
import com.melbetix.kidsguard.app
import com.melbetix.kidsguard.byText
import com.melbetix.kidsguard.connect
import com.melbetix.kidsguard.open
import com.melbetix.kidsguard.option
import com.melbetix.kidsguard.shownQuestion
import com.melbetix.kidsguard.data.LocalStore
import com.melbetix.kidsguard.data.MemberStore
import com.melbetix.kidsguard.data.QuestionStore
import com.melbetix.kidsguard.data.QuizLog
import com.melbetix.kidsguard.data.SemesterLoader
import com.melbetix.kidsguard.data.TimeGuard
import com.melbetix.kidsguard.data.TimerEngine
import com.melbetix.kidsguard.idle
import com.melbetix.kidsguard.texts
import com.melbetix.kidsguard.tree
import com.melbetix.kidsguard.waitFor
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * setup() takes the activity through create, start and resume and makes it visible, so any
     * dialog it shows in those callbacks already exists when this returns.
     */
    private fun start(intent: Intent = Intent(app, MainActivity::class.java)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    /**
     * The tests treat texts() as one string, searched with contains and split with lines, so a
     * check passes if the phrase appears anywhere on the screen.
     */
    private fun MainActivity.screen() = window.decorView.texts()
    /**
     * Every dialog helper reads the most recently shown dialog, so each must be called after the
     * intended dialog opens and before the next one does.
     */
    private fun dialog() = ShadowDialog.getLatestDialog()
    private fun dialogRoot() = dialog().window!!.decorView
    /**
     * The EditTexts come in view-tree order, which is what the fixed indexes used below rely on.
     */
    private fun dialogEdits() = dialogRoot().tree().filterIsInstance<EditText>()

    /** Opens with the parent password typed into the sheet. */
    private fun enter(pwd: String = "2468", intent: Intent = Intent(app, MainActivity::class.java)): MainActivity {
        LocalStore.setParentPwd(app, "2468")
        val act = start(intent)
        // The first EditText of the sheet shown at start is taken as the password field.
        dialogEdits().first().setText(pwd)
        dialogRoot().byText("进入").performClick()
        return act
    }

    /**
     * The cast works because the app's AlertDialog extends android.app.AlertDialog. idle() then
     * runs the work the click posted before the test reads any state.
     */
    private fun ok() { (dialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle() }

    /**
     * Clicks the parent of the view carrying the title, so the click lands on the row that holds
     * the label.
     */
    private fun MainActivity.tapRow(title: String) = (window.decorView.byText(title).parent as android.view.View).performClick()

    private val game = "com.ss.android.ugc.aweme"
    /**
     * A raw view of the timer's prefs file, so tests can preset accumulated_ms and read since_ts.
     * A since_ts above 0 is read as "the open package is being timed".
     */
    private val timer = app.getSharedPreferences("kidsguard_timer", 0)
    private fun checks() = dialogRoot().tree().filterIsInstance<CheckBox>()

    @Test fun restAndCountModeSetOnTheScreenShapeTheQuizAndTheRestAfterIt() {
        val act = enter()
        // 200 is above the allowed 0 to 120, so the save is refused with a toast and rest stays at
        // 0.
        act.tapRow("休息"); dialogEdits()[0].setText("200"); ok()
        assertEquals("请输入 0 到 120 之间的数字", ShadowToast.getTextOfLatestToast())
        assertEquals(0, LocalStore.getRestMinutes(app))
        act.tapRow("休息"); dialogEdits()[0].setText("1"); ok()
        // The first check box switches the quiz to count mode. With it on, the screen asks for 1
        // right answer.
        act.tapRow("答题解锁"); checks()[0].performClick(); ok()
        assertTrue(act.screen().contains("按题数 · 现在要答对 1 道"))
        // Ten used minutes are written straight into the timer prefs, so opening the guarded app
        // brings up the quiz overlay instead of a timed session.
        timer.edit().putLong("accumulated_ms", 10 * 60_000L).apply()
        val svc = connect(); svc.open(game); idle(1_000)
        val quiz = svc.overlay.root!!
        // The single right answer that count mode of 1 needs. After it, the 1-minute rest set
        // above should replace the quiz.
        quiz.option(quiz.shownQuestion(), true).performClick()
        idle(1_000)
        assertTrue(svc.overlay.root!!.texts().contains("休息一下"))
    }

    @Test fun aCurfewSetOnTheScreenCoversAGuardedAppUntilAPass() {
        val act = enter()
        val h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        act.tapRow("宵禁"); checks()[0].performClick()
        // The curfew runs from the current hour to the next one, so now falls inside it. % 24
        // wraps hour 23 to 0, which makes the range cross midnight.
        dialogEdits()[0].setText("$h"); dialogEdits()[1].setText("${(h + 1) % 24}"); ok()
        val svc = connect(); svc.open(game)
        assertTrue(svc.overlay.root!!.texts().contains("到睡觉时间了"))
        // The third field grants a 30-minute pass. After it, another guarded package is timed
        // rather than covered.
        act.tapRow("宵禁"); dialogEdits()[2].setText("30"); ok()
        assertTrue(act.screen().contains("临时放行还剩 30 分钟"))
        svc.open("tv.danmaku.bili")
        assertTrue(timer.getLong("since_ts", 0L) > 0L)
    }

    @Test fun openLimitsSetOnTheScreenHoldAndStopGuardedAppsAndShowInToday() {
        val act = enter()
        // The second field, set to 1, caps the day's guarded opens. The open that was given up
        // below still counts, so the second open is refused by toast.
        act.tapRow("打开限制"); dialogEdits()[0].setText("5"); dialogEdits()[1].setText("1"); ok()
        val svc = connect(); svc.open(game)
        svc.overlay.root!!.byText("不玩了，回桌面").performClick()
        svc.open("tv.danmaku.bili")
        assertEquals("今天打开的次数用完了，明天再来", ShadowToast.getTextOfLatestToast())
        act.tapRow("今天")
        // The today dialog counts both opens and the one where the child gave up.
        assertTrue(dialogRoot().texts().contains("今天打开 2 次，忍住没玩 1 次"))
    }

    @Test fun weekendLimitsSetOnTheScreenApplyOnAHoliday() {
        // Today is written into the holiday list, so the weekend and holiday limits apply when the
        // test runs.
        LocalStore.setHolidayCal(app, "{\"holidays\":[\"${LocalStore.todayKey()}\"]}", 1)
        val act = enter()
        act.tapRow("周末和节假日"); checks()[0].performClick()
        dialogEdits()[0].setText("30"); dialogEdits()[1].setText("200"); ok()
        // Because today is a holiday, the engine's limit comes from the first field, 30 minutes.
        // The second field is read back through getDailyLimitMinutes.
        assertEquals(30 * 60_000L, TimerEngine(app).limitMs())
        assertEquals(200, LocalStore.getDailyLimitMinutes(app))
    }

    @Test fun theScopeSetOnTheScreenDecidesWhatIsTimed() {
        val act = enter()
        act.tapRow("管控范围")
        // The second scope option, with game typed in, leaves game untimed while another package
        // still starts the clock.
        dialogRoot().tree().filterIsInstance<RadioButton>()[1].performClick()
        dialogEdits()[0].setText(game)
        ok()
        val svc = connect()
        svc.open(game)
        assertEquals(0L, timer.getLong("since_ts", 0L))
        svc.open("com.android.calculator2")
        assertTrue(timer.getLong("since_ts", 0L) > 0L)
        // The first check box stops timing altogether: no package is active, and opening another
        // one leaves since_ts at 0.
        act.tapRow("管控范围"); checks()[0].performClick(); ok()
        assertNull(svc.engine.activePackage())
        svc.open("tv.danmaku.bili")
        assertEquals(0L, timer.getLong("since_ts", 0L))
    }

    @Test fun protectionSwitchesRecordsAndForgivingTheClock() {
        val act = enter()
        act.tapRow("保护状态"); checks()[0].performClick(); checks()[1].performClick(); ok()
        val svc = connect()
        // The package, activity class and screen text together identify the accessibility settings
        // page naming this app. With these switches, that page starts GuardCheckActivity with
        // R_ACCESSIBILITY.
        svc.open("com.android.settings", "com.android.settings.accessibility.AccessibilitySettings", "KidsGuard")
        assertEquals(GuardCheckActivity.R_ACCESSIBILITY, shadowOf(app).nextStartedActivity.getStringExtra(GuardCheckActivity.EXTRA_REASON))
        // With the same switches, the uninstall prompt for this app starts no activity.
        svc.open("com.google.android.packageinstaller", "com.android.packageinstaller.UninstallerActivity", "要卸载 KidsGuard 吗？")
        assertNull(shadowOf(app).nextStartedActivity)

        // An unbind is counted as one shutdown of the timing service, which the status dialog
        // reports.
        svc.onUnbind(Intent())
        // the phone showed a time 10 minutes later than its clock does now
        app.getSharedPreferences("kidsguard_time", 0).edit().putLong("max_wall_seen", System.currentTimeMillis() + 600_000L).apply()
        act.tapRow("保护状态")
        assertTrue(dialogRoot().texts().contains("计时服务被关 1 次"))
        dialogRoot().byText("清空被关记录").performClick()
        assertEquals(0, LocalStore.accDownCount(app))
        // The stored wall time ahead of the clock marks the time as tampered. This button must
        // clear that flag.
        dialogRoot().byText("时间没问题，恢复计时").performClick()
        assertFalse(TimeGuard.tampered(app))
    }

    @Test fun subjectVersionAndUnitChosenWithTheGradeLeadTheLabelAndTheQuiz() {
        QuestionStore.setGrade(app, 3)
        SemesterLoader.load(app, true)
        val act = enter()
        act.tapRow("年级与进度")
        dialogRoot().byText("数学").performClick()
        // The destructuring takes the first two Spinners: first the version, then the unit.
        val (version, unit) = dialogRoot().tree().filterIsInstance<Spinner>()
        // Picks the version whose label starts with the name and a full-width bracket. The store
        // keeps only the name before the bracket, as the assertion below shows.
        version.setSelection((0 until version.count).first { version.getItemAtPosition(it).toString().startsWith("北师大版（") })
        unit.setSelection(1)
        val chosen = unit.getItemAtPosition(1).toString()
        ok()
        // The bank reloads after ok(), so the label is polled until it names grade, subject and
        // the chosen unit.
        waitFor("the reloaded bank") { act.screen().contains("3年级数学 · $chosen") }
        assertEquals("北师大版", QuestionStore.getBookVersion(app, "数学"))
        // Three draws in a row must all come from the chosen unit.
        repeat(3) { assertEquals(chosen, QuestionStore.next(app)!!.unit) }
    }

    private fun toastSays(text: String) = waitFor(text) { ShadowToast.getTextOfLatestToast() == text }

    @Test fun paymentByQrStaysUnpaidAndRestoreIsRefused() {
        StandIn.start()
        val act = enter()
        act.tapRow("会员")
        dialogRoot().byText("扫码开通").performClick()
        // The order line appears only after the order exists. The QR image is then expected to be
        // a BitmapDrawable.
        waitFor("the QR code") { dialogRoot().texts().contains("订单号：KG") }
        assertTrue(dialogRoot().tree().filterIsInstance<ImageView>().any { it.drawable is BitmapDrawable })
        // The order id is the rest of the order line after its prefix. It is reused to try a
        // restore that must find no payment.
        val oid = dialogRoot().texts().lines().first { it.startsWith("订单号：") }.removePrefix("订单号：")
        dialogRoot().byText("我已付款").performClick()
        toastSays("还没有收到付款，付完再点")
        act.tapRow("会员")
        dialogRoot().byText("找回会员").performClick()
        dialogEdits()[0].setText(oid); ok()
        toastSays("没有找到这笔订单的付款记录")
        assertTrue(act.screen().contains("免费版"))
    }

    @Test fun accountAndPhoneLoginShowOnTheRow() {
        StandIn.start()
        val act = enter()
        act.tapRow("账号与数据"); dialogRoot().byText("账号登录（没有就新建）").performClick()
        dialogEdits()[0].setText("xiaoming"); dialogEdits()[1].setText("secret"); ok()
        toastSays("账号已创建并绑定")
        act.tapRow("账号与数据"); dialogRoot().byText("手机号登录").performClick()
        // Seven digits are refused as a phone number. The 11-digit number below is accepted.
        dialogEdits()[0].setText("1380013")
        dialogRoot().byText("发验证码").performClick()
        toastSays("手机号格式不对")
        dialogEdits()[0].setText("13900139000")
        dialogRoot().byText("发验证码").performClick()
        // The code field fills itself with 6 characters once the code is sent. Only then is ok()
        // pressed.
        waitFor("the code") { dialogEdits()[1].text.length == 6 }
        ok()
        toastSays("登录成功：13900139000")
        assertTrue(act.screen().contains("账号：xiaoming · 手机：13900139000"))
    }

    @Test fun aMigrationCodeMovesGradeAndLimitToANewPhone() {
        StandIn.start()
        QuestionStore.setGrade(app, 3); LocalStore.setDailyLimitMinutes(app, 90)
        val act = enter()
        act.tapRow("账号与数据"); dialogRoot().byText("换手机：生成迁移码").performClick()
        waitFor("the code") { dialogRoot().texts().contains("在新手机上输入：") }
        // The migration code is the 8 characters that follow the prompt in the dialog text.
        val code = dialogRoot().texts().substringAfter("在新手机上输入：").take(8)
        // Grade and limit are changed after the code is made, so the import must bring back grade
        // 3 and 90 minutes, shown as 1 hour 30 minutes.
        QuestionStore.setGrade(app, 1); LocalStore.setDailyLimitMinutes(app, 30)
        act.tapRow("账号与数据"); dialogRoot().byText("换手机：输入迁移码").performClick()
        dialogEdits()[0].setText(code); ok()
        toastSays("迁移完成")
        assertTrue(act.screen().contains("3年级"))
        assertTrue(act.screen().contains("最多 1 小时 30 分钟"))
    }

    @Test fun boardFeedbackAndDeletingTheServerData() {
        StandIn.start()
        val act = enter()
        // Waits until the device has a reference, which the board and feedback steps need.
        waitFor("the device claim") { MemberStore.myRef(app).isNotEmpty() }
        act.tapRow("账号与数据"); dialogRoot().byText("家长看板").performClick()
        dialogEdits()[0].setText("1234"); ok()
        toastSays("看板已上锁")
        // Confirming with the box empty is refused. The next attempt sends real text.
        act.tapRow("账号与数据"); dialogRoot().byText("意见反馈").performClick(); ok()
        toastSays("内容不能为空")
        act.tapRow("账号与数据"); dialogRoot().byText("意见反馈").performClick()
        dialogEdits()[0].setText("希望多一些英语题"); ok()
        toastSays("已提交，谢谢")
        act.tapRow("账号与数据"); dialogRoot().byText("意见反馈").performClick()
        waitFor("my feedback") { dialogRoot().texts().contains("希望多一些英语题\n回复：未回复") }
        act.tapRow("账号与数据"); dialogRoot().byText("删除云端数据").performClick(); ok()
        toastSays("已删除")
        // After deletion, the feedback list for this device must come back empty.
        assertEquals("[]", StandIn.get("/feedback/my?device=${MemberStore.deviceId(app)}"))
    }

    @Test fun firstRunSetsPasswordQuestionAndGrade() {
        // No password is stored, so the first-run form shows instead of the password sheet.
        val act = start()
        assertFalse(BootGuard.isConfigured(app))
        val edits = act.window.decorView.tree().filterIsInstance<EditText>()
        // Fields 0 and 1 take the password twice and field 3 the security answer. Field 2 is left
        // untouched, so the first security question is kept.
        edits[0].setText("2468"); edits[1].setText("2468"); edits[3].setText("王老师")
        // The third radio button gives grade 3, as asserted below.
        act.window.decorView.tree().filterIsInstance<RadioButton>()[2].performClick()
        act.window.decorView.byText("完成设置").performClick()
        assertTrue(BootGuard.isConfigured(app))
        assertEquals(3, QuestionStore.getGrade(app))
        assertEquals(LocalStore.SEC_QUESTIONS[0], LocalStore.getSecQuestion(app))
        assertTrue(LocalStore.checkSecAnswer(app, "王老师"))
        assertTrue(act.screen().contains("保护状态"))
        // Finishing setup must schedule an alarm.
        assertNotNull(shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm)
    }

    @Test fun expiryIsNoticedOnceADayAndFromExpireOpensTheRenewPage() {
        val c = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 2) }
        // paid membership, set by the test alone
        app.getSharedPreferences("kidsguard_member", 0).edit()
            .putInt("expire_ymd", c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH)).apply()
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        enter(intent = Intent(app, MainActivity::class.java).putExtra("from_expire", true))
        // from_expire makes the activity open the pay page for this device on the server base.
        assertTrue(shadowOf(app).nextStartedActivity.data.toString().startsWith(MemberStore.SERVER_BASE + "/pay?device="))
        waitFor("the expiry notice") { nm.allNotifications.isNotEmpty() }
        assertEquals("会员还剩 2 天", nm.allNotifications[0].extras.getString("android.title"))
        app.getSystemService(NotificationManager::class.java)!!.cancelAll()
        // A second start on the same day must post no new notice. The sleep and idle give any
        // background check time to finish before the check.
        start(); Thread.sleep(300); idle()
        assertTrue(nm.allNotifications.isEmpty())
    }

    @Test fun onlyTheRightPasswordOpensTheScreen() {
        val act = enter("1111")
        assertFalse(act.screen().contains("保护状态"))
        dialogEdits().first().setText("2468")
        dialogRoot().byText("进入").performClick()
        assertTrue(act.screen().contains("保护状态"))
        // wrong security answers lock the reset like wrong passwords
        LocalStore.setSecQA(app, LocalStore.SEC_QUESTIONS[0], "王老师")
        start(); dialogRoot().byText("忘记密码").performClick()
        // The first two EditTexts of the reset dialog are the answer and the new password.
        val (answer, newPwd) = dialogEdits()
        newPwd.setText("1357")
        // Three wrong answers lock the reset, so the right answer after them is refused and the
        // old password is kept.
        repeat(3) { answer.setText("李老师"); dialogRoot().byText("重设密码").performClick() }
        answer.setText("王老师"); dialogRoot().byText("重设密码").performClick()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("输错次数太多"))
        assertEquals("2468", LocalStore.getParentPwd(app))
    }

    @Test fun dailyLimitAndPausePreviewsReadAsTheirWatchersSay() {
        val act = enter()
        act.tapRow("每天总时长")
        dialogEdits().first().setText("90")
        assertTrue(dialogRoot().texts().contains("即每天最多 1 小时 30 分钟"))
        dialogEdits().first().setText("3")
        // 3 is below the allowed 5 to 1440, so ok() leaves the weekday limit at 60 rather than
        // storing 3.
        assertTrue(dialogRoot().texts().contains("请输入 5 到 1440 之间的数字"))
        ok()
        assertEquals(60, LocalStore.getWeekdayDailyLimitMinutes(app))

        act.tapRow("暂停管控")
        dialogEdits().first().setText("2")
        val fmt = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
        // The preview shows now plus 2 hours in MM-dd HH:mm.
        assertTrue(dialogRoot().texts().contains("暂停到：" + fmt.format(Date(System.currentTimeMillis() + 2 * 3600_000L))))
        ok()
        assertTrue(LocalStore.isPaused(app))
    }

    @Test fun holidayEditorRemovesADateAndEditsATermRange() {
        LocalStore.setHolidayCal(app, """{"ver":3,"holidays":["2027-01-01","2027-05-01"],"workdays":[],"terms":[["01-20","02-25"]]}""", 3)
        val act = enter()
        act.tapRow("周末和节假日")
        dialogRoot().byText("编辑节假日日历").performClick()
        // The first delete button belongs to the first holiday. Removing it keeps the stored
        // version at 3.
        dialogRoot().tree().filterIsInstance<Button>().first { it.text == "删除" }.performClick()
        var cal = JSONObject(LocalStore.getHolidayCal(app))
        assertEquals("[\"2027-05-01\"]", cal.getJSONArray("holidays").toString())
        assertEquals(3, LocalStore.holidayCalVer(app))

        dialogRoot().byText("修改").performClick()
        // The editor shows term dates without the dash. Saving 0125 stores it back as 01-25.
        assertEquals(listOf("0120", "0225"), dialogEdits().map { it.text.toString() })
        dialogEdits()[0].setText("0125")
        ok()
        cal = JSONObject(LocalStore.getHolidayCal(app))
        assertEquals("[[\"01-25\",\"02-25\"]]", cal.getJSONArray("terms").toString())
        // The last delete button belongs to the term row. Pressing it empties the terms list.
        dialogRoot().tree().filterIsInstance<Button>().last { it.text == "删除" }.performClick()
        assertEquals("[]", JSONObject(LocalStore.getHolidayCal(app)).getJSONArray("terms").toString())
    }

    @Test fun wrongBookListsTheMostMissedFirst() {
        QuizLog.markResult(app, "m1-01", false)
        // c1-03 is missed three times and m1-01 once. The list must sort by misses, most first,
        // and show each question's text.
        repeat(3) { QuizLog.markResult(app, "c1-03", false) }
        val act = enter()
        act.tapRow("错题本")
        val lines = dialogRoot().texts().lines().filter { it.startsWith("错 ") }
        assertEquals(listOf("错 3 次：“白”的反义词是？", "错 1 次：3 + 5 = ?"), lines)
    }

    @Test fun anInvalidCardIsRefusedWithItsMessage() {
        val act = enter()
        act.tapRow("会员")
        // A well-formed card that is refused must leave the membership on the free plan.
        dialogEdits().first().setText("KF68-1234")
        ok()
        waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == "卡密无效，请核对后重输" }
        assertTrue(act.screen().contains("免费版"))
    }

    @Test fun openingFromTheBootCheckNamesWhatIsOff() {
        enter("0000", Intent(app, MainActivity::class.java).putExtra("from_boot_guard", true).putExtra("boot_reason", "boot"))
        // With boot_reason boot, the dialog names both the uninstall guard and the timing service
        // as off.
        assertTrue(dialogRoot().texts().contains("手机刚重启，卸载保护和计时服务（无障碍）被关掉了"))
    }

    @Test fun bootBroadcastReopensTheAppWhenProtectionIsOff() {
        LocalStore.setParentPwd(app, "2468"); QuestionStore.setGrade(app, 2)
        // The unlock broadcast, with a password and grade stored, is expected to record the boot
        // time and reopen the app with the boot-check extras.
        app.sendBroadcast(Intent(Intent.ACTION_USER_UNLOCKED).setPackage(app.packageName))
        waitFor("the boot check") { shadowOf(app).peekNextStartedActivity() != null }
        assertTrue(BootGuard.lastBootAt(app) > 0)
        val started = shadowOf(app).nextStartedActivity
        assertTrue(started.getBooleanExtra("from_boot_guard", false))
        assertEquals("user_unlocked", started.getStringExtra("boot_reason"))
    }
}

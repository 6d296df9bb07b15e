/*
 * Shows a parent-password sheet before a guarded action. On a correct password it records a timed
 * window in LocalStore, removes this app's device admin if it is active, and closes so the user
 * can repeat the action. The reason extra only picks the title and description text, and every
 * reason leads to the same grant. Without a stored parent password, or if the sheet cannot be
 * built, the activity finishes at once and shows nothing.
 */
package com.melbetix.kidsguard.ui

import android.app.Dialog
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.melbetix.kidsguard.admin.UninstallGuardReceiver
import com.melbetix.kidsguard.data.LocalStore

/**
 * 保护检查台：只问家长密码，正确则放行 WINDOW_MINUTES 分钟并停用设备管理员，
 * 之后再做原来的操作（卸载/停用管理员/强行停止/关闭无障碍）。
 */
class GuardCheckActivity : AppCompatActivity() {
    /**
     * Sheet dialog, kept so the buttons can dismiss it; it stays null until show returns.
     */
    private var dlg: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!LocalStore.hasParentPwd(this)) { finish(); return }
        try { buildPanel() } catch (e: Exception) { finish() }
    }

    private fun buildPanel() {
        // A missing or unknown reason falls back to the uninstall text.
        val reason = intent.getStringExtra(EXTRA_REASON) ?: R_UNINSTALL
        val (title, desc) = when (reason) {
            R_ACCESSIBILITY -> "关闭无障碍服务" to "无障碍是管控的核心，关掉之后计时、弹题、卸载保护会全部失效。\n\n输入家长密码后，${WINDOW_MINUTES} 分钟内可以关闭，到期记得重新打开。"
            R_ADMIN -> "停用卸载保护" to "停用后任何人都能直接卸载本应用。\n\n输入家长密码后，${WINDOW_MINUTES} 分钟内可以停用，到期自动恢复。"
            R_FORCESTOP -> "强行停止应用" to "强行停止后管控会完全停止，要重新打开本应用才会恢复。\n\n输入家长密码后，${WINDOW_MINUTES} 分钟内允许停止。"
            else -> "允许卸载本应用" to "输入家长密码后，${WINDOW_MINUTES} 分钟内可以正常卸载，到期自动恢复保护。只建议换机或不再管控时使用。"
        }
        val sheet = parentSheet(this, "家长验证", title, desc)
        val input = sheet.input("请输入家长密码")
        sheet.primary("确认，允许这一次") {
            if (LocalStore.checkParentPwd(this, input.text.toString())) {
                LocalStore.setUninstallWindow(this, WINDOW_MINUTES)
                disableAdmin()
                dlg?.dismiss()
                Toast.makeText(this, "已允许 $WINDOW_MINUTES 分钟，请再点一次刚才的操作", Toast.LENGTH_LONG).show()
                finish()
            } else {
                // A value above zero means attempts are locked, so the toast shows the wait
                // instead of a plain mismatch.
                val left = LocalStore.pwdLockLeftSec(this)
                Toast.makeText(this, if (left > 0) "输错次数太多，$left 秒后再试" else "密码不对，保护继续保持", Toast.LENGTH_SHORT).show()
            }
        }
        sheet.link("取消，不放开保护") { dlg?.dismiss(); finish() }
        dlg = sheet.show()
        // Any other dismissal, such as back or a tap outside, also ends the activity unless it is
        // already finishing.
        dlg?.setOnDismissListener { if (!isFinishing) finish() }
    }

    private fun disableAdmin() {
        try {
            val dpm = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            val who = ComponentName(this, UninstallGuardReceiver::class.java)
            if (dpm.isAdminActive(who)) dpm.removeActiveAdmin(who)
        } catch (e: Exception) {}
    }

    companion object {
        const val EXTRA_REASON = "guard_reason"
        const val R_UNINSTALL = "uninstall"
        const val R_ADMIN = "admin"
        const val R_FORCESTOP = "forcestop"
        const val R_ACCESSIBILITY = "accessibility"
        private const val WINDOW_MINUTES = 10
    }
}

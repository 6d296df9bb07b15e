/*
 * Device-admin receiver that guards removal. A disable request outside the parent-approved window
 * reopens the app and returns a warning for the system dialog; once admin is actually disabled,
 * the parent is notified.
 */
package com.melbetix.kidsguard.admin

import android.app.admin.DeviceAdminReceiver
import android.content.Context
import android.content.Intent
import com.melbetix.kidsguard.data.LocalStore

/** 卸载保护（设备管理员）：没经家长验证就要停用时拉回应用并警告；被停用时通知家长。 */
class UninstallGuardReceiver : DeviceAdminReceiver() {
    override fun onDisableRequested(context: Context, intent: Intent): CharSequence {
        // 家长验证放行窗口内不拦
        if (LocalStore.uninstallWindowLeftSec(context) > 0) return "停用后任何人都能直接卸载本应用。"
        GuardNotifier.reopenApp(context)
        return "停用卸载保护需要家长密码，请先在应用里验证。"
    }

    override fun onDisabled(context: Context, intent: Intent) {
        GuardNotifier.notifyDisabled(context)
    }
}

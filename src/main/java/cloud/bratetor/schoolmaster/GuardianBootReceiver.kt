package cloud.bratetor.schoolmaster

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Re-arms the agent on reboot / app update, so an enrolled device keeps being
 * policed without the app being opened again.
 */
class GuardianBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val action = intent?.action ?: return
        // QUICKBOOT_POWERON has no Intent constant, so it is matched by its literal string.
        val relevant = action == Intent.ACTION_BOOT_COMPLETED ||
            action == Intent.ACTION_MY_PACKAGE_REPLACED ||
            action == "android.intent.action.QUICKBOOT_POWERON"
        if (!relevant) return
        // Without stored enrollment nothing is started.
        if (!GuardianPrefs.isEnrolled(context)) return
        // Any start failure is logged and swallowed, so the receiver always returns normally.
        try {
            GuardianAgentService.start(context)
            if (GuardianPrefs.contentEnabled(context)) {
                GuardianVpnService.start(context)        // restore the DNS filter
            }
        } catch (e: Exception) {                         // never crash boot
            Log.w("GuardianAgent", "boot start failed: ${e.message}")
        }
    }
}

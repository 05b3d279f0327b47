package cloud.bratetor.schoolmaster

import android.util.Log

import com.google.firebase.messaging.RemoteMessage

import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingService

/**
 * FCM intercept point. Policy pushes and disable commands are handled here;
 * every message is then handed on to the Flutter Firebase messaging plugin.
 */
class GuardianFirebaseMessagingService : FlutterFirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        try {
            val data = remoteMessage.data
            // Messages with no type or an unknown type fall straight through to the plugin.
            when (data["type"]) {
                "firewall_policy" -> if (GuardianPrefs.isEnrolled(this)) GuardianAgentService.start(this)
                "firewall_command" -> if (data["action"] == "disable") {
                    // Disable runs in this order: stop both services, drop enforcement, then clear
                    // the stored enrollment.
                    GuardianAgentService.stop(this)
                    GuardianVpnService.stop(this)
                    GuardianPolicyApplier.clearEnforcement(this)
                    GuardianPrefs.clear(this)
                }
            }
        } catch (e: Exception) {
            // Failures are logged here so the plugin hand-off below still runs for every message.
            Log.w("GuardianAgent", "fcm intercept failed: ${e.message}")
        }
        // Always hand off to the Flutter Firebase messaging plugin.
        super.onMessageReceived(remoteMessage)
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // On enrolled devices, a token refresh restarts the agent.
        if (GuardianPrefs.isEnrolled(this)) GuardianAgentService.start(this)
    }
}

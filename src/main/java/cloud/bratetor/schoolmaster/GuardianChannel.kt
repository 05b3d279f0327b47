/*
 * Registers one MethodChannel handler that dispatches Flutter calls by method name to
 * GuardianPrefs, GuardianAgentService, GuardianVpnService and GuardianPolicyApplier, and answers
 * every call through result. Enrollment writes credentials to GuardianPrefs before starting the
 * agent, and unenrollment stops the agent and VPN before clearing those credentials. The "status"
 * call reads all of this shared state into one map, together with locally computed checks for
 * accessibility, usage access and ANDROID_ID. Settings screens are opened through startSafe, so a
 * screen that fails to launch still reports true.
 */
package cloud.bratetor.schoolmaster

import android.app.Activity
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.Process
import android.provider.Settings

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 * Exposes parental enforcement start/stop, status, and pairing to Flutter over
 * a MethodChannel:
 *   - status()                         aggregate, non-secret enrollment snapshot
 *   - enroll(token, baseUrl, ...)      pair this device with a claim token (+ start agent)
 *   - unenroll                         stop agent and VPN, clear creds
 *   - forceSync / applyNow             trigger an agent policy fetch now
 *   - deviceId                         ANDROID_ID of this device
 *   - startVpn                         ensure VpnService consent + always-on VPN
 *   - openNotificationSettings         deep-link to this app's notification settings
 */
object GuardianChannel {

    private const val NAME = "cloud.bratetor.schoolmaster/guardian"

    /** Request code used when prompting for VpnService consent. */
    const val VPN_REQUEST_CODE = 7001

    /**
     * Each branch uses the captured activity as its Context, so setup must be called with the
     * engine whose Dart side talks on NAME.
     */
    fun setup(activity: Activity, engine: FlutterEngine) {
        MethodChannel(engine.dartExecutor.binaryMessenger, NAME)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "startVpn" -> {
                        // prepare returns an Intent while the user has not yet granted VPN consent
                        // and null once it is granted, which selects between prompting and
                        // starting the service.
                        val consent = VpnService.prepare(activity)
                        if (consent != null) {
                            // Trigger the system VPN consent dialog.
                            try {
                                activity.startActivityForResult(consent, VPN_REQUEST_CODE)
                            } catch (_: Exception) {
                                // Cannot prompt; treat as not granted.
                            }
                            // Answers false even when the dialog opened, because the user's choice
                            // arrives later as an activity result with VPN_REQUEST_CODE rather
                            // than through this call.
                            result.success(false)
                        } else {
                            GuardianVpnService.start(activity)
                            // Always-on is requested only on the already-consented path, after the
                            // service start has been issued.
                            GuardianPolicyApplier.setAlwaysOnVpn(activity, true)
                            result.success(true)
                        }
                    }
                    "stopVpn" -> { GuardianVpnService.stop(activity); result.success(true) }
                    "vpnActive" -> result.success(GuardianVpnService.isRunning())
                    "openUsageAccessSettings" -> { startSafe(activity, Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)); result.success(true) }
                    "openNotificationSettings" -> {
                        // The package extra points the settings screen at this app's own
                        // notification page rather than the global list.
                        val i = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, activity.packageName)
                        startSafe(activity, i); result.success(true)
                    }
                    "deviceId" -> result.success(androidId(activity))
                    "applyNow", "forceSync" -> {
                        // Kick the agent for an immediate policy fetch+apply.
                        if (GuardianPrefs.isEnrolled(activity)) GuardianAgentService.start(activity)
                        // Answers true even when the device is not enrolled and no agent start was
                        // attempted.
                        result.success(true)
                    }
                    "testConnection" -> result.success(GuardianAgentService.testConnection(activity))
                    "openAccessibilitySettings" -> { startSafe(activity, Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)); result.success(true) }
                    "enroll" -> {
                        // token (claim token) and baseUrl are required; the rest
                        // is optional identity.
                        val token = call.argument<String>("token").orEmpty()
                        val baseUrl = call.argument<String>("baseUrl").orEmpty()
                        val schoolCode = call.argument<String>("schoolCode").orEmpty()
                        // An omitted deviceId falls back to ANDROID_ID, while name and
                        // studentUserId stay null when absent.
                        val deviceId = call.argument<String>("deviceId") ?: androidId(activity)
                        val name = call.argument<String>("name")
                        val studentUserId = call.argument<Int>("studentUserId")
                        // Because orEmpty maps a missing argument to "", this one check rejects
                        // both absent and empty values, and nothing is saved or started.
                        if (token.isEmpty() || baseUrl.isEmpty()) {
                            result.success(false)
                        } else {
                            // Prefs are written before the agent starts so that it reads the new
                            // token and baseUrl.
                            GuardianPrefs.save(activity, token, baseUrl, schoolCode, deviceId, name, studentUserId)
                            GuardianAgentService.start(activity)
                            result.success(true)
                        }
                    }
                    "unenroll" -> {
                        // The agent and VPN are stopped first, and only then are the stored
                        // credentials cleared.
                        GuardianAgentService.stop(activity)
                        GuardianVpnService.stop(activity)
                        GuardianPrefs.clear(activity)
                        result.success(true)
                    }
                    "status" -> {
                        val enrolled = GuardianPrefs.isEnrolled(activity)
                        // enforcementActive is true when either path is available: for example,
                        // owner false and a11y true gives true.
                        val owner = GuardianPolicyApplier.isDeviceOwner(activity)
                        val a11y = accessibilityEnabled(activity)
                        result.success(
                            mapOf(
                                "enrolled" to enrolled,
                                "deviceOwner" to owner,
                                "enforcementActive" to (owner || a11y),
                                "lastSyncOk" to GuardianPrefs.lastSyncOk(activity),
                                "lastSyncAt" to GuardianPrefs.lastSyncAt(activity),
                                "lastError" to GuardianPrefs.lastError(activity),
                                "appliedRules" to GuardianPrefs.appliedRules(activity),
                                "policyVersion" to GuardianPrefs.policyVersion(activity),
                                "deviceId" to androidId(activity),
                                "accessibility" to a11y,
                                "usageAccess" to usageAccess(activity),
                                "vpnActive" to GuardianVpnService.isRunning(),
                                "contentEnabled" to GuardianPrefs.contentEnabled(activity),
                                "safeSearch" to GuardianPrefs.safeSearch(activity),
                                "serverVersion" to GuardianPrefs.serverVersion(activity),
                            )
                        )
                    }
                    "isDeviceOwner" -> result.success(GuardianPolicyApplier.isDeviceOwner(activity))
                    else -> result.notImplemented()
                }
            }
    }

    /**
     * Swallows launch failures, such as no activity handling the intent, so callers still answer
     * true.
     */
    private fun startSafe(activity: Activity, intent: Intent) {
        try { activity.startActivity(intent) } catch (_: Exception) {}
    }

    /**
     * A null ANDROID_ID becomes "" rather than null on the channel.
     */
    private fun androidId(activity: Activity): String =
        Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    /** Whether this app's Accessibility service is currently enabled in Settings. */
    private fun accessibilityEnabled(activity: Activity): Boolean = try {
        val enabled = Settings.Secure.getString(
            activity.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        ) ?: ""
        // A substring test on the setting's colon-separated component list, so any enabled entry
        // containing this package name counts as enabled.
        enabled.contains(activity.packageName)
    } catch (_: Exception) { false }

    /** Whether usage-stats access is granted. */
    private fun usageAccess(activity: Activity): Boolean = try {
        val ops = activity.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        // API level Q and newer use unsafeCheckOpNoThrow, while older releases fall back to the
        // deprecated checkOpNoThrow with the same arguments.
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ops.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), activity.packageName)
        } else {
            @Suppress("DEPRECATION")
            ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), activity.packageName)
        }
        // Only MODE_ALLOWED counts as granted, so MODE_DEFAULT, MODE_IGNORED and MODE_ERRORED all
        // give false.
        mode == AppOpsManager.MODE_ALLOWED
    } catch (_: Exception) { false }
}

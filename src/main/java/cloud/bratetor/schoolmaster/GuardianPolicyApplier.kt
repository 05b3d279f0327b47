package cloud.bratetor.schoolmaster

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.provider.Settings
import android.util.Log

/**
 * Enforces the server policy. App blocking is done by marking packages "hidden"
 * via DevicePolicyManager.setApplicationHidden() — which needs Device Owner.
 * Hidden apps disappear from the launcher and cannot be opened.
 */
object GuardianPolicyApplier {

    private const val TAG = "GuardianPolicy"

    /** Packages that must never be hidden — would brick core functionality. */
    private val SAFE_PACKAGES = setOf(
        "com.android.dialer", "com.android.phone", "com.google.android.dialer",
        "com.android.systemui", "com.android.settings",
        "com.samsung.android.dialer", "com.samsung.android.app.telephonyui",
        "com.android.launcher", "com.android.launcher3", "com.google.android.apps.nexuslauncher",
        "com.sec.android.app.launcher", "com.samsung.android.app.launcher",
        "com.miui.home", "com.huawei.android.launcher", "com.oneplus.launcher",
        "com.coloros.launcher", "com.oppo.launcher", "com.transsion.XOSLauncher",
    )

    fun isDeviceOwner(context: Context): Boolean {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        return dpm.isDeviceOwnerApp(context.packageName)
    }

    fun isAccessibilityEnabled(context: Context): Boolean {
        return try {
            val enabled = Settings.Secure.getString(
                context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ) ?: ""
            // Matches if the package name appears anywhere in the enabled-services string. A read
            // failure counts as disabled.
            enabled.contains(context.packageName)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Apply the policy's app firewall. [usageMinutes] maps package names to the
     * minutes used today, checked against limited rules. Returns the set of
     * packages to block.
     */
    fun apply(context: Context, policy: GuardianPolicy, usageMinutes: Map<String, Int>): Set<String> {
        val admin = ComponentName(context, GuardianDeviceAdminReceiver::class.java)
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val owner = dpm.isDeviceOwnerApp(context.packageName)
        val toBlock = mutableSetOf<String>()

        // When the policy is disabled, toBlock stays empty, so the un-hide pass below restores
        // every package that was previously blocked.
        if (policy.enabled) {
            // Whitelist mode ignores time limits. Every launchable app not marked "allowed" is
            // blocked, except this app and SAFE_PACKAGES. If the installed-app query fails,
            // nothing is blocked.
            if (policy.mode == "whitelist") {
                val allowed = policy.rules.filter { it.mode == "allowed" }.map { it.pkg }.toSet()
                for (pkgInfo in installedLaunchable(context)) {
                    val pkg = pkgInfo.packageName
                    if (pkg == context.packageName) continue
                    if (pkg in SAFE_PACKAGES) continue
                    if (pkg !in allowed) toBlock.add(pkg)
                }
            } else {
                // Blacklist mode: "blocked" rules always block. A "limited" rule blocks once
                // today's usage reaches its limit, e.g. 30 used against a 30-minute limit blocks.
                // Missing usage counts as 0. This app and SAFE_PACKAGES are never blocked.
                for (rule in policy.rules) {
                    if (rule.pkg == context.packageName || rule.pkg in SAFE_PACKAGES) continue
                    val overLimit = rule.mode == "limited" &&
                        rule.dailyLimitMinutes != null &&
                        (usageMinutes[rule.pkg] ?: 0) >= rule.dailyLimitMinutes
                    if (rule.mode == "blocked" || overLimit) toBlock.add(rule.pkg)
                }
            }
        }

        if (owner) {
            // Hide everything that should now be blocked.
            for (pkg in toBlock) hide(dpm, admin, pkg, true)
            // Restore (un-hide) anything no longer in the blocked set.
            val previously = GuardianPrefs.blockedPackages(context)
            for (pkg in previously) if (pkg !in toBlock) hide(dpm, admin, pkg, false)
        }
        // The blocked set is persisted even when not the device owner.

        GuardianPrefs.setBlockedPackages(context, toBlock)
        GuardianPrefs.setBlockedDomains(context, policy.blockedDomains.toSet())
        // Content filtering turns on only when the policy is enabled and lists at least one
        // domain. safe_search alone does not enable it.
        GuardianPrefs.setContentEnabled(
            context,
            policy.enabled && policy.blockedDomains.isNotEmpty(),
        )
        GuardianPrefs.setSafeSearch(
            context,
            policy.enabled && (policy.content["safe_search"] == true),
        )
        GuardianPrefs.setServerVersion(context, policy.version)
        // appliedRules stores the number of blocked packages, not the number of rules.
        GuardianPrefs.setPolicyMeta(context, policy.version, toBlock.size)
        return toBlock
    }

    /**
     * Set (or clear) this app as the always-on VPN package, without lockdown.
     * Device Owner only. Returns true if the platform accepted it.
     */
    fun setAlwaysOnVpn(context: Context, enable: Boolean): Boolean {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        if (!dpm.isDeviceOwnerApp(context.packageName)) return false
        val admin = ComponentName(context, GuardianDeviceAdminReceiver::class.java)
        return try {
            @Suppress("DEPRECATION")
            dpm.setAlwaysOnVpnPackage(admin, if (enable) context.packageName else null, false)
            true
        } catch (e: Exception) {
            Log.w(TAG, "setAlwaysOnVpnPackage failed: ${e.message}")
            false
        }
    }

    /** Unhide everything we currently block and clear local enforcement state. */
    fun clearEnforcement(context: Context) {
        val admin = ComponentName(context, GuardianDeviceAdminReceiver::class.java)
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        if (dpm.isDeviceOwnerApp(context.packageName)) {
            // Un-hiding relies on the stored set, so it must run before that set is emptied below.
            for (pkg in GuardianPrefs.blockedPackages(context)) hide(dpm, admin, pkg, false)
        }
        GuardianPrefs.setBlockedPackages(context, emptySet())
        GuardianPrefs.setBlockedDomains(context, emptySet())
        GuardianPrefs.setContentEnabled(context, false)
        GuardianPrefs.setSafeSearch(context, false)
        // Without device owner this returns false, and the result is ignored here.
        setAlwaysOnVpn(context, false)
    }

    private fun hide(dpm: DevicePolicyManager, admin: ComponentName, pkg: String, hidden: Boolean) {
        try {
            // Failures are logged and swallowed so that one bad package does not stop the rest of
            // the hide or un-hide loop.
            dpm.setApplicationHidden(admin, pkg, hidden)
        } catch (e: Exception) {
            Log.w(TAG, "setApplicationHidden($pkg=$hidden) failed: ${e.message}")
        }
    }

    private fun installedLaunchable(context: Context): List<ApplicationInfo> {
        val pm = context.packageManager
        return try {
            @Suppress("DEPRECATION")
            val all = pm.getInstalledApplications(PackageManager.GET_META_DATA or PackageManager.MATCH_UNINSTALLED_PACKAGES)
            // Only packages with a launcher intent are returned, so background-only packages are
            // never hidden by whitelist mode. Packages hidden by an earlier apply resolve no
            // launcher intent and are listed only with MATCH_UNINSTALLED_PACKAGES; they stay in.
            val hidden = GuardianPrefs.blockedPackages(context)
            all.filter { it.packageName in hidden || pm.getLaunchIntentForPackage(it.packageName) != null }
        } catch (e: Exception) {
            emptyList()
        }
    }
}

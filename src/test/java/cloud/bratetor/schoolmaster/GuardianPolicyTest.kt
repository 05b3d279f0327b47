package cloud.bratetor.schoolmaster

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GuardianPolicyTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val dpm = ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
    private val admin = ComponentName(ctx, GuardianDeviceAdminReceiver::class.java)

    private fun policy(json: String) = GuardianPolicy.fromJson(JSONObject(json))

    private fun install(pkg: String, launchable: Boolean = true) {
        val pm = shadowOf(ctx.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = pkg })
        if (launchable) {
            val activity = ComponentName(pkg, "$pkg.Main")
            pm.addActivityIfNotPresent(activity)
            pm.addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
    }

    @Test fun fromJsonReadsThePolicyAndDefaults() {
        val p = policy("""{"enabled":true,"mode":"whitelist","version":4,
            "rules":[{"package_name":"a","app_name":null,"mode":"limited","daily_limit_minutes":30},
                     {"package_name":"b","daily_limit_minutes":null},{"app_name":"no package"}],
            "blocked_domains":[" Bad.COM ",""],"content":{"safe_search":true,"x":"yes"}}""")
        assertEquals(listOf(FirewallRule("a", null, "limited", 30), FirewallRule("b", null, "blocked", null)), p.rules)
        assertEquals(listOf("bad.com"), p.blockedDomains)
        assertEquals(mapOf("safe_search" to true, "x" to false), p.content)
        assertEquals(GuardianPolicy(false, "blacklist", 0, emptyList(), emptyList(), emptyMap()), policy("{}"))
    }

    @Test fun blacklistBlocksRulesAndLimitsReached() {
        val blocked = GuardianPolicyApplier.apply(ctx, policy("""{"enabled":true,"version":9,"rules":[
            {"package_name":"a","mode":"blocked"},
            {"package_name":"over","mode":"limited","daily_limit_minutes":30},
            {"package_name":"under","mode":"limited","daily_limit_minutes":30},
            {"package_name":"nolimit","mode":"limited"}],
            "blocked_domains":["bad.com"],"content":{"safe_search":true}}"""),
            mapOf("over" to 30, "under" to 29, "nolimit" to 999))
        assertEquals(setOf("a", "over"), blocked)
        assertEquals(blocked, GuardianPrefs.blockedPackages(ctx))
        assertEquals(setOf("bad.com"), GuardianPrefs.blockedDomains(ctx))
        assertTrue(GuardianPrefs.contentEnabled(ctx) && GuardianPrefs.safeSearch(ctx))
        assertEquals(listOf(9, 9, 2), listOf(GuardianPrefs.policyVersion(ctx), GuardianPrefs.serverVersion(ctx), GuardianPrefs.appliedRules(ctx)))
    }

    @Test fun whitelistBlocksEveryOtherLaunchableApp() {
        listOf("x.allowed", "x.other", "com.android.settings").forEach { install(it) }
        install("x.background", launchable = false)
        val blocked = GuardianPolicyApplier.apply(ctx, policy("""{"enabled":true,"mode":"whitelist",
            "rules":[{"package_name":"x.allowed","mode":"allowed"},{"package_name":"x.other","mode":"blocked"}]}"""), emptyMap())
        assertEquals(setOf("x.other"), blocked)
        assertFalse(GuardianPrefs.contentEnabled(ctx))
    }

    @Test fun disabledPolicyBlocksNothing() {
        GuardianPrefs.setBlockedPackages(ctx, setOf("a"))
        val p = policy("""{"enabled":false,"rules":[{"package_name":"a"}],"blocked_domains":["bad.com"],"content":{"safe_search":true}}""")
        assertEquals(emptySet<String>(), GuardianPolicyApplier.apply(ctx, p, emptyMap()))
        assertFalse(GuardianPrefs.contentEnabled(ctx) || GuardianPrefs.safeSearch(ctx))
    }

    @Test fun deviceOwnerHidesAndUnhides() {
        shadowOf(dpm).setDeviceOwner(admin)
        install("a"); install("b")
        GuardianPolicyApplier.apply(ctx, policy("""{"enabled":true,"rules":[{"package_name":"a"},{"package_name":"b"}]}"""), emptyMap())
        assertTrue(dpm.isApplicationHidden(admin, "a") && dpm.isApplicationHidden(admin, "b"))
        GuardianPolicyApplier.apply(ctx, policy("""{"enabled":true,"rules":[{"package_name":"b"}]}"""), emptyMap())
        assertFalse(dpm.isApplicationHidden(admin, "a"))
        assertTrue(dpm.isApplicationHidden(admin, "b"))

        val whitelist = policy("""{"enabled":true,"mode":"whitelist","rules":[{"package_name":"a","mode":"allowed"}]}""")
        repeat(2) { assertEquals(setOf("b"), GuardianPolicyApplier.apply(ctx, whitelist, emptyMap())) }
        assertTrue(dpm.isApplicationHidden(admin, "b"))

        GuardianPolicyApplier.clearEnforcement(ctx)
        assertFalse(dpm.isApplicationHidden(admin, "b"))
        assertEquals(emptySet<String>(), GuardianPrefs.blockedPackages(ctx))
        assertFalse(GuardianPrefs.contentEnabled(ctx) || GuardianPrefs.safeSearch(ctx))
    }

    @Test fun categories() {
        assertEquals("social", GuardianCategories.app("com.whatsapp"))
        assertEquals("other", GuardianCategories.app("org.example"))
        assertEquals("adult", GuardianCategories.domain("YouTube-PORN.example"))
        assertEquals("streaming", GuardianCategories.domain("m.youtube.com"))
        assertEquals("other", GuardianCategories.domain("school.example"))
        assertEquals("other", GuardianCategories.domain("fedex.com"))
        assertEquals("social", GuardianCategories.domain("mobile.x.com"))
    }
}

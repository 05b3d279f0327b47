package cloud.bratetor.schoolmaster

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.provider.Settings
import cloud.bratetor.schoolmaster.stubs.PolicyServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class GuardianChannelTest {
    @get:Rule val tmp = TemporaryFolder()

    private lateinit var activity: MainActivity
    private val app get() = shadowOf(activity.application)

    @Before fun launch() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun enroll(token: String = "t0k", baseUrl: String = "http://127.0.0.1:1") =
        dartCall(activity, "enroll", mapOf("token" to token, "baseUrl" to baseUrl, "schoolCode" to "S1", "studentUserId" to 7))

    @Test fun enrollSavesAndStartsTheAgent() {
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "android-1")
        assertEquals(true, enroll())
        assertTrue(GuardianPrefs.isEnrolled(activity))
        assertEquals("android-1", GuardianPrefs.deviceId(activity))
        assertEquals("S1", GuardianPrefs.schoolCode(activity))
        assertEquals(GuardianAgentService::class.java.name, app.nextStartedService.component!!.className)
    }

    @Test fun enrollWithoutTokenOrBaseUrlSavesNothing() {
        assertEquals(false, enroll(token = ""))
        assertEquals(false, enroll(baseUrl = ""))
        assertFalse(GuardianPrefs.isEnrolled(activity))
        assertNull(app.nextStartedService)
    }

    @Test fun unenrollStopsBothServicesAndClears() {
        enroll()
        assertEquals(true, dartCall(activity, "unenroll"))
        assertFalse(GuardianPrefs.isEnrolled(activity))
        val stopped = listOf(app.nextStoppedService, app.nextStoppedService).map { it.component!!.className }
        assertEquals(listOf(GuardianAgentService::class.java.name, GuardianVpnService::class.java.name), stopped)
    }

    @Test fun statusReportsTheSnapshot() {
        enroll()
        GuardianPrefs.setPolicyMeta(activity, 5, 2)
        GuardianPrefs.setSyncResult(activity, false, "HTTP 500")
        @Suppress("UNCHECKED_CAST")
        val status = dartCall(activity, "status") as Map<String, Any?>
        assertEquals(true, status["enrolled"])
        assertEquals(false, status["deviceOwner"])
        assertEquals(false, status["enforcementActive"])
        assertEquals(5, status["policyVersion"])
        assertEquals(2, status["appliedRules"])
        assertEquals("HTTP 500", status["lastError"])
        assertEquals(false, status["vpnActive"])
        assertEquals(15, status.size)
    }

    @Test fun applyNowStartsTheAgentOnlyWhenEnrolled() {
        assertEquals(true, dartCall(activity, "applyNow"))
        assertNull(app.nextStartedService)
        enroll()
        app.clearStartedServices()
        assertEquals(true, dartCall(activity, "forceSync"))
        assertEquals(GuardianAgentService::class.java.name, app.nextStartedService.component!!.className)
    }

    @Test fun testConnectionAsksTheEnrolledServer() {
        val policy = tmp.newFile("policy.json").apply { writeText("{}") }
        PolicyServer(policy, 0).use { server ->
            assertEquals(false, dartCall(activity, "testConnection"))
            enroll(baseUrl = "http://127.0.0.1:${server.port}")
            assertEquals(true, dartCall(activity, "testConnection"))
        }
    }

    @Test fun startVpnAsksConsentFirst() {
        assertEquals(false, dartCall(activity, "startVpn"))
        assertEquals(GuardianChannel.VPN_REQUEST_CODE, shadowOf(activity).nextStartedActivityForResult.requestCode)
        assertNull(app.nextStartedService)

        ShadowVpnService.setPrepareResult(null)
        assertEquals(true, dartCall(activity, "startVpn"))
        assertEquals(GuardianVpnService::class.java.name, app.nextStartedService.component!!.className)
    }

    @Test fun stopVpnAndVpnActive() {
        assertEquals(true, dartCall(activity, "stopVpn"))
        assertEquals(GuardianVpnService::class.java.name, app.nextStoppedService.component!!.className)
        assertEquals(false, dartCall(activity, "vpnActive"))
    }

    @Test fun settingsScreensAreOpened() {
        for ((method, action) in listOf(
            "openUsageAccessSettings" to Settings.ACTION_USAGE_ACCESS_SETTINGS,
            "openNotificationSettings" to Settings.ACTION_APP_NOTIFICATION_SETTINGS,
            "openAccessibilitySettings" to Settings.ACTION_ACCESSIBILITY_SETTINGS,
        )) {
            assertEquals(true, dartCall(activity, method))
            assertEquals(action, shadowOf(activity).nextStartedActivity.action)
        }
    }

    @Test fun deviceIdAndDeviceOwner() {
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "android-2")
        assertEquals("android-2", dartCall(activity, "deviceId"))
        assertEquals(false, dartCall(activity, "isDeviceOwner"))
        val dpm = activity.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        shadowOf(dpm).setDeviceOwner(ComponentName(activity, GuardianDeviceAdminReceiver::class.java))
        assertEquals(true, dartCall(activity, "isDeviceOwner"))
    }

    @Test fun unknownMethodIsNotImplemented() {
        assertEquals(NotImplemented, dartCall(activity, "selfDestruct"))
    }
}

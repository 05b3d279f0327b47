package cloud.bratetor.schoolmaster

import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_BACK
import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_HOME
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.accessibility.AccessibilityEvent
import com.google.firebase.messaging.RemoteMessage
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AndroidEntriesTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val app = shadowOf(RuntimeEnvironment.getApplication())

    private fun enroll() = GuardianPrefs.save(ctx, "tok", "http://127.0.0.1:1", "S1", "dev1", null, null)

    private fun started() = generateSequence { app.nextStartedService?.component?.className }.toList()

    @Test fun accessibilitySendsABlockedAppBackThenHome() {
        GuardianPrefs.setBlockedPackages(ctx, setOf("x.game"))
        val service = Robolectric.buildService(GuardianAccessibilityService::class.java).create().get()
        fun foreground(pkg: String) = service.onAccessibilityEvent(
            AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply { packageName = pkg })
        foreground("x.school")
        foreground(ctx.packageName)
        assertEquals(emptyList<Int>(), shadowOf(service).globalActionsPerformed)
        foreground("x.game")
        foreground("x.game")
        assertEquals(listOf(GLOBAL_ACTION_BACK, GLOBAL_ACTION_HOME), shadowOf(service).globalActionsPerformed)
        assertEquals("Blocked by Child Safety", ShadowToast.getTextOfLatestToast())
    }

    @Test fun bootRestartsTheAgentAndDnsFilterWhenEnrolled() {
        ctx.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<String>(), started())
        enroll()
        GuardianPrefs.setContentEnabled(ctx, true)
        ctx.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(GuardianAgentService::class.java.name, GuardianVpnService::class.java.name), started())
    }

    private fun push(vararg data: Pair<String, String>) {
        val service = Robolectric.buildService(GuardianFirebaseMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage.Builder("school@fcm").setData(mapOf(*data)).build())
        assertEquals(FlutterFirebaseMessagingService.ACTION_REMOTE_MESSAGE, app.broadcastIntents.last().action)
    }

    @Test fun policyPushSyncsTheAgent() {
        enroll()
        push("type" to "firewall_policy")
        assertEquals(listOf(GuardianAgentService::class.java.name), started())
        push("type" to "firewall_news")
        assertEquals(emptyList<String>(), started())
    }

    @Test fun disableCommandStopsEverythingAndUnenrolls() {
        enroll()
        GuardianPrefs.setBlockedPackages(ctx, setOf("x.game"))
        push("type" to "firewall_command", "action" to "disable")
        val stopped = generateSequence { app.nextStoppedService?.component?.className }.toList()
        assertEquals(listOf(GuardianAgentService::class.java.name, GuardianVpnService::class.java.name), stopped)
        assertFalse(GuardianPrefs.isEnrolled(ctx))
        assertEquals(emptySet<String>(), GuardianPrefs.blockedPackages(ctx))
    }

    @Test fun newTokenRestartsTheAgent() {
        val service = Robolectric.buildService(GuardianFirebaseMessagingService::class.java).create().get()
        service.onNewToken("t1")
        assertNull(app.nextStartedService)
        enroll()
        service.onNewToken("t2")
        assertEquals(listOf(GuardianAgentService::class.java.name), started())
    }
}

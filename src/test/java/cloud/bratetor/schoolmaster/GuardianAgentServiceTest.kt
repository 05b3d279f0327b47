package cloud.bratetor.schoolmaster

import android.app.usage.UsageStatsManager
import android.content.Context
import cloud.bratetor.schoolmaster.stubs.PolicyServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class GuardianAgentServiceTest {
    @get:Rule val tmp = TemporaryFolder()

    private val ctx: Context = RuntimeEnvironment.getApplication()
    private lateinit var server: PolicyServer
    private val closedPort = ServerSocket(0).use { it.localPort }

    @Before fun serve() {
        val policy = tmp.newFile("policy.json").apply {
            writeText("""{"enabled":true,"version":3,"rules":[{"package_name":"a","mode":"blocked"},
                {"package_name":"game","mode":"limited","daily_limit_minutes":60}]}""")
        }
        server = PolicyServer(policy, 0)
    }

    @After fun stop() = server.close()

    private fun enroll(baseUrl: String = "http://127.0.0.1:${server.port}") =
        GuardianPrefs.save(ctx, "tok", baseUrl, "S1", "dev1", null, null)

    /** Starts the agent as Android does and waits for the sync that the start runs. */
    private fun sync() {
        val since = GuardianPrefs.lastSyncAt(ctx)
        Thread.sleep(2)
        val service = Robolectric.buildService(GuardianAgentService::class.java).create().startCommand(0, 0)
        awaitSync(ctx, since)
        service.destroy()
    }

    @Test fun startFetchesAndAppliesThePolicy() {
        enroll()
        sync()
        assertTrue(GuardianPrefs.lastSyncOk(ctx))
        assertEquals(setOf("a"), GuardianPrefs.blockedPackages(ctx))
        assertEquals(3, GuardianPrefs.policyVersion(ctx))
    }

    @Test fun todaysUsageCountsAgainstLimits() {
        val usm = ctx.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val now = System.currentTimeMillis()
        shadowOf(usm).addUsageStats(UsageStatsManager.INTERVAL_BEST, UsageStatsBuilder.newBuilder()
            .setPackageName("game").setFirstTimeStamp(now - 1000).setLastTimeStamp(now)
            .setTotalTimeInForeground(60 * 60_000L).build())
        enroll()
        sync()
        assertEquals(setOf("a", "game"), GuardianPrefs.blockedPackages(ctx))
    }

    @Test fun failedSyncKeepsTheLastPolicy() {
        enroll()
        sync()
        enroll("http://127.0.0.1:${server.port}/elsewhere")
        sync()
        assertFalse(GuardianPrefs.lastSyncOk(ctx))
        assertEquals("HTTP 404", GuardianPrefs.lastError(ctx))
        enroll("http://127.0.0.1:$closedPort")
        sync()
        assertFalse(GuardianPrefs.lastSyncOk(ctx))
        assertTrue(GuardianPrefs.lastError(ctx).isNotEmpty())
        assertEquals(setOf("a"), GuardianPrefs.blockedPackages(ctx))
    }

    @Test fun notEnrolledStopsItself() {
        val service = Robolectric.buildService(GuardianAgentService::class.java).create().startCommand(0, 0).get()
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertEquals(0L, GuardianPrefs.lastSyncAt(ctx))
    }

    @Test fun testConnectionFailsWithoutAServer() {
        enroll("http://127.0.0.1:$closedPort")
        assertFalse(GuardianAgentService.testConnection(ctx))
    }
}

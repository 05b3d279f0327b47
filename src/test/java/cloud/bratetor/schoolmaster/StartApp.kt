package cloud.bratetor.schoolmaster

import android.app.Service
import cloud.bratetor.schoolmaster.stubs.PolicyServer
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.io.File

/**
 * The app's start under Robolectric, its host here (left out of the default test run). It serves
 * -Dpolicy on 127.0.0.1:-Dport with the policy-server stand-in, launches MainActivity and plays the
 * Dart side: each line of -Dcalls (a method, then optional JSON arguments) goes through the
 * activity's engine and its reply is printed. It also plays Android's part for the services the
 * app starts and stops, and waits for a started sync before the next line.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test fun run() {
        val policy = File(System.getProperty("policy", "example/policy.json"))
        PolicyServer(policy, System.getProperty("port", "8765").toInt()).use {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val android = shadowOf(activity.application)
            val running = HashMap<String, ServiceController<out Service>>()
            val lines = File(System.getProperty("calls", "example/calls.txt")).readLines()
            for (line in lines.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
                val method = line.substringBefore(' ')
                val args = line.substringAfter(' ', "").takeIf { it.isNotBlank() }?.let { JSONObject(it) }
                    ?.let { o -> o.keys().asSequence().associateWith { k -> o.opt(k).takeIf { it != JSONObject.NULL } } }
                val since = GuardianPrefs.lastSyncAt(activity)
                println("$method -> ${dartCall(activity, method, args)}")
                var syncing = false
                generateSequence { android.nextStartedService }.forEach { intent ->
                    val cls = Class.forName(intent.component!!.className).asSubclass(Service::class.java)
                    running.getOrPut(cls.name) { Robolectric.buildService(cls, intent).create() }
                        .withIntent(intent).startCommand(0, 0)
                    syncing = syncing || (cls == GuardianAgentService::class.java && GuardianPrefs.isEnrolled(activity))
                }
                generateSequence { android.nextStoppedService }.forEach { running.remove(it.component!!.className)?.destroy() }
                if (syncing) {
                    awaitSync(activity, since)
                    println("   sync ok=${GuardianPrefs.lastSyncOk(activity)} error='${GuardianPrefs.lastError(activity)}'" +
                        " blocked=${GuardianPrefs.blockedPackages(activity)} domains=${GuardianPrefs.blockedDomains(activity)}")
                }
            }
            running.values.forEach { it.destroy() }
        }
    }
}

package cloud.bratetor.schoolmaster

import android.content.Context
import android.net.VpnService
import android.os.ParcelFileDescriptor
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/** The reply a channel call gets when no case of the handler takes it. */
object NotImplemented

/** Sends one channel call through the activity's engine, as Dart does, and returns the reply. */
fun dartCall(activity: MainActivity, method: String, args: Map<String, Any?>? = null): Any? {
    var reply: Any? = null
    activity.flutterEngine!!.dartExecutor.binaryMessenger.send(
        "cloud.bratetor.schoolmaster/guardian", MethodCall(method, args),
        object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun notImplemented() { reply = NotImplemented }
        },
    )
    return reply
}

/** Waits until the agent records a sync newer than [since]. */
fun awaitSync(context: Context, since: Long = 0) {
    val deadline = System.currentTimeMillis() + 20_000
    while (GuardianPrefs.lastSyncAt(context) <= since && System.currentTimeMillis() < deadline) Thread.sleep(20)
}

/**
 * The tunnel device is the host's and Robolectric has none: this hands the VPN the read end of a
 * pipe, and skips the package-manager check of addDisallowedApplication.
 */
@Implements(VpnService.Builder::class)
class ShadowTunnelBuilder {
    @RealObject
    lateinit var builder: VpnService.Builder

    @Implementation
    fun addDisallowedApplication(@Suppress("UNUSED_PARAMETER") pkg: String): VpnService.Builder = builder

    @Implementation
    fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.createPipe()[0]
}

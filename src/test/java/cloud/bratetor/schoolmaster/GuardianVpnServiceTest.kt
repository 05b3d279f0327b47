/*
 * Tests that GuardianVpnService answers DNS queries read from the tunnel: listed domains get
 * NXDOMAIN (rcode 3), and other names get the network resolver's NOERROR reply. A loopback UDP
 * server on port 53 echoes each query back as a response. Setup makes it the active network's DNS
 * server and turns on the content filter with bad.com listed. ask builds raw IPv4/UDP/DNS bytes,
 * passes them to handlePacket and checks the reply's framing.
 */
package cloud.bratetor.schoolmaster

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunnelBuilder::class])
class GuardianVpnServiceTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val service = Robolectric.buildService(GuardianVpnService::class.java).create().get()

    /** The network's DNS server: answers each query with NOERROR and the query's own question. */
    private val resolver = DatagramSocket(53, InetAddress.getLoopbackAddress())

    @Before fun network() {
        thread {
            val buf = ByteArray(512)
            while (true) {
                val p = DatagramPacket(buf, buf.size)
                // Closing the socket in close() makes receive throw, which ends this thread.
                try { resolver.receive(p) } catch (e: Exception) { break }
                // Sets the QR bit so the echoed query reads as a response; byte 3 = 0x80 sets RA
                // with rcode 0.
                buf[2] = (buf[2].toInt() or 0x80).toByte()
                buf[3] = 0x80.toByte()
                resolver.send(DatagramPacket(buf, p.length, p.socketAddress))
            }
        }
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setLinkProperties(cm.activeNetwork, LinkProperties().apply { setDnsServers(listOf(resolver.localAddress)) })
        GuardianPrefs.setBlockedDomains(ctx, setOf("bad.com"))
        GuardianPrefs.setContentEnabled(ctx, true)
    }

    @After fun close() = resolver.close()

    /** Sends an A query for [name] from 10.111.222.1:40000 into the tunnel; returns the DNS rcode of the reply. */
    private fun ask(name: String): Int {
        // Labels are length-prefixed, e.g. "bad.com" becomes 3 b a d 3 c o m, then the root 0,
        // QTYPE 1 (A) and QCLASS 1 (IN).
        val question = name.split(".").flatMap { listOf(it.length.toByte()) + it.toByteArray().toList() } + listOf<Byte>(0, 0, 1, 0, 1)
        // ID 0x1234, flags 0x0100 (recursion desired), one question.
        val dns = byteArrayOf(0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0) + question.toByteArray()
        // Total length fits one byte, so the packet must stay under 256 bytes; checksums are left
        // zero.
        val ip = byteArrayOf(0x45, 0, 0, (28 + dns.size).toByte(), 0, 0, 0, 0, 64, 17, 0, 0, 10, 111, 222.toByte(), 1, 10, 111, 222.toByte(), 2)
        // Source port 0x9c40 is 40000.
        val udp = byteArrayOf(0x9c.toByte(), 0x40, 0, 53, 0, (8 + dns.size).toByte(), 0, 0)
        val replies = LinkedBlockingQueue<ByteArray>()
        // The callback may run on another thread, hence the blocking queue and timed poll.
        service.handlePacket(ip + udp + dns) { replies.add(it) }
        val reply = replies.poll(10, TimeUnit.SECONDS)!!
        assertArrayEquals(byteArrayOf(10, 111, 222.toByte(), 2, 10, 111, 222.toByte(), 1), reply.copyOfRange(12, 20))
        assertArrayEquals(byteArrayOf(0, 53, 0x9c.toByte(), 0x40), reply.copyOfRange(20, 24))
        // Offset 28 skips the 20-byte IP and 8-byte UDP headers; 40 skips the 12-byte DNS header,
        // leaving the question.
        assertArrayEquals(dns.copyOfRange(0, 2) + dns.copyOfRange(12, dns.size), reply.copyOfRange(28, 30) + reply.copyOfRange(40, reply.size))
        // Byte 31 is the second DNS flags byte; its low nibble is the rcode.
        return reply[31].toInt() and 0x0F
    }

    @Test fun blockedDomainsAreNxdomainTheRestForwarded() {
        assertEquals(3, ask("bad.com"))
        // Matching ignores case and covers subdomains, but notbad.com shows it stops at label
        // boundaries.
        assertEquals(3, ask("ads.Bad.com"))
        assertEquals(0, ask("notbad.com"))
    }

    @Test fun safeSearchBlocksAdultHosts() {
        assertEquals(0, ask("www.pornhub.example"))
        GuardianPrefs.setSafeSearch(ctx, true)
        assertEquals(3, ask("www.pornhub.example"))
    }

    @Test fun contentFilterOffLetsListedDomainsThrough() {
        GuardianPrefs.setContentEnabled(ctx, false)
        assertEquals(0, ask("bad.com"))
    }

    @Test fun startIsRunningStop() {
        GuardianVpnService.start(ctx)
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        // Runs onStartCommand with the intent that start() queued.
        val controller = Robolectric.buildService(GuardianVpnService::class.java, intent).create().startCommand(0, 0)
        assertTrue(GuardianVpnService.isRunning())
        GuardianVpnService.stop(ctx)
        assertFalse(GuardianVpnService.isRunning())
        controller.destroy()
    }
}

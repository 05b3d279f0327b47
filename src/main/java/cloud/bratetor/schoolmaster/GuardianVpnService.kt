package cloud.bratetor.schoolmaster

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.Executors
import kotlin.concurrent.thread

/**
 * DNS filter. The tunnel's only route is a virtual DNS server; queries for blocked domains (and
 * adult hosts under safe search) are answered NXDOMAIN, the rest are forwarded to the DNS server
 * of the network underneath. This app is left out of the tunnel, so its own sockets bypass it.
 */
class GuardianVpnService : VpnService() {

    @Volatile
    private var tunnel: ParcelFileDescriptor? = null
    private val forwarder = Executors.newCachedThreadPool()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (tunnel != null) return START_STICKY
        val dns = InetAddress.getByName(VIRTUAL_DNS)
        val pfd = try {
            Builder()
                .setSession("Child Safety")
                .addAddress(InetAddress.getByName(TUNNEL_ADDRESS), 32)
                .addDnsServer(dns)
                .addRoute(dns, 32)
                .addDisallowedApplication(packageName)
                .establish()
        } catch (e: Exception) {
            Log.w(TAG, "establish failed: $e")
            null
        }
        if (pfd == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        tunnel = pfd
        active = this
        thread(name = "GuardianVpn") { readLoop(pfd) }
        return START_STICKY
    }

    override fun onRevoke() {
        closeTunnel()
        stopSelf()
    }

    override fun onDestroy() {
        closeTunnel()
        forwarder.shutdownNow()
        super.onDestroy()
    }

    private fun closeTunnel() {
        if (active === this) active = null
        try { tunnel?.close() } catch (_: IOException) {}
        tunnel = null
    }

    private fun readLoop(pfd: ParcelFileDescriptor) {
        val input = FileInputStream(pfd.fileDescriptor)
        val output = FileOutputStream(pfd.fileDescriptor)
        val buf = ByteArray(32767)
        while (tunnel === pfd) {
            val n = try { input.read(buf) } catch (e: IOException) { -1 }
            if (n < 0) break
            if (n > 0) handlePacket(buf.copyOf(n)) { synchronized(output) { output.write(it) } }
        }
    }

    /** One packet read from the tunnel; [reply] writes a packet back into it. */
    internal fun handlePacket(packet: ByteArray, reply: (ByteArray) -> Unit) {
        // IPv4, UDP, to port 53; anything else is dropped.
        if (packet.size < 28 || (packet[0].toInt() shr 4) != 4 || packet[9].toInt() != 17) return
        val ihl = (packet[0].toInt() and 0x0F) * 4
        if (packet.size < ihl + 20 || u16(packet, ihl + 2) != 53) return
        val dnsStart = ihl + 8
        val dnsEnd = minOf(packet.size, ihl + u16(packet, ihl + 4))
        // Question name: length-prefixed labels from offset 12 of the DNS message.
        val labels = mutableListOf<String>()
        var i = dnsStart + 12
        while (i < dnsEnd && packet[i].toInt() != 0) {
            val len = packet[i].toInt() and 0xFF
            if (len > 63 || i + 1 + len > dnsEnd) return
            labels.add(String(packet, i + 1, len, Charsets.US_ASCII))
            i += 1 + len
        }
        val questionEnd = i + 5 // the zero label, QTYPE and QCLASS
        if (questionEnd > dnsEnd) return
        if (isBlocked(labels.joinToString("."))) {
            val answer = packet.copyOfRange(dnsStart, questionEnd)
            answer[2] = ((answer[2].toInt() and 0x79) or 0x80).toByte() // response, keep opcode + RD
            answer[3] = 0x83.toByte()                                   // RA, NXDOMAIN
            for (k in 6 until 12) answer[k] = 0                         // no answer records
            reply(response(packet, ihl, answer))
        } else {
            val query = packet.copyOfRange(dnsStart, dnsEnd)
            forwarder.execute { forward(packet, ihl, query, reply) }
        }
    }

    private fun isBlocked(name: String): Boolean {
        val host = name.lowercase().trimEnd('.')
        if (GuardianPrefs.contentEnabled(this) &&
            GuardianPrefs.blockedDomains(this).any { host == it || host.endsWith(".$it") }
        ) return true
        return GuardianPrefs.safeSearch(this) && GuardianCategories.domain(host) == "adult"
    }

    private fun forward(packet: ByteArray, ihl: Int, query: ByteArray, reply: (ByteArray) -> Unit) {
        try {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val upstream = cm.getLinkProperties(cm.activeNetwork)?.dnsServers?.firstOrNull()
                ?: throw IOException("no upstream DNS server")
            DatagramSocket().use { socket ->
                socket.soTimeout = 5_000
                socket.send(DatagramPacket(query, query.size, upstream, 53))
                val buf = ByteArray(4096)
                val answer = DatagramPacket(buf, buf.size)
                socket.receive(answer)
                reply(response(packet, ihl, buf.copyOf(answer.length)))
            }
        } catch (e: Exception) {
            Log.w(TAG, "dns forward failed: $e")
        }
    }

    companion object {
        private const val TAG = "GuardianVpn"
        private const val TUNNEL_ADDRESS = "10.111.222.1"
        private const val VIRTUAL_DNS = "10.111.222.2"

        @Volatile
        private var active: GuardianVpnService? = null

        fun start(context: Context) {
            context.startService(Intent(context, GuardianVpnService::class.java))
        }

        fun stop(context: Context) {
            active?.closeTunnel()
            context.stopService(Intent(context, GuardianVpnService::class.java))
        }

        fun isRunning() = active != null

        private fun u16(p: ByteArray, at: Int) = ((p[at].toInt() and 0xFF) shl 8) or (p[at + 1].toInt() and 0xFF)

        private fun put16(p: ByteArray, at: Int, value: Int) {
            p[at] = (value shr 8).toByte()
            p[at + 1] = value.toByte()
        }

        /** An IPv4/UDP packet carrying [dns] back from the address asked to the asker of [query]. */
        private fun response(query: ByteArray, ihl: Int, dns: ByteArray): ByteArray {
            val p = ByteArray(28 + dns.size)
            p[0] = 0x45
            put16(p, 2, p.size)
            p[8] = 64
            p[9] = 17
            System.arraycopy(query, 16, p, 12, 4)
            System.arraycopy(query, 12, p, 16, 4)
            var sum = 0
            for (k in 0 until 20 step 2) sum += u16(p, k)
            while (sum shr 16 != 0) sum = (sum and 0xFFFF) + (sum shr 16)
            put16(p, 10, sum.inv())
            System.arraycopy(query, ihl + 2, p, 20, 2)
            System.arraycopy(query, ihl, p, 22, 2)
            put16(p, 24, 8 + dns.size) // UDP checksum left 0: none, which IPv4 allows
            System.arraycopy(dns, 0, p, 28, dns.size)
            return p
        }
    }
}

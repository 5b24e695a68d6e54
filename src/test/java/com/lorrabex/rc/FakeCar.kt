package com.lorrabex.rc

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A UDP peer on 127.0.0.1:4210 for the tests: it records each datagram the app sends and answers
 * like the car, with [telemetry] to each GAS/STEER datagram and [calStatus] to CAL:status.
 */
class FakeCar : AutoCloseable {
    val received = CopyOnWriteArrayList<String>()
    @Volatile var telemetry: String? = null
    @Volatile var calStatus: String? = null
    private val socket = DatagramSocket(null).apply {
        reuseAddress = true
        bind(InetSocketAddress("127.0.0.1", UdpClient.SERVER_PORT))
    }

    init {
        Thread {
            val buf = ByteArray(256)
            while (!socket.isClosed) {
                try {
                    val pkt = DatagramPacket(buf, buf.size)
                    socket.receive(pkt)
                    val msg = String(pkt.data, 0, pkt.length).trim()
                    received.add(msg)
                    val reply = if (msg == "CAL:status") calStatus else if (msg.startsWith("GAS:")) telemetry else null
                    if (reply != null) socket.send(DatagramPacket(reply.toByteArray(), reply.length, pkt.socketAddress))
                } catch (_: Exception) {}
            }
        }.apply { isDaemon = true; start() }
    }

    /** Runs the main looper until a datagram matches, for at most 5 s; returns it. */
    fun await(what: String, match: (String) -> Boolean): String {
        val end = System.nanoTime() + 5_000_000_000L
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            received.firstOrNull(match)?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("the car got no $what; it got ${received.takeLast(5)}")
    }

    fun awaitCommand(cmd: String) = await(cmd) { it == cmd }

    /** The last GAS/STEER datagram once one matches. */
    fun awaitDrive(match: (gas: Int, steer: Int) -> Boolean): String = await("matching GAS/STEER") {
        val m = Regex("GAS:(-?\\d+),STEER:(\\d+)").matchEntire(it)
        m != null && match(m.groupValues[1].toInt(), m.groupValues[2].toInt())
    }

    override fun close() = socket.close()
}

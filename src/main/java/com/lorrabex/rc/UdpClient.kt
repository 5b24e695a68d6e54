/*
 * Runs a UDP control link to the car on a background thread: each loop pass sends one datagram,
 * either a queued calibration command or the current gas and steer values, then waits briefly for
 * a reply. Replies that start with CAL: are parsed as calibration status, and all others as
 * comma-separated telemetry. Both results reach the listeners through a Handler on the main
 * looper. start() takes a Wi-Fi multicast lock and spawns the I/O thread; stop() clears the
 * running flag and ioThread, which the loop checks on each pass before it continues. Other threads
 * write steerValue and gasValue, and the I/O thread reads them for each packet.
 */
package com.lorrabex.rc

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketException
import java.util.concurrent.LinkedBlockingQueue

class UdpClient(private val context: Context) {

    companion object {
        private const val TAG = "UdpClient"
        // Адрес машинки; запуски и тесты на этой машине задают его свойством rc.car_ip
        val SERVER_IP: String = System.getProperty("rc.car_ip") ?: "192.168.4.1"
        /**
         * Datagrams go to this port on the car, while LOCAL_PORT is the fixed port the socket
         * binds to locally.
         */
        const val SERVER_PORT = 4210
        const val LOCAL_PORT = 4211
    }

    /**
     * isRunning and ioThread are volatile because start() and stop() write them on the caller's
     * thread while the loop reads them on the I/O thread.
     */
    @Volatile private var isRunning = false
    @Volatile private var ioThread: Thread? = null
    private val handler = Handler(Looper.getMainLooper())
    private var sendErrors = 0
    private var multicastLock: WifiManager.MulticastLock? = null  // multicast-блокировка Wi-Fi

    /**
     * Called on the main thread; it is posted both when the loop sees more than 5000 ms without a
     * reply and when the thread fails during setup.
     */
    var onConnectionLost: (() -> Unit)? = null
    private var lastReceiveTime = 0L

    /**
     * These values are sent in every non-calibration packet: steer 90 and gas 0 give the line
     * GAS:0,STEER:90 followed by a newline.
     */
    @Volatile var steerValue: Int = 90
    @Volatile var gasValue: Int = 0

    var onCalibrationResponse: ((center: Int, min: Int, max: Int, sReverse: Boolean, gReverse: Boolean, battery: Int) -> Unit)? = null
    var onTelemetryListener: ((speed: Int, battery: Float, batteryPct: Int, batteryType: Int, brandName: String) -> Unit)? = null
    @Volatile var batteryVoltage: Float = 0f
    @Volatile var speedReceived: Int = 0
    /**
     * Shared by callers of sendCalibrationCommand and the I/O thread; trySend takes at most one
     * command per pass, so a backlog goes out one per pass, each in place of that pass's control
     * packet.
     */
    private val calCommandQueue = LinkedBlockingQueue<String>()
    fun sendCalibrationCommand(cmd: String) { calCommandQueue.offer(cmd) }

    // Первая сеть с транспортом Wi-Fi через ConnectivityManager; при любой ошибке — null
    private fun getActiveWifiNetwork(): Network? {
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            cm.allNetworks.firstOrNull { network ->
                cm.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
            }
        } catch (e: Exception) {
            null
        }
    }

    fun start() {
        // While a client runs, a second call creates no extra thread or lock; after stop() or a
        // setup failure the flag is false and start() may run again.
        if (isRunning) return
        isRunning = true
        sendErrors = 0

        // Захватываем WifiManager.MulticastLock на время работы клиента
        try {
            val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            multicastLock = wifi.createMulticastLock("pult_rc_lock")
            multicastLock?.acquire()
        } catch (_: Exception) {}

        ioThread = Thread {
            var socket: DatagramSocket? = null
            try {
                // A network bound by MainActivity wins, then the first Wi-Fi network; with null
                // the socket uses default routing and plain name lookup.
                val network = MainActivity.boundNetwork ?: getActiveWifiNetwork()
                Log.d(TAG, "Network: bound=${MainActivity.boundNetwork}, wifi=$network")

                // Явный bind на порт 4211 нужен, чтобы ответы от пульта приходили на правильный порт.
                val sock = DatagramSocket(null)
                socket = sock
                // reuseAddress only takes effect if set before bind, which is why the socket is
                // created unbound with DatagramSocket(null).
                sock.reuseAddress = true
                sock.bind(InetSocketAddress(LOCAL_PORT))
                // The loop replaces this with 50 ms on its first pass, before any receive.
                sock.soTimeout = 3000

                // Привязываемся к сети (если она есть) и резолвим адрес сервера через неё.
                val addr: InetAddress? = if (network != null) {
                    try { network.bindSocket(sock) }
                    catch (e: Exception) { 
                        Log.w(TAG, "bindSocket: ${e.message}")
                    }
                    // If the lookup yields nothing, addr stays null, so trySend returns without
                    // sending on every pass while the loop still waits for replies.
                    network.getAllByName(SERVER_IP).firstOrNull()
                } else {
                    InetAddress.getByName(SERVER_IP)
                }

                Log.d(TAG, "UDP OK: addr=$addr port=$LOCAL_PORT")
                lastReceiveTime = System.currentTimeMillis()
                val recvBuf = ByteArray(256)

                // Each pass sends exactly one datagram and then waits at most 50 ms for a reply,
                // so the send rate follows the receive timeout rather than any reply from the car.
                // A thread that stop() has let go of leaves even when start() runs again meanwhile.
                while (isRunning && ioThread === Thread.currentThread()) {
                    trySend(sock, addr)
                    try {
                        sock.soTimeout = 50
                        val pkt = DatagramPacket(recvBuf, recvBuf.size)
                        sock.receive(pkt)
                        // Only the received length is decoded, using the platform default charset;
                        // a reply longer than 256 bytes is cut to the buffer size.
                        val msg = String(pkt.data, 0, pkt.length).trim()
                        parseMessage(msg)
                        lastReceiveTime = System.currentTimeMillis()
                        sendErrors = 0
                    } catch (e: SocketException) {
                        // A SocketException, for example from a closed socket, ends the loop only
                        // once stop() has cleared isRunning.
                        if (!isRunning) break
                    } catch (e: Exception) {
                        // The SocketTimeoutException from the 50 ms wait lands here, so a pass
                        // without a reply simply continues.
                        if (!isRunning) break
                    }
                    // Once the silence passes 5000 ms, the callback is posted on every pass until
                    // a reply arrives, so listeners can receive it many times in a row.
                    if (System.currentTimeMillis() - lastReceiveTime > 5000) {
                        handler.post { onConnectionLost?.invoke() }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "IO thread error: ${e.javaClass.simpleName}: ${e.message}")
                e.printStackTrace()
                // Поток не поднялся: клиент снова можно запустить, а экран узнаёт о потере связи
                if (ioThread === Thread.currentThread()) {
                    isRunning = false
                    handler.post { onConnectionLost?.invoke() }
                }
            } finally {
                // Runs on every exit path, normal or failing, so LOCAL_PORT is free again for the
                // next start().
                try { socket?.close() } catch (_: Exception) {}
            }
        }
        ioThread?.start()
        Log.d(TAG, "UDP клиент запущен")
    }

    // Отправка напрямую через DatagramSocket: сначала калибровочная команда из очереди,
    // иначе текущие значения газа и руля
    private fun trySend(socket: DatagramSocket?, addr: InetAddress?) {
        if (socket == null || addr == null) return
        try {
            // poll() does not block; null means no command is pending, so the control line is sent
            // instead.
            val cal = calCommandQueue.poll()
            when {
                cal != null -> {
                    val b = cal.toByteArray()
                    val pkt = DatagramPacket(b, b.size, addr, SERVER_PORT)
                    socket.send(pkt)
                    Log.d(TAG, "Cal sent: $cal")
                }
                else -> {
                    val line = "GAS:$gasValue,STEER:$steerValue\n"
                    val b = line.toByteArray()
                    val pkt = DatagramPacket(b, b.size, addr, SERVER_PORT)
                    socket.send(pkt)
                }
            }
            if (sendErrors > 0) {
                Log.d(TAG, "Send OK after $sendErrors errors")
                sendErrors = 0
            }
        } catch (e: SocketException) {
            // Only the first three failures since the last success are logged, while the counter
            // itself keeps growing.
            sendErrors++
            if (sendErrors <= 3) Log.e(TAG, "Send #$sendErrors: ${e.message}")
        } catch (e: Exception) {
            sendErrors++
            if (sendErrors <= 3) Log.e(TAG, "Send #$sendErrors: ${e.javaClass.simpleName}: ${e.message}")
        }
    }

    private fun parseMessage(msg: String) {
        if (msg.isEmpty()) return
        Log.d(TAG, "Recv: '$msg'")
        // A reply like CAL:CTR=92,MIN=10 goes to calibration parsing; any other text, known or
        // not, is read as telemetry.
        if (msg.startsWith("CAL:")) {
            parseCalibrationStatus(msg); return
        }
        parseTelemetry(msg)
    }

    private fun parseTelemetry(raw: String) {
        var speed   = 0
        var bat     = 0f
        var batPct  = -1
        var batType = -1
        var brand   = ""
        // For example, SPD:12,BAT:7.4,BTP:80 gives speed 12, bat 7.4, batPct 80, batType -1 and an
        // empty brand; parts without exactly one colon and unknown keys are skipped, and a bad
        // number falls back to the default.
        raw.split(",").forEach { part ->
            val kv = part.split(":")
            if (kv.size == 2) when (kv[0].trim()) {
                "SPD" -> speed   = kv[1].trim().toIntOrNull() ?: 0
                "BAT" -> bat     = kv[1].trim().toFloatOrNull() ?: 0f
                "BTP" -> batPct  = kv[1].trim().toIntOrNull() ?: -1
                "BTY" -> batType = kv[1].trim().toIntOrNull() ?: -1
                "BRN" -> brand   = kv[1].trim()
            }
        }
        // These fields are set before the post, so readers on other threads see the new values
        // before the listener runs.
        speedReceived = speed
        batteryVoltage = bat
        handler.post { onTelemetryListener?.invoke(speed, bat, batPct, batType, brand) }
    }

    private fun parseCalibrationStatus(raw: String) {
        // These defaults apply to any missing or unreadable key: centre 90, range 0 to 180, no
        // reversal and battery code 2.
        var center = 90; var min = 0; var max = 180; var sRev = false; var gRev = false; var bat = 2
        // substring(4) drops the CAL: prefix; here pairs use '=' rather than ':', and SR or GR
        // count as reversed only when the value is exactly 1.
        raw.substring(4).split(",").forEach { part ->
            val kv = part.split("=")
            if (kv.size == 2) when (kv[0].trim()) {
                "CTR" -> center = kv[1].trim().toIntOrNull() ?: 90
                "MIN" -> min    = kv[1].trim().toIntOrNull() ?: 0
                "MAX" -> max    = kv[1].trim().toIntOrNull() ?: 180
                "SR"  -> sRev   = kv[1].trim() == "1"
                "GR"  -> gRev   = kv[1].trim() == "1"
                "BT"  -> bat    = kv[1].trim().toIntOrNull() ?: 2
            }
        }
        Log.d(TAG, "Calibration: CTR=$center MIN=$min MAX=$max SR=$sRev GR=$gRev BT=$bat")
        handler.post { onCalibrationResponse?.invoke(center, min, max, sRev, gRev, bat) }
    }

    fun stop() {
        isRunning = false
        // The interrupt does not unblock receive(), so the thread ends after its current 50 ms
        // timeout, and the finally block closes the socket. Clearing ioThread ends it even if
        // start() sets isRunning again before then.
        ioThread?.interrupt()
        ioThread = null
        // Освобождение MulticastLock
        try { multicastLock?.release() } catch (_: Exception) {}
        multicastLock = null
        Log.d(TAG, "UDP остановлен")
    }

    fun emergencyStop() {
        // Only the shared values change: a running loop sends GAS:0,STEER:90 on its next
        // non-calibration pass, and a stopped client sends nothing.
        gasValue = 0; steerValue = 90
    }
}

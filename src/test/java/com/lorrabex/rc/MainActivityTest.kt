/*
 * Drives MainActivity under Robolectric through the car list, network binding and app update. Each
 * test opens a fresh activity from the controller and feeds it shadowed Wi-Fi scan results,
 * connectivity callbacks or HTTP replies from a local server. It then runs the main looper so
 * posted work lands before asserting on views, dialogs and started intents. tearDown destroys the
 * activity, stops any server and clears the static bound network so the tests stay independent.
 */
package com.lorrabex.rc

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Looper
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork
import java.net.InetSocketAddress
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance per test, so each test gets its own controller and activity.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
    private var server: HttpServer? = null

    @After
    fun tearDown() {
        controller.pause().stop().destroy()
        server?.stop(0)
        // boundNetwork is reached through the class, not an instance, so it outlasts the activity
        // and would carry into the next test.
        MainActivity.boundNetwork = null
    }

    /**
     * level is signal strength in dBm, so a less negative value is stronger.
     */
    private fun network(ssid: String, level: Int) = ScanResult().apply { SSID = ssid; this.level = level }

    /**
     * visible() lays the views out, and the RecyclerView needs that before
     * findViewHolderForAdapterPosition returns rows.
     */
    private fun open(): MainActivity = controller.setup().visible().get()

    /** Grants location, scans and delivers [results] as Android does. */
    private fun scan(activity: MainActivity, vararg results: ScanResult): RecyclerView {
        // Granting first lets the click start a scan without the permission dialog; the results
        // are set after the click, and idle() runs the broadcast receiver.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        activity.findViewById<Button>(R.id.btnScan).performClick()
        shadowOf(wifi).setScanResults(results.toList())
        app.sendBroadcast(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
        shadowOf(Looper.getMainLooper()).idle()
        return activity.findViewById(R.id.rvCarList)
    }

    private fun rowText(list: RecyclerView, position: Int, id: Int) =
        list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(id).text.toString()

    private fun tapCar(list: RecyclerView, position: Int): ConnectivityManager.NetworkCallback {
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        // single() fails unless the tap registered exactly one network callback.
        return shadowOf(cm).networkCallbacks.single()
    }

    /**
     * Throws ClassCastException if the latest dialog is not an AppCompat AlertDialog; idle() then
     * runs whatever the click posted.
     */
    private fun pressPositive() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun latestMessage(): String =
        ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()

    @Test
    fun scanAsksForLocationThenListsNetworksStrongestFirst() {
        val activity = open()
        activity.findViewById<Button>(R.id.btnScan).performClick()
        // Without the permission, the first click shows the location rationale instead of
        // scanning, and its positive button leads to the system request.
        assertEquals(app.getString(R.string.perm_location_msg), latestMessage())
        pressPositive()
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in
            shadowOf(activity).lastRequestedPermission.requestedPermissions)

        // Three results go in and two rows come out: the blank SSID is dropped even though it is
        // strongest at -20, and CarB at -40 sorts above CarA at -70.
        val list = scan(activity, network("CarA", -70), network("", -20), network("CarB", -40))
        assertEquals(2, list.adapter!!.itemCount)
        assertEquals("CarB", rowText(list, 0, R.id.tvCarName))
        assertEquals("-40 dBm", rowText(list, 0, R.id.tvDbm))
        assertEquals("CarA", rowText(list, 1, R.id.tvCarName))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.emptyState).visibility)
    }

    @Test
    fun scanWithNothingFoundShowsEmptyState() {
        val activity = open()
        scan(activity)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.emptyState).visibility)
        assertEquals(app.getString(R.string.no_cars_found), activity.findViewById<TextView>(R.id.tvEmptyText).text.toString())
    }

    @Test
    fun tappingCarBindsItsNetworkAndOpensControlScreen() {
        val activity = open()
        val callback = tapCar(scan(activity, network("Car1", -50)), 0)
        assertTrue(callback is ModernWifiCallback)
        val net = ShadowNetwork.newInstance(7)
        // Calling onAvailable by hand stands in for the system; the activity must store the
        // network and bind the process to it.
        callback.onAvailable(net)
        assertEquals(net, MainActivity.boundNetwork)
        assertEquals(net, cm.boundNetworkForProcess)
        // The control screen is expected only once the looper's clock moves on, so 500 ms are run
        // before it is looked for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ControlActivity::class.java.name, started.component!!.className)
        assertEquals("Car1", started.getStringExtra("car_ssid"))
    }

    @Test
    fun unavailableNetworkPointsToWifiSettings() {
        val activity = open()
        tapCar(scan(activity, network("Car1", -50)), 0).onUnavailable()
        // The hint names the tapped SSID; its positive button opens the system Wi-Fi settings, and
        // the scan button must be usable again.
        assertEquals(app.getString(R.string.wifi_settings_hint, "Car1"), latestMessage())
        pressPositive()
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        assertTrue(activity.findViewById<Button>(R.id.btnScan).isEnabled)
    }

    @Test
    fun newCarConnectsInSetupMode() {
        val activity = open()
        val callback = tapCar(scan(activity, network("NEW_CAR", -30)), 0)
        // The SSID NEW_CAR puts the activity in setup mode, where onUnavailable shows no dialog
        // and a later onAvailable still opens the control screen.
        assertTrue(activity.isSetupMode)
        callback.onUnavailable()
        assertNull(ShadowDialog.getLatestDialog())
        callback.onAvailable(ShadowNetwork.newInstance(8))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals("NEW_CAR", shadowOf(activity).nextStartedActivity.getStringExtra("car_ssid"))
    }

    @Test
    fun needRescanAfterFactoryResetScansAgainOnce() {
        // The prefs file name and key must match what MainActivity reads; with location already
        // granted, opening the screen starts a scan at once and clears the flag.
        val prefs = app.getSharedPreferences("pult_rc_prefs", Context.MODE_PRIVATE)
        prefs.edit().putBoolean("need_rescan", true).apply()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = open()
        assertEquals(app.getString(R.string.scanning), activity.findViewById<TextView>(R.id.tvStatus).text.toString())
        assertTrue(!prefs.getBoolean("need_rescan", false))
    }

    // === Update ===

    private fun serve(status: Int, body: ByteArray) {
        // Loopback port 8765 and the path /app.apk are where these tests expect the app's download
        // to go.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 8765), 0).apply {
            createContext("/app.apk") { ex ->
                ex.sendResponseHeaders(status, if (status == 200) body.size.toLong() else -1)
                ex.responseBody.use { it.write(if (status == 200) body else ByteArray(0)) }
            }
            start()
        }
    }

    /** Presses the update button and runs the UI until the update ends; returns each status shown. */
    private fun update(activity: MainActivity): List<String> {
        // A TextWatcher records every status text, including short-lived ones such as the 100%
        // progress that polling could miss.
        val shown = ArrayList<String>()
        val status = activity.findViewById<TextView>(R.id.tvUpdateStatus)
        status.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) { shown.add(s.toString()) }
        })
        val button = activity.findViewById<Button>(R.id.bnUpdate)
        button.performClick()
        assertEquals(View.GONE, button.visibility)
        val end = System.nanoTime() + 5_000_000_000L
        // Real sleeps let the download advance between idle() calls; the loop stops on the error
        // prefix or the installing status, or after 5 s.
        while (System.nanoTime() < end && shown.none { it.startsWith("Ошибка") || it == "Установка..." }) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // The progress bar must be hidden again however the update ended.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.updateProgress).visibility)
        return shown
    }

    @Test
    fun updateDownloadsApkAndInstallsItThroughFileProvider() {
        serve(200, ByteArray(20000) { it.toByte() })
        val activity = open()
        val shown = update(activity)
        assertTrue(shown.toString(), "Загрузка: 100%" in shown)
        assertEquals("Установка...", shown.last())
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK is exposed through the app's FileProvider authority, and the read grant lets the
        // installer open that content URI.
        assertEquals("content://com.lorrabex.rc.provider/update/update.apk", install.data.toString())
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun updateFileMissingOrServerDownShowsMessageAndButtonAgain() {
        serve(404, ByteArray(0))
        val activity = open()
        assertEquals("Ошибка: файл не найден", update(activity).last())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.bnUpdate).visibility)

        // Stopping the server turns the next attempt into a connection failure, which is reported
        // with the download-error prefix rather than as file-not-found.
        server!!.stop(0)
        assertTrue(update(activity).last().startsWith("Ошибка загрузки: "))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.bnUpdate).visibility)
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}

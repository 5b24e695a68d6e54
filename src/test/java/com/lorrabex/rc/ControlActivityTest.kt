package com.lorrabex.rc

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.switchmaterial.SwitchMaterial
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLegacyCanvas
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.time.Duration
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowResolvingNetwork::class])
class ControlActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("car_settings", Context.MODE_PRIVATE)
    private val controllers = ArrayList<ActivityController<ControlActivity>>()
    private val car = FakeCar()

    @After
    fun tearDown() {
        controllers.forEach { it.pause().stop().destroy() }
        car.close()
        MainActivity.boundNetwork = null
        // The IO thread ends on its next 50 ms receive timeout.
        Thread.sleep(120)
    }

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Opens the screen as the launcher does, bound to the car's network, and lets the UDP client start (1 s). */
    private fun open(ssid: String = "Car1"): ControlActivity {
        MainActivity.boundNetwork = ShadowNetwork.newInstance(1)
        val intent = Intent(app, ControlActivity::class.java).putExtra("car_ssid", ssid)
        val controller = Robolectric.buildActivity(ControlActivity::class.java, intent).setup().visible()
        controllers.add(controller)
        idle(1000)
        return controller.get()
    }

    private fun <T : View> ControlActivity.view(id: Int): T = findViewById(id)

    private fun drag(view: View, x0: Float, y0: Float, x1: Float, y1: Float, release: Boolean = true) {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x1, y1, 0))
        if (release) view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x1, y1, 0))
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun chooseItem(position: Int) {
        shadowOf(dialog().listView).performItemClick(position)
        idle()
    }

    private fun background(view: View) = shadowOf(view.background as BitmapDrawable).createdFromResId

    private fun speedTarget(activity: ControlActivity): Int =
        SpeedometerView::class.java.getDeclaredField("targetSpeed").run { isAccessible = true; getInt(activity.view(R.id.speedometer)) }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun opensWithCarSavedBatteryAndBrandAndClosesWithoutSsid() {
        prefs.edit().putInt("bat_type_Car1", 3).putString("brand_Car1", "Audi").apply()
        val activity = open()
        val info = app.packageManager.getActivityInfo(activity.componentName, 0)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, info.screenOrientation)
        val screenWidth = activity.window.decorView.width
        for (id in listOf(R.id.tvCarName, R.id.btnDisconnect)) {
            val view = activity.view<View>(id)
            val location = IntArray(2).also { view.getLocationOnScreen(it) }
            assertTrue(view.width > 0 && location[0] >= 0 && location[0] + view.width <= screenWidth)
        }
        assertEquals("Car1", activity.view<TextView>(R.id.tvCarName).text.toString())
        assertEquals("12В", activity.view<Button>(R.id.btnBatType).text.toString())
        assertEquals("Audi", activity.view<SteeringWheelView>(R.id.steeringWheel).carBrand)

        val bare = Robolectric.buildActivity(ControlActivity::class.java).setup()
        controllers.add(bare)
        assertTrue(bare.get().isFinishing)
    }

    @Test
    fun gasSliderDrivesTheCarAndSpeedometerShowsReverseCappedAt50() {
        val activity = open()
        val slider = activity.view<GasSliderView>(R.id.gasSlider)
        drag(slider, 10f, slider.height / 2f, 10f, slider.height.toFloat(), release = false)
        car.awaitDrive { gas, _ -> gas == -255 }
        assertEquals(50, speedTarget(activity))
        // At 50 the needle lies along the tick of the scale's "50" label (the third tick).
        idle(1000)
        val canvas = Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888))
        activity.view<SpeedometerView>(R.id.speedometer).apply { layout(0, 0, 400, 300) }.draw(canvas)
        val lines = shadowOf(canvas) as ShadowLegacyCanvas
        fun angle(i: Int) = lines.getDrawnLine(i).run { Math.toDegrees(atan2((stopY - startY).toDouble(), (stopX - startX).toDouble())) }
        assertEquals(angle(2), angle(lines.linePaintHistoryCount - 1), 0.5)
        drag(slider, 10f, slider.height / 2f, 10f, slider.height / 4f, release = false)
        car.awaitDrive { gas, _ -> gas == slider.gasValue && gas > 100 }
        assertEquals(slider.gasValue, speedTarget(activity))
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10f, 10f, 0))
        assertEquals(0, slider.gasValue)
    }

    @Test
    fun wheelDragSteersTheCarAndReturnsTo90() {
        val activity = open()
        val wheel = activity.view<SteeringWheelView>(R.id.steeringWheel)
        drag(wheel, wheel.width / 2f, 50f, wheel.width / 2f - wheel.width * 0.3f, 50f, release = false)
        assertEquals(45, wheel.steerValue)
        car.awaitDrive { _, steer -> steer == 45 }
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 50f, 0))
        idle(500)
        assertEquals(90, wheel.steerValue)
        car.awaitDrive { _, steer -> steer == 90 }
    }

    @Test
    fun tiltSteersWithGyroOnAndRecentresWhenOff() {
        val sm = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
        shadowOf(sm).addSensor(sensor)
        val activity = open()
        val wheel = activity.view<SteeringWheelView>(R.id.steeringWheel)
        val gyro = activity.view<SwitchMaterial>(R.id.switchGyro)
        gyro.isChecked = true
        assertFalse(wheel.isEnabled)
        fun tilt(deg: Double) = shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(sensor).setTimestamp(1).setValues(floatArrayOf(sin(Math.toRadians(deg) / 2).toFloat(), 0f, 0f,
                cos(Math.toRadians(deg) / 2).toFloat())).build())
        repeat(30) { tilt(0.0) }
        assertEquals(90, wheel.steerValue)
        repeat(20) { tilt(20.0) }
        assertTrue(wheel.steerValue > 120)
        car.awaitDrive { _, steer -> steer == wheel.steerValue }

        gyro.isChecked = false
        assertEquals(90, wheel.steerValue)
        assertTrue(wheel.isEnabled)
        car.awaitDrive { _, steer -> steer == 90 }

        // Calibrating while held at 20° from a centre taken at 10° makes 20° the new zero.
        val helper = GyroscopeHelper(app).apply { start() }
        repeat(30) { tilt(10.0) }
        repeat(20) { tilt(20.0) }
        assertNotEquals(0f, helper.tiltX)
        helper.calibrate()
        repeat(20) { tilt(20.0) }
        assertEquals(0f, helper.tiltX, 0.5f)
        helper.stop()
    }

    @Test
    fun telemetryUpdatesGaugeBrandBatteryAndDotThenSilenceMarksLinkLostOnce() {
        car.telemetry = "SPD:10,BAT:11.1,BTP:44,BTY:3,BRN:Lada"
        val activity = open()
        val wheel = activity.view<SteeringWheelView>(R.id.steeringWheel)
        car.await("a reply") { true }
        val end = System.nanoTime() + 3_000_000_000L
        while (wheel.carBrand.isEmpty() && System.nanoTime() < end) { Thread.sleep(20); idle() }
        assertEquals("Lada", wheel.carBrand)
        assertEquals("Lada", prefs.getString("brand_Car1", ""))
        assertEquals(44, activity.view<FuelGaugeView>(R.id.fuelGauge).percent)
        assertEquals("12В", activity.view<Button>(R.id.btnBatType).text.toString())
        assertEquals(3, prefs.getInt("bat_type_Car1", 2))
        assertEquals(R.drawable.bg_dot_connected, background(activity.view(R.id.viewConnected)))

        car.telemetry = null
        Thread.sleep(5600)
        idle()
        assertEquals(R.drawable.bg_dot_disconnected, background(activity.view(R.id.viewConnected)))
        assertEquals(1, ShadowToast.shownToastCount())
        assertEquals("Потеряна связь с машинкой", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun linkThatCannotOpenIsMarkedLostAndRestartKeepsOneLoop() {
        DatagramSocket(null).use { taken ->
            taken.bind(InetSocketAddress(UdpClient.LOCAL_PORT))
            val activity = open()
            Thread.sleep(200)
            idle()
            assertEquals(R.drawable.bg_dot_disconnected, background(activity.view(R.id.viewConnected)))
            assertEquals("Потеряна связь с машинкой", ShadowToast.getTextOfLatestToast())
        }

        val client = UdpClient(app)
        client.start()
        Thread.sleep(200)
        client.stop()
        client.start()
        Thread.sleep(300)
        val loops = Thread.getAllStackTraces().values.count { trace -> trace.any { it.className.startsWith(UdpClient::class.java.name) } }
        client.stop()
        assertEquals(1, loops)
    }

    @Test
    fun telemetryAndCalibrationParsingSkipsBadFields() {
        prefs.edit().putString("brand_Car1", "BMW").apply()
        car.telemetry = "SPD:x, BAT: 7.4 ,BTY:oops,FOO:1,BRN:A:B"
        car.calStatus = "CAL:CTR=abc,MIN=5,MAX:170,SR=1,XX=3"
        val activity = open()
        car.await("a reply") { true }
        val gauge = activity.view<FuelGaugeView>(R.id.fuelGauge)
        val end = System.nanoTime() + 3_000_000_000L
        while (gauge.percent == 0 && System.nanoTime() < end) { Thread.sleep(20); idle() }
        // BAT trimmed to 7.4 V; BTY unreadable (-1) counts as AUTO and keeps the button; BRN with ':' is skipped.
        assertEquals(44, gauge.percent)
        assertEquals("8В", activity.view<Button>(R.id.btnBatType).text.toString())
        assertEquals("BMW", activity.view<SteeringWheelView>(R.id.steeringWheel).carBrand)

        activity.view<View>(R.id.btnCalibration).performClick()
        car.awaitCommand("CAL:status")
        val center = activity.view<TextView>(R.id.tvCalCenter)
        while (center.text.isEmpty() && System.nanoTime() < end + 3_000_000_000L) { Thread.sleep(20); idle() }
        assertEquals("90", center.text.toString())
        assertEquals("5", activity.view<TextView>(R.id.tvCalMin).text.toString())
        assertEquals("180", activity.view<TextView>(R.id.tvCalMax).text.toString())
        assertEquals("ВКЛ", activity.view<TextView>(R.id.tvCalSteerRev).text.toString())
    }

    @Test
    fun headlightToggleSendsLightsAndSwapsIcon() {
        val activity = open()
        val icon = activity.view<ImageView>(R.id.headlightIcon)
        assertEquals(R.drawable.ic_low_beam, shadowOf(icon.drawable as BitmapDrawable).createdFromResId)
        activity.view<View>(R.id.btnHeadlights).performClick()
        car.awaitCommand("CAL:lights:1")
        assertEquals(R.drawable.ic_low_beam_off, shadowOf(icon.drawable as BitmapDrawable).createdFromResId)
        assertEquals(R.drawable.bg_headlight_toggle_off, background(activity.view(R.id.headlightToggleBg)))
        activity.view<View>(R.id.btnHeadlights).performClick()
        car.awaitCommand("CAL:lights:0")
        assertEquals(R.drawable.ic_low_beam, shadowOf(icon.drawable as BitmapDrawable).createdFromResId)
    }

    @Test
    fun batteryTypeIsSentKeptPerCarAndSentAgainOnConnect() {
        val activity = open()
        car.awaitCommand("CAL:batt:2")
        activity.view<Button>(R.id.btnBatType).performClick()
        chooseItem(1)
        car.awaitCommand("CAL:batt:1")
        assertEquals("4В", activity.view<Button>(R.id.btnBatType).text.toString())
        assertEquals(1, prefs.getInt("bat_type_Car1", 2))
        assertEquals(2, prefs.getInt("bat_type_Car2", 2))

        controllers.removeAt(0).pause().stop().destroy()
        Thread.sleep(120)
        car.received.clear()
        open()
        car.awaitCommand("CAL:batt:1")
    }

    @Test
    fun pinsDialogChecksFieldsSendsAndKeepsPinsAndResets() {
        val activity = open()
        activity.view<View>(R.id.btnPins).performClick()
        val pins = listOf(R.id.etPinM1, R.id.etPinM2, R.id.etPinSv, R.id.etPinFl, R.id.etPinRl, R.id.etPinBat)
        fun field(i: Int) = dialog().findViewById<EditText>(pins[i])!!
        fun apply(values: List<String>) {
            values.forEachIndexed { i, v -> field(i).setText(v) }
            dialog().findViewById<Button>(R.id.btnPinsApply)!!.performClick()
            idle()
        }
        apply(listOf("1", "2", "", "4", "5", "-1"))
        assertEquals("Заполните все поля!", ShadowToast.getTextOfLatestToast())
        apply(listOf("1", "-2", "3", "4", "5", "-1"))
        assertEquals("Неверные пины!", ShadowToast.getTextOfLatestToast())
        apply(listOf("1", "2", "3", "4", "5", "-1"))
        car.awaitCommand("CAL:pins:m1:1,m2:2,sv:3,fl:4,rl:5,bat:-1")
        assertEquals("1,2,3,4,5,-1", prefs.getString("pins_Car1", ""))
        assertFalse(car.received.any { it.startsWith("CAL:pins:m1:1,m2:-2") })

        activity.view<View>(R.id.btnPins).performClick()
        assertEquals("3", field(2).text.toString())
        dialog().findViewById<Button>(R.id.btnPinsReset)!!.performClick()
        car.awaitCommand("CAL:pins:reset")
        assertFalse(prefs.contains("pins_Car1"))
    }

    @Test
    fun calibrationOverlayShowsCarStatusAndFactoryResetClosesScreen() {
        car.calStatus = "CAL:CTR=92,MIN=10,MAX=170,SR=1,GR=0,BT=2"
        val activity = open()
        activity.view<View>(R.id.btnCalibration).performClick()
        assertEquals(View.VISIBLE, activity.view<View>(R.id.calibrationOverlay).visibility)
        car.awaitCommand("CAL:status")
        val steerRev = activity.view<SwitchMaterial>(R.id.switchCalSteerRev)
        val end = System.nanoTime() + 3_000_000_000L
        while (!steerRev.isChecked && System.nanoTime() < end) { Thread.sleep(20); idle() }
        assertEquals("92", activity.view<TextView>(R.id.tvCalCenter).text.toString())
        assertEquals("170", activity.view<TextView>(R.id.tvCalMax).text.toString())
        assertEquals("ВКЛ", activity.view<TextView>(R.id.tvCalSteerRev).text.toString())
        assertEquals("ВЫКЛ", activity.view<TextView>(R.id.tvCalGasRev).text.toString())

        activity.view<View>(R.id.btnCalCenter).performClick()
        car.awaitCommand("CAL:center")
        activity.view<View>(R.id.switchCalGasRev).performClick()
        car.awaitCommand("CAL:grev:1")
        assertFalse(car.received.any { it.startsWith("CAL:srev") })

        activity.view<View>(R.id.btnCalReset).performClick()
        idle(400)
        car.await("three resets") { car.received.count { it == "CAL:reset" } == 3 }
        assertFalse(activity.isFinishing)
        idle(1600)
        assertTrue(app.getSharedPreferences("pult_rc_prefs", Context.MODE_PRIVATE).getBoolean("need_rescan", false))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun newCarDialogsSendBrandAndNameThenClose() {
        val activity = open("NEW_CAR")
        idle(1000)
        fun name(text: String) {
            val edit = dialog().findViewById<android.view.ViewGroup>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as EditText
            edit.setText(text)
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
        }
        name("   ")
        assertEquals("Введите имя (1-19 символов)", ShadowToast.getTextOfLatestToast())
        name("My Car")
        chooseItem(8)
        car.awaitCommand("CAL:brand:8")
        idle(200)
        car.awaitCommand("CAL:name:My_Car")
        assertEquals("Lada", prefs.getString("brand_NEW_CAR", ""))
        idle(3000)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backClosesOverlayFirstThenScreenAndDisconnectClosesIt() {
        val activity = open()
        val slider = activity.view<GasSliderView>(R.id.gasSlider)
        drag(slider, 10f, slider.height / 2f, 10f, 0f, release = false)
        car.awaitDrive { gas, _ -> gas == 255 }
        controllers[0].pause()
        car.received.clear()
        car.awaitDrive { gas, _ -> gas == 0 }
        controllers[0].resume()

        activity.view<View>(R.id.btnCalibration).performClick()
        activity.onBackPressed()
        assertEquals(View.GONE, activity.view<View>(R.id.calibrationOverlay).visibility)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)

        val other = open("Car2")
        other.view<View>(R.id.btnDisconnect).performClick()
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(other.isFinishing)
    }
}

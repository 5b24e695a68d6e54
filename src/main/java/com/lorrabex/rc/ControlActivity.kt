/*
 * Runs the driving screen for one car, identified by the SSID passed in the launch intent. The gas
 * slider, steering wheel and tilt sensor feed the gasValue and steerValue fields of a UdpClient.
 * Settings and one-off actions (calibration, headlights, battery type, pins, naming a new car) go
 * out as text commands through sendCal, and changes are usually followed 200 ms later by a
 * "status" request so the calibration overlay refreshes from the reply. The client's telemetry,
 * calibration and connection-loss callbacks wrap their view work in runOnUiThread. Battery type,
 * brand and pin layout are stored per car in the "car_settings" preferences under keys ending in
 * the SSID, so carSsid must be set before any load or save.
 */
package com.lorrabex.rc

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.switchmaterial.SwitchMaterial

/**
 * Every view field is nullable and accessed with ?., so a view id missing from the layout leaves
 * that feature inert instead of crashing.
 */
class ControlActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "ControlActivity"
    }

    /**
     * Created in initUdp and set to null in onDestroy. Each use goes through ?., so calls made
     * before creation or after destruction do nothing.
     */
    private var udpClient: UdpClient? = null
    private var gyroHelper: GyroscopeHelper? = null

    private var gasSlider: GasSliderView? = null
    private var speedometer: SpeedometerView? = null
    private var fuelGauge: FuelGaugeView? = null
    private var steeringWheel: SteeringWheelView? = null
    private var btnBatType: Button? = null

    private var switchGyro: SwitchMaterial? = null
    private var btnDisconnect: Button? = null
    private var tvCarName: TextView? = null
    private var btnCalibration: ImageButton? = null
    private var btnBack: View? = null
    private var btnPins: ImageButton? = null
    private var btnHeadlights: FrameLayout? = null
    private var headlightToggleBg: View? = null
    private var headlightIcon: ImageView? = null
    private var viewConnected: View? = null

    /**
     * True means the "auto" headlight mode. The click handler flips this flag and sends lights:0
     * when it is true and lights:1 when it is false.
     */
    private var headlightsOn = true

    // Calibration views
    private var calibrationOverlay: View? = null
    private var tvCalCenter: TextView? = null
    private var tvCalMin: TextView? = null
    private var tvCalMax: TextView? = null
    private var tvCalSteerRev: TextView? = null
    private var tvCalGasRev: TextView? = null
    private var switchCalSteerRev: SwitchMaterial? = null
    private var switchCalGasRev: SwitchMaterial? = null
    /**
     * Set only while updateCalibrationUI sets the switches from a car reply. Without it, their
     * change listeners would send srev/grev back to the car, plus another status request.
     */
    private var calUpdatingUI = false

    /**
     * Bound to the main looper, so every delayed post below runs on the UI thread. onDestroy
     * clears all pending posts from it.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var isRunning = false
    private var carSsid = ""
    /**
     * Set by the first onConnectionLost and cleared in onResume. While it is true, telemetry does
     * not turn the status dot back to connected.
     */
    private var connectionLost = false

    /**
     * Index into batTypeLabels, 0..3. It starts at 2 (the "8В" label) and is replaced by the saved
     * value or by telemetry.
     */
    private var currentBatType = 2
    private var savedBrand = ""
    // 0=AUTO, 1=4В, 2=8В, 3=12В
    private val batTypeLabels = arrayOf("АВТО", "4В", "8В", "12В")

    private fun getPrefs() = getSharedPreferences("car_settings", Context.MODE_PRIVATE)
    /**
     * Keys are suffixed with the SSID, so each car keeps its own values. For SSID "Car1" the key
     * is "bat_type_Car1".
     */
    private fun getBatKey() = "bat_type_$carSsid"
    private fun getBrandKey() = "brand_$carSsid"

    /**
     * Falls back to 2 when this car has no stored value.
     */
    private fun loadBatType() { currentBatType = getPrefs().getInt(getBatKey(), 2) }
    private fun saveBatType(type: Int) { currentBatType = type; getPrefs().edit().putInt(getBatKey(), type).apply() }
    /**
     * Returns "" when nothing is stored; the elvis operator also covers a null read.
     */
    private fun loadBrand(): String = getPrefs().getString(getBrandKey(), "") ?: ""
    private fun saveBrand(brand: String) { getPrefs().edit().putString(getBrandKey(), brand).apply() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        carSsid = intent.getStringExtra("car_ssid") ?: ""
        // Without an SSID the per-car preference keys would have no suffix, so the screen closes
        // before anything is loaded.
        if (carSsid.isEmpty()) { finish(); return }
        // Must run before initViews, which uses currentBatType to label the battery button.
        loadBatType()
        savedBrand = loadBrand()

        // A layout inflation failure is logged, shown as a toast and ends the activity instead of
        // crashing it.
        try {
            setContentView(R.layout.activity_control)
        } catch (e: Exception) {
            Log.e(TAG, "setContentView crash: ${e.message}", e)
            Toast.makeText(this, "Ошибка загрузки: ${e.message}", Toast.LENGTH_LONG).show()
            finish(); return
        }

        try {
            // initViews looks up btnCalibration, and initCalibration then attaches its listener,
            // so this order is required.
            initViews()
            initCalibration()
        } catch (e: Exception) {
            Log.e(TAG, "initViews error: ${e.message}", e)
            Toast.makeText(this, "Ошибка инициализации: ${e.message}", Toast.LENGTH_LONG).show()
            finish(); return
        }
        // Runs after the views exist because the client callbacks write to the speedometer, gauge,
        // wheel and status dot.
        initUdp()
        initGyro()
        // A car with the SSID NEW_CAR (any letter case) opens the naming flow two seconds after
        // the screen opens.
        if (carSsid.equals("NEW_CAR", ignoreCase = true)) {
            handler.postDelayed({ showSetupNameDialog() }, 2000)
        }
    }

    private fun initViews() {
        tvCarName = findViewById(R.id.tvCarName)
        fuelGauge = findViewById(R.id.fuelGauge)
        btnBatType = findViewById(R.id.btnBatType)
        btnDisconnect = findViewById(R.id.btnDisconnect)
        btnBack = findViewById(R.id.btnBack)
        viewConnected = findViewById(R.id.viewConnected)
        switchGyro = findViewById(R.id.switchGyro)
        btnCalibration = findViewById(R.id.btnCalibration)
        btnPins = findViewById(R.id.btnPins)
        btnHeadlights = findViewById(R.id.btnHeadlights)
        headlightToggleBg = findViewById(R.id.headlightToggleBg)
        headlightIcon = findViewById(R.id.headlightIcon)
        gasSlider = findViewById(R.id.gasSlider)
        speedometer = findViewById(R.id.speedometer)
        steeringWheel = findViewById(R.id.steeringWheel)

        tvCarName?.text = carSsid
        btnBatType?.text = batTypeLabels[currentBatType]
        btnBatType?.setOnClickListener { showBatTypeDialog() }

        // Restores the brand stored for this car, if one is stored. Telemetry may replace it
        // later.
        if (savedBrand.isNotEmpty()) steeringWheel?.carBrand = savedBrand

        // Газ: отправляем сразу + обновляем спидометр
        gasSlider?.setOnGasChangeListener { value ->
            udpClient?.gasValue = value
            // Reverse shows as a positive speed capped at 50. For example, -80 shows 50, -30 shows
            // 30 and 70 shows 70.
            val dispSpd = if (value < 0) Math.min(-value, 50) else value
            speedometer?.setSpeed(dispSpd)
        }

        steeringWheel?.onSteerChangeListener = { value ->
            if (switchGyro?.isChecked != true) {
                udpClient?.steerValue = value
            }
        }
        // Errors while starting or stopping the sensor are only logged, so the switch can show a
        // state the sensor did not reach.
        switchGyro?.setOnCheckedChangeListener { _, isChecked ->
            try {
                if (isChecked) {
                    gyroHelper?.start()
                    // The wheel is disabled while tilt control is on. It still follows the tilt,
                    // because the tilt callback calls setSteerValue on it.
                    steeringWheel?.isEnabled = false
                    Toast.makeText(this, "Гироскоп включён!", Toast.LENGTH_SHORT).show()
                } else {
                    gyroHelper?.stop()
                    steeringWheel?.isEnabled = true
                    // Turning tilt control off recentres both the wheel and the outgoing steer
                    // value to 90, the midpoint of the 0..180 range used by the tilt mapping.
                    steeringWheel?.setSteerValue(90)
                    udpClient?.steerValue = 90
                }
            } catch (e: Exception) {
                Log.e(TAG, "gyro toggle error: ${e.message}")
            }
        }

        // Фары
        updateHeadlightsButton()
        btnHeadlights?.setOnClickListener {
            // The flag is flipped first, so the icon, the sent command and the toast all reflect
            // the new state.
            headlightsOn = !headlightsOn
            updateHeadlightsButton()
            // lights:0=AUTO, lights:1=OFF
            sendCal("lights:${if (!headlightsOn) 1 else 0}")
            Toast.makeText(this, if (headlightsOn) "Фары: авто" else "Фары: выкл", Toast.LENGTH_SHORT).show()
        }

        // Пины
        btnPins?.setOnClickListener { showPinsDialog() }

        btnDisconnect?.setOnClickListener { showDisconnectDialog() }
        btnBack?.setOnClickListener { finish() }
    }

    private fun initCalibration() {
        calibrationOverlay = findViewById(R.id.calibrationOverlay)
        tvCalCenter = findViewById(R.id.tvCalCenter)
        tvCalMin = findViewById(R.id.tvCalMin)
        tvCalMax = findViewById(R.id.tvCalMax)
        tvCalSteerRev = findViewById(R.id.tvCalSteerRev)
        tvCalGasRev = findViewById(R.id.tvCalGasRev)
        switchCalSteerRev = findViewById(R.id.switchCalSteerRev)
        switchCalGasRev = findViewById(R.id.switchCalGasRev)

        // Opening the overlay requests status so the centre, limit and reverse fields are filled
        // from the car's reply.
        btnCalibration?.setOnClickListener {
            showCalibration(true)
            sendCal("status")
        }

        findViewById<ImageButton>(R.id.btnCalClose)?.setOnClickListener { showCalibration(false) }
        // Each capture command is followed by a status request 200 ms later, so the overlay shows
        // the value the car now holds.
        findViewById<Button>(R.id.btnCalCenter)?.setOnClickListener {
            sendCal("center")
            handler.postDelayed({ sendCal("status") }, 200)
            Toast.makeText(this, "Центр сохранён", Toast.LENGTH_SHORT).show()
        }
        findViewById<Button>(R.id.btnCalMaxL)?.setOnClickListener {
            sendCal("maxl")
            handler.postDelayed({ sendCal("status") }, 200)
            Toast.makeText(this, "Макс. влево сохранён", Toast.LENGTH_SHORT).show()
        }
        findViewById<Button>(R.id.btnCalMaxR)?.setOnClickListener {
            sendCal("maxr")
            handler.postDelayed({ sendCal("status") }, 200)
            Toast.makeText(this, "Макс. вправо сохранён", Toast.LENGTH_SHORT).show()
        }

        // Reacts only to user changes. Programmatic changes made in updateCalibrationUI are
        // skipped by the calUpdatingUI guard.
        switchCalSteerRev?.setOnCheckedChangeListener { _, isChecked ->
            if (!calUpdatingUI) {
                sendCal("srev:${if (isChecked) 1 else 0}")
                handler.postDelayed({ sendCal("status") }, 200)
            }
        }
        switchCalGasRev?.setOnCheckedChangeListener { _, isChecked ->
            if (!calUpdatingUI) {
                sendCal("grev:${if (isChecked) 1 else 0}")
                handler.postDelayed({ sendCal("status") }, 200)
            }
        }

        // Sends save, then closes the overlay 300 ms later.
        findViewById<Button>(R.id.btnCalSave)?.setOnClickListener {
            sendCal("save")
            Toast.makeText(this, "Сохранено!", Toast.LENGTH_SHORT).show()
            handler.postDelayed({ showCalibration(false) }, 300)
        }

        // Sends reset at 0, 200 and 400 ms. At 2 s it stops the client, drops the network binding,
        // disconnects Wi-Fi, sets need_rescan and closes the screen.
        findViewById<Button>(R.id.btnCalReset)?.setOnClickListener {
            Toast.makeText(this, "Сброс на заводские...", Toast.LENGTH_SHORT).show()
            sendCal("reset")
            handler.postDelayed({ sendCal("reset") }, 200)
            handler.postDelayed({ sendCal("reset") }, 400)
            handler.postDelayed({
                // emergencyStop is called before stop, and any exception is ignored so the
                // teardown continues.
                try { udpClient?.emergencyStop(); udpClient?.stop() } catch (_: Exception) {}
                MainActivity.boundNetwork = null
                val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                // Passing null removes the process-wide network binding, so later traffic uses the
                // default network.
                cm.bindProcessToNetwork(null)
                val wm = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                wm.disconnect()
                // This flag goes into "pult_rc_prefs", a different file from the per-car
                // "car_settings".
                getSharedPreferences("pult_rc_prefs", Context.MODE_PRIVATE)
                    .edit().putBoolean("need_rescan", true).apply()
                finish()
            }, 2000)
        }
    }

    private fun showCalibration(show: Boolean) {
        // GONE removes the overlay from layout, not just from view.
        calibrationOverlay?.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Only redraws from headlightsOn. It is called once during setup so the first state is shown
     * before any click.
     */
    private fun updateHeadlightsButton() {
        headlightToggleBg?.setBackgroundResource(
            if (headlightsOn) R.drawable.bg_headlight_toggle_on else R.drawable.bg_headlight_toggle_off
        )
        headlightIcon?.setImageResource(
            if (headlightsOn) R.drawable.ic_low_beam else R.drawable.ic_low_beam_off
        )
    }

    /**
     * Adds the "CAL:" prefix, so sendCal("status") passes "CAL:status". It does nothing while
     * udpClient is null.
     */
    private fun sendCal(cmd: String) {
        udpClient?.sendCalibrationCommand("CAL:$cmd")
    }

    /**
     * Writes the car's reported calibration into the overlay. The switches are set inside the
     * guard so they do not echo commands back.
     */
    private fun updateCalibrationUI(center: Int, min: Int, max: Int, srev: Boolean, grev: Boolean, batType: Int) {
        calUpdatingUI = true
        tvCalCenter?.text = center.toString()
        tvCalMin?.text = min.toString()
        tvCalMax?.text = max.toString()
        tvCalSteerRev?.text = if (srev) "ВКЛ" else "ВЫКЛ"
        tvCalGasRev?.text = if (grev) "ВКЛ" else "ВЫКЛ"
        switchCalSteerRev?.isChecked = srev
        switchCalGasRev?.isChecked = grev
        calUpdatingUI = false
    }

    private fun initUdp() {
        udpClient = UdpClient(this).apply {
            onTelemetryListener = { speed, battery, batteryPct, batType, brand ->
                runOnUiThread {
                    try {
                        Log.d(TAG, "TELEMETRY: speed=$speed bat=${battery}% $brand")

                        // Спидометр: отображаем текущий газ (назад не более 50)
                        val currentGas = udpClient?.gasValue ?: 0
                        val dispSpeed = when {
                            currentGas > 0 -> currentGas
                            currentGas < 0 -> Math.min(-currentGas, 50)
                            else -> 0
                        }
                        speedometer?.setSpeed(dispSpeed)

                        // Батарея: напряжение в V
                        try {
                            fuelGauge?.setVoltage(battery)
                            fuelGauge?.setBatType(batType)
                        } catch (_: Exception) {}

                        // A non-empty reported brand always updates the wheel, but it is written
                        // to preferences only when it differs from the stored one.
                        if (brand.isNotEmpty()) {
                            steeringWheel?.carBrand = brand
                            if (brand != savedBrand) { savedBrand = brand; saveBrand(brand) }
                        }

                        // Синхрон выбранного типа АКБ со SSR
                        if (batType in 0..3 && batType != currentBatType) {
                            currentBatType = batType
                            btnBatType?.text = batTypeLabels[batType]
                            saveBatType(batType)
                        }

                        // Skipped after a connection loss until onResume clears the flag.
                        if (!connectionLost) {
                            viewConnected?.setBackgroundResource(R.drawable.bg_dot_connected)
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "telemetry error: ${e.message}")
                    }
                }
            }
            // The car's calibration reply is forwarded to the UI thread and shown in the overlay.
            onCalibrationResponse = { center, min, max, srev, grev, bat ->
                runOnUiThread { updateCalibrationUI(center, min, max, srev, grev, bat) }
            }
            // Only the first loss shows a toast. Later losses are ignored until onResume resets
            // the flag.
            onConnectionLost = {
                runOnUiThread {
                    if (!connectionLost) {
                        connectionLost = true
                        try { viewConnected?.setBackgroundResource(R.drawable.bg_dot_disconnected) } catch (_: Exception) {}
                        Toast.makeText(this@ControlActivity, "Потеряна связь с машинкой", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
        // The client starts one second after creation, then immediately receives the stored
        // battery type, so the car learns the local choice on connect.
        handler.postDelayed({
            try {
                udpClient?.start()
                isRunning = true
                // Отправляем сохранённый тип АКБ при подключении
                sendCal("batt:$currentBatType")
            } catch (e: Exception) {
                Log.e(TAG, "UDP start error: ${e.message}")
            }
        }, 1000)
    }

    private fun initGyro() {
        try {
            gyroHelper = GyroscopeHelper(this).apply {
                onTiltListener = { tiltX ->
                    val servoAngle = (90f + (tiltX * 90f / 90f)).toInt().coerceIn(0, 180)
                    udpClient?.steerValue = servoAngle
                    runOnUiThread {
                        try { steeringWheel?.setSteerValue(servoAngle) } catch (_: Exception) {}
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "gyro init error: ${e.message}")
        }
    }

    /**
     * The input filter caps the name at 19 characters. Trimming and replacing spaces turns " My
     * Car " into "My_Car".
     */
    private fun showSetupNameDialog() {
        val etName = EditText(this).apply {
            hint = "MyCar"
            setSingleLine(true)
            setPadding(48, 16, 48, 16)
            textSize = 18f
            filters = arrayOf(InputFilter.LengthFilter(19))
        }
        AlertDialog.Builder(this)
            .setTitle("Новая машинка")
            .setMessage("Введите имя для WiFi подключения (без пробелов):")
            .setView(etName)
            .setPositiveButton("Далее") { _, _ ->
                val name = etName.text.toString().trim().replace(" ", "_")
                // Any rejection shows a toast and reopens the dialog. Because the dialog cannot be
                // cancelled, the flow continues until a valid name is given.
                if (name.isNotEmpty() && name.length <= 19) showSetupBrandDialog(name)
                else { Toast.makeText(this, "Введите имя (1-19 символов)", Toast.LENGTH_SHORT).show(); showSetupNameDialog() }
            }.setCancelable(false).show()
    }

    // Индекс марки (0-9) отправляется командой brand:
    private val brandList = arrayOf("Ford", "Toyota", "Volkswagen", "BMW", "Mercedes", "Audi", "Honda", "Nissan", "Lada", "Chevrolet")

    /**
     * Preselects index 2, and a tap moves straight on to saving with the chosen index.
     */
    private fun showSetupBrandDialog(carName: String) {
        AlertDialog.Builder(this).setTitle("Выберите бренд")
            .setSingleChoiceItems(brandList, 2) { dialog, which ->
                dialog.dismiss(); saveNewCarSetup(carName, which)
            }.setCancelable(false).show()
    }

    /**
     * Sends the brand index first and the name 200 ms later, then closes the screen after 3 s.
     */
    private fun saveNewCarSetup(name: String, brandIndex: Int) {
        val brandName = brandList[brandIndex]
        Toast.makeText(this, "Сохраняем: $name / $brandName...", Toast.LENGTH_SHORT).show()
        savedBrand = brandName; saveBrand(savedBrand)
        steeringWheel?.carBrand = savedBrand
        sendCal("brand:$brandIndex")
        handler.postDelayed({ sendCal("name:$name") }, 200)
        Toast.makeText(this, "Готово! Ищите: $name", Toast.LENGTH_LONG).show()
        handler.postDelayed({ finish() }, 3000)
    }

    /**
     * A choice is saved, shown on the button and the gauge, and sent to the car as batt:0..3.
     * Cancel changes nothing.
     */
    private fun showBatTypeDialog() {
        AlertDialog.Builder(this)
            .setTitle("Тип АКБ")
            .setSingleChoiceItems(batTypeLabels, currentBatType) { dialog, which ->
                saveBatType(which)
                btnBatType?.text = batTypeLabels[which]
                fuelGauge?.setBatType(which)
                // batt:0..3 → AUTO/4В/8В/12В
                sendCal("batt:$which")
                Toast.makeText(this, "АКБ: ${batTypeLabels[which]}", Toast.LENGTH_SHORT).show()
                dialog.dismiss()
            }.setNegativeButton("Отмена", null).show()
    }

    /**
     * Pins are stored per car as six comma-separated numbers in the order m1, m2, sv, fl, rl, bat,
     * the same order the fields are filled below.
     */
    private fun showPinsDialog() {
        val prefs = getPrefs()
        val pinsKey = "pins_$carSsid"
        val savedPins = prefs.getString(pinsKey, "") ?: ""

        // Диалог раскладки пинов
        val dialogView = layoutInflater.inflate(R.layout.dialog_pins, null)
        val etM1 = dialogView.findViewById<EditText>(R.id.etPinM1)
        val etM2 = dialogView.findViewById<EditText>(R.id.etPinM2)
        val etSv = dialogView.findViewById<EditText>(R.id.etPinSv)
        val etFl = dialogView.findViewById<EditText>(R.id.etPinFl)
        val etRl = dialogView.findViewById<EditText>(R.id.etPinRl)
        val etBat = dialogView.findViewById<EditText>(R.id.etPinBat)

        // Загружаем сохранённые значения если есть
        if (savedPins.isNotEmpty()) {
            val vals = savedPins.split(",")
            // Fields are prefilled only when exactly six values were stored. Otherwise they start
            // empty.
            if (vals.size == 6) {
                etM1.setText(vals[0])
                etM2.setText(vals[1])
                etSv.setText(vals[2])
                etFl.setText(vals[3])
                etRl.setText(vals[4])
                etBat.setText(vals[5])
            }
        }

        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .create()
        // A transparent window background lets the dialog layout's own background show.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.show()

        dialogView.findViewById<Button>(R.id.btnPinsApply)?.setOnClickListener {
            val m1 = etM1.text.toString().trim().toIntOrNull()
            val m2 = etM2.text.toString().trim().toIntOrNull()
            val sv = etSv.text.toString().trim().toIntOrNull()
            val fl = etFl.text.toString().trim().toIntOrNull()
            val rl = etRl.text.toString().trim().toIntOrNull()
            val bat = etBat.text.toString().trim().toIntOrNull()

            // Any blank or non-numeric field blocks sending.
            if (m1 == null || m2 == null || sv == null || fl == null || rl == null || bat == null) {
                Toast.makeText(this, "Заполните все поля!", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // bat may be -1, while every other pin must be 0 or higher.
            if (m1 < 0 || m2 < 0 || sv < 0 || fl < 0 || rl < 0 || bat < -1) {
                Toast.makeText(this, "Неверные пины!", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // With m1=5, m2=6, sv=9, fl=3, rl=4 and bat=-1, this sends
            // "pins:m1:5,m2:6,sv:9,fl:3,rl:4,bat:-1".
            val cmd = "pins:m1:$m1,m2:$m2,sv:$sv,fl:$fl,rl:$rl,bat:$bat"
            sendCal(cmd)
            prefs.edit().putString(pinsKey, "$m1,$m2,$sv,$fl,$rl,$bat").apply()
            Toast.makeText(this, "Пины отправлены", Toast.LENGTH_SHORT).show()
            dialog.dismiss()
        }

        // Sends pins:reset and deletes the stored layout, so the next dialog opens empty.
        dialogView.findViewById<Button>(R.id.btnPinsReset)?.setOnClickListener {
            sendCal("pins:reset")
            prefs.edit().remove(pinsKey).apply()
            Toast.makeText(this, "Пины сброшены, перезагрузка...", Toast.LENGTH_SHORT).show()
            dialog.dismiss()
        }
    }

    private fun showDisconnectDialog() {
        AlertDialog.Builder(this).setTitle("Отключиться?")
            .setMessage("Отключиться от $carSsid?")
            .setPositiveButton("Отключиться") { _, _ -> finish() }
            .setNegativeButton("Отмена", null).show()
    }

    /**
     * Gas drops to 0 whenever the screen leaves the foreground.
     */
    override fun onPause() { super.onPause(); isRunning = false; udpClient?.gasValue = 0 }
    override fun onResume() {
        // Resuming clears the loss flag and shows the dot as connected again until the next loss
        // report.
        super.onResume(); connectionLost = false
        try { viewConnected?.setBackgroundResource(R.drawable.bg_dot_connected) } catch (_: Exception) {}
    }
    override fun onDestroy() {
        super.onDestroy()
        isRunning = false
        // Removes pending posts, such as delayed status requests and finish calls, so they do not
        // run after destroy.
        handler.removeCallbacksAndMessages(null)
        // Stop errors are ignored so the tilt sensor is still stopped and both references are
        // cleared.
        try { udpClient?.emergencyStop(); udpClient?.stop() } catch (_: Exception) {}
        try { gyroHelper?.stop() } catch (_: Exception) {}
        udpClient = null; gyroHelper = null
    }

    override fun onBackPressed() {
        // Back first closes an open calibration overlay, and only closes the screen when the
        // overlay is hidden.
        if (calibrationOverlay?.visibility == View.VISIBLE) {
            showCalibration(false)
            return
        } else finish()
        super.onBackPressed()
    }
}

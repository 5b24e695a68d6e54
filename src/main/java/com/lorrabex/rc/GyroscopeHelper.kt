/*
 * Turns device tilt into a smoothed, centred angle. start() resets all state and registers for
 * rotation-vector events, or for accelerometer events when no rotation-vector sensor exists.
 * onSensorChanged turns each event into a scaled angle and averages the first readings to find the
 * resting centre. After that it filters each reading and publishes the result through tiltX and
 * onTiltListener. calibrate() can move the centre at any time, and stop() unregisters and pushes a
 * neutral 0.
 */
package com.lorrabex.rc

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

class GyroscopeHelper(private val context: Context) : SensorEventListener {

    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
    private val accelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    /**
     * Decided once at construction. If both sensors are missing, start() still marks the helper
     * enabled but registers nothing, so no tilt is ever produced.
     */
    private var useRotation = rotationSensor != null

    var isEnabled = false
        private set

    private var smoothTilt = 0f
    private var centerX = 0f
    private var isCalibrated = false
    private var calibrationSum = 0f
    private var calibrationCount = 0
    /**
     * Number of readings averaged before any tilt is published; until then onSensorChanged returns
     * early.
     */
    private val CALIBRATION_SAMPLES = 30

    var onTiltListener: ((Float) -> Unit)? = null

    @Volatile
    var tiltX = 0f
        private set

    /**
     * Applied before centring and clamping, so higher values reach the ±90 limit with less
     * physical tilt.
     */
    var sensitivity = 2.5f

    // Более высокий фактор = быстрый отклик
    private val smoothFactor = 0.35f

    fun start() {
        if (isEnabled) return
        isEnabled = true
        // Clearing the calibration state makes each start measure the resting position again from
        // fresh samples.
        calibrationSum = 0f
        calibrationCount = 0
        centerX = 0f
        isCalibrated = false
        smoothTilt = 0f
        tiltX = 0f

        val sensor = if (useRotation) rotationSensor else accelSensor
        sensor?.let {
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME)
        }
    }

    fun stop() {
        isEnabled = false
        sensorManager.unregisterListener(this)
        tiltX = 0f
        smoothTilt = 0f
        // Listeners get a final 0 so whatever they drive goes back to neutral instead of holding
        // the last tilt.
        onTiltListener?.invoke(0f)
    }

    /**
     * Takes the current filtered tilt as the new zero. smoothTilt is relative to the old centre,
     * so it is added to that centre.
     */
    fun calibrate() {
        centerX += smoothTilt
        isCalibrated = true
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (!isEnabled) return

        val rawValue: Float
        when (event.sensor.type) {
            Sensor.TYPE_ROTATION_VECTOR -> {
                val rotationMatrix = FloatArray(9)
                SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
                val orientation = FloatArray(3)
                SensorManager.getOrientation(rotationMatrix, orientation)
                // getOrientation fills azimuth, pitch and roll in radians, and index 1 is pitch,
                // converted here to degrees.
                rawValue = Math.toDegrees(orientation[1].toDouble()).toFloat()
            }
            Sensor.TYPE_ACCELEROMETER -> {
                rawValue = event.values[1]
            }
            else -> rawValue = 0f
        }

        val processValue: Float
        when (event.sensor.type) {
            Sensor.TYPE_ROTATION_VECTOR -> processValue = rawValue * sensitivity
            // Maps acceleration along the y axis to a rough angle: a reading of 4.9 gives 45, then
            // 112.5 with sensitivity 2.5.
            Sensor.TYPE_ACCELEROMETER -> processValue = (rawValue / 9.8f) * 90f * sensitivity
            else -> processValue = rawValue
        }

        if (!isCalibrated) {
            calibrationSum += processValue
            calibrationCount++
            if (calibrationCount >= CALIBRATION_SAMPLES) {
                // The mean of the first 30 scaled readings becomes the zero point that later
                // readings are measured from.
                centerX = calibrationSum / calibrationCount
                isCalibrated = true
            }
            return
        }

        // Clamped before filtering, so one extreme reading can move the filter by at most 90 ×
        // 0.35.
        val relativeTilt = (processValue - centerX).coerceIn(-90f, 90f)

        // Экспоненциальный фильтр
        smoothTilt = smoothTilt * (1f - smoothFactor) + relativeTilt * smoothFactor

        // Мёртвая зона ±1.0°
        smoothTilt = when {
            // Values within ±1 become 0, and others move 1 toward zero and are scaled up slightly,
            // so 3 becomes about 2.02. The result is written back into smoothTilt, so the next
            // filter step starts from this shifted value.
            smoothTilt < -1f -> (smoothTilt + 1f) * 1.011236f
            smoothTilt > 1f -> (smoothTilt - 1f) * 1.011236f
            else -> 0f
        }

        // The sign is inverted, so the published direction is opposite to the measured pitch.
        tiltX = (-smoothTilt).coerceIn(-90f, 90f)
        onTiltListener?.invoke(tiltX)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}

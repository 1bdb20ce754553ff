/*
 * Derives a compass heading from the accelerometer and the magnetic field sensor, both registered
 * to this one listener at the normal rate. Each event stores the latest reading of its own sensor,
 * then the pair is turned into a rotation matrix and an orientation. The azimuth is converted to
 * degrees from 0 up to 360 and passed to the listener with the last accuracy label. Pause, resume
 * and release use the same registered and suspended flags as the accelerometer handler, and
 * nothing is forwarded until reporting is enabled.
 */
package com.syvonix.lib.applet.api.system

import android.app.Activity
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

class CompassHandler(private val activity: Activity) : SensorEventListener {

    private var sensorManager = activity.getSystemService(Context.SENSOR_SERVICE) as? SensorManager

    /**
     * Both arrays start as zeros and keep the latest copy from each sensor; every event recomputes
     * the heading from whatever both arrays hold.
     */
    private var magneticValues = FloatArray(3)
    private var accelerometerValues = FloatArray(3)

    private var reporting = false
    private var suspended = false
    private var registered = false
    private var listener: CompassCallback? = null
    /**
     * Empty until the platform reports accuracy for either sensor.
     */
    private var accuracy = ""

    fun setReporting(reporting: Boolean) {
        this.reporting = reporting
    }

    fun pause() {
        sensorManager?.unregisterListener(this)
        // Records that a live registration was interrupted and keeps that fact across repeated
        // pauses.
        suspended = suspended || registered
        registered = false
    }

    fun resume() {
        if (suspended) {
            registerSensors()
        }
    }

    fun registerSensors() {
        // Unregistering first stops a repeated call from stacking duplicate registrations of
        // either sensor.
        sensorManager?.unregisterListener(this)
        sensorManager?.registerListener(
            this,
            sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
            SensorManager.SENSOR_DELAY_NORMAL
        )
        sensorManager?.registerListener(
            this,
            sensorManager?.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
            SensorManager.SENSOR_DELAY_NORMAL
        )
        suspended = false
        registered = true
    }

    fun release() {
        sensorManager?.unregisterListener(this)
        registered = false
        suspended = false
        listener = null
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        // Both sensors share this one field, so the label reflects whichever sensor reported last.
        this.accuracy = when (accuracy) {
            SensorManager.SENSOR_STATUS_UNRELIABLE -> "unreliable"
            SensorManager.SENSOR_STATUS_ACCURACY_LOW -> "low"
            SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM -> "medium"
            SensorManager.SENSOR_STATUS_ACCURACY_HIGH -> "high"
            SensorManager.SENSOR_STATUS_NO_CONTACT -> "no-contact"
            else -> "unknow"
        }
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (!reporting) {
            return
        }
        event.let {
            if (it.sensor.type == Sensor.TYPE_ACCELEROMETER) {
                accelerometerValues = it.values.clone()
            } else if (it.sensor.type == Sensor.TYPE_MAGNETIC_FIELD) {
                magneticValues = it.values.clone()
            }

            val r = FloatArray(9)
            val values = FloatArray(3)
            // No inclination matrix is needed, so null is passed and only r receives the 3x3
            // rotation.
            SensorManager.getRotationMatrix(r, null, accelerometerValues, magneticValues)
            // values[0] receives the azimuth in radians, between -π and π.
            SensorManager.getOrientation(r, values)
            val angle = Math.toDegrees(
                normalizeAngle(
                    values[0].toDouble()
                )
            )
            listener?.onCompassChanged(angle, accuracy)
        }

    }

    fun isAvailable(): Boolean {
        // Both sensors are required, and a null sensor manager makes this false.
        return sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null
                && sensorManager?.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null
    }

    /**
     * Shifts a negative angle up by one full turn; for example, -π/2 becomes 3π/2, which toDegrees
     * turns into 270.
     */
    private fun normalizeAngle(newAngle: Double): Double {
        var newAngle1 = newAngle
        if (newAngle1 < 0) {
            newAngle1 += 2 * Math.PI
        }
        return newAngle1
    }

    fun setListener(listener: CompassCallback) {
        this.listener = listener
    }

    interface CompassCallback {
        fun onCompassChanged(direction: Double, accuracy: String)
    }

}

/*
 * Wraps the default accelerometer as a SensorEventListener that can be started at a named rate,
 * paused and resumed with the host, and released. Three separate flags drive it. registered tracks
 * whether events arrive, suspended records that a pause cut off a live registration, and reporting
 * decides whether onSensorChanged forwards anything. Readings go to a single listener after being
 * scaled down by ten.
 */
package com.syvonix.lib.applet.api.system

import android.app.Activity
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

internal class AccelerometerHandler(private val activity: Activity) : SensorEventListener {

    private val sensorManager = activity.getSystemService(Context.SENSOR_SERVICE) as? SensorManager

    private var sensorDelay = SensorManager.SENSOR_DELAY_NORMAL
    private var reporting = false
    /**
     * Set only by pause, and only while the sensor is registered. resume re-registers only when
     * this is true, so resume before any pause does nothing.
     */
    private var suspended = false
    /**
     * True from registerSensor until the next pause or release.
     */
    private var registered = false
    private var listener: AccelerometerCallback? = null

    fun setReporting(reporting: Boolean) {
        this.reporting = reporting
    }

    fun resume() {
        if (suspended) {
            registerSensor()
        }
    }

    fun release() {
        // Release also clears suspended, so a later resume will not register again.
        sensorManager?.unregisterListener(this)
        registered = false
        suspended = false
        listener = null
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (!reporting) {
            return
        }
        event.values.let {
            // A missing axis reads as zero rather than throwing.
            val x = it?.getOrNull(0) ?: 0.0f
            val y = it?.getOrNull(1) ?: 0.0f
            val z = it?.getOrNull(2) ?: 0.0f
            // For example, raw values (0, 0, 9.81) reach the listener as (0, 0, 0.981).
            listener?.onAccelerometer(x / 10f, y / 10f, z / 10f)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        // do nothing
    }

    fun isAccelerometerAvailable(): Boolean {
        // A null sensor manager counts as having no accelerometer.
        return sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null
    }

    fun start(sensorDelay: String) {
        setSensorDelay(sensorDelay)
        registerSensor()
    }

    fun setListener(listener: AccelerometerCallback) {
        this.listener = listener
    }

    fun pause() {
        sensorManager?.unregisterListener(this)
        // A second pause keeps the earlier suspension: the first pause while registered sets this
        // true, and the next one leaves it true even though registered is now false.
        suspended = suspended || registered
        registered = false
    }

    private fun setSensorDelay(sensorDelay: String) {
        // Maps the names to platform rates; any other string, including an empty one, uses
        // SENSOR_DELAY_NORMAL.
        this.sensorDelay = when (sensorDelay) {
            "game" -> SensorManager.SENSOR_DELAY_GAME
            "ui" -> SensorManager.SENSOR_DELAY_UI
            "normal" -> SensorManager.SENSOR_DELAY_NORMAL
            else -> SensorManager.SENSOR_DELAY_NORMAL
        }
    }

    private fun registerSensor() {
        // Unregistering first prevents a double registration when start is called again or when
        // resume follows start.
        sensorManager?.unregisterListener(this)
        sensorManager?.registerListener(
            this,
            sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
            sensorDelay
        )
        suspended = false
        registered = true
    }

    interface AccelerometerCallback {
        fun onAccelerometer(x: Float, y: Float, z: Float)
    }

}

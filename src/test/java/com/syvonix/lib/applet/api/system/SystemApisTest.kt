/*
 * Calls the system, device and sensor APIs of a started applet and checks their JSON answers
 * against what Robolectric's shadows report. Each test starts the applet process and a ready home
 * screen, then wraps that screen's service web view in an EngineScripts recorder so the events the
 * engine evaluates can be read back. Sensor tests first add the sensors a start needs, then push
 * readings through the shadow sensor manager. The custom shadow keeps each listener's delay, so a
 * requested interval can be checked. The store is written once for the class, before any screen
 * starts.
 */
package com.syvonix.lib.applet.api.system

import android.Manifest
import android.app.ActivityManager
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.view.accessibility.AccessibilityManager
import com.syvonix.lib.applet.AppletRun
import com.syvonix.lib.applet.AppletRun.answer
import com.syvonix.lib.applet.AppletRun.answerSync
import com.syvonix.lib.applet.AppletRun.serviceView
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSensorManager
import kotlin.math.ceil

/**
 * The system, device and sensor APIs, called through the service's bridge of an applet started
 * behind the key check; sensor readings come from Robolectric's sensor manager and reach the
 * engine as its events.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SystemApisTest.RateRecordingSensorManager::class])
class SystemApisTest {

    /**
     * Set before each test; every API call below goes through this screen's service bridge.
     */
    private lateinit var screen: FinAppHomeActivity
    /**
     * Holds the scripts evaluated in the service web view; take and pumpUntil read events back out
     * of it.
     */
    private lateinit var engine: AppletRun.EngineScripts

    @Before
    fun start() {
        // The order matters: first the process, then the ready screen, then the recorder over that
        // screen's service view.
        AppletRun.startAppletProcess()
        screen = AppletRun.startReady(APP_ID)
        engine = AppletRun.EngineScripts(serviceView(screen))
    }

    /**
     * Paired with start, so each test runs in its own applet process.
     */
    @After
    fun endAppletProcess() = AppletRun.endAppletProcess()

    @Test
    fun systemDeviceWindowAndAppInfoComeFromTheDeviceAndTheApplet() {
        // Screen sizes are reported in dp: the root's measured pixels are divided by the density
        // and rounded up. A root 481 px wide at density 2.0 gives 240.5, which is reported as 241.
        val density = screen.resources.displayMetrics.density
        val root = screen.findViewById<android.view.View>(com.syvonix.lib.applet.R.id.root)!!
        val width = ceil(root.measuredWidth / density).toInt()
        val height = ceil(root.measuredHeight / density).toInt()

        // answer returns the JSON that the asynchronous call's callback received.
        val info = JSONObject(answer(screen, "getSystemInfo"))
        assertEquals("getSystemInfo:ok", info.getString("errMsg"))
        assertEquals(density.toDouble(), info.getDouble("pixelRatio"), 0.0)
        assertEquals("en", info.getString("language"))
        assertEquals("Android ${Build.VERSION.RELEASE}", info.getString("system"))
        assertEquals("android", info.getString("platform"))
        assertEquals(Build.BRAND, info.getString("brand"))
        assertEquals(Build.MODEL, info.getString("model"))
        assertEquals(screen.packageName, info.getString("bundleId"))
        assertEquals("2.1.0", info.getString("SDKVersion"))
        assertEquals("1.0", info.getString("version"))
        assertEquals(16, info.getInt("fontSizeSetting"))
        assertEquals(width, info.getInt("screenWidth"))
        assertEquals(height, info.getInt("screenHeight"))
        assertEquals("portrait", info.getString("deviceOrientation"))
        // app.json turns dark mode on: the theme is the screen's (light here).
        assertEquals("light", info.getString("theme"))
        assertFalse(info.getBoolean("enableDebug"))

        // The sync form answers the same.
        val sync = JSONObject(answerSync(screen, "getSystemInfoSync")!!)
        assertEquals("getSystemInfoSync:ok", sync.getString("errMsg"))
        // errMsg differs by API name, so it is removed from both answers first. The serialized
        // strings are then compared, so every other field must match, and in the same order.
        assertEquals(info.apply { remove("errMsg") }.toString(), sync.apply { remove("errMsg") }.toString())

        val window = JSONObject(answerSync(screen, "getWindowInfo")!!)
        assertEquals(width, window.getInt("screenWidth"))
        assertEquals(height, window.getInt("screenHeight"))
        assertEquals(density.toDouble(), window.getDouble("pixelRatio"), 0.0)
        // screenTop is the status bar height plus a fixed 48, whatever the status bar measures.
        assertEquals(window.getInt("statusBarHeight") + 48, window.getInt("screenTop"))

        // 4,000,000,000 bytes of memory are 3814 MiB, the remainder dropped.
        val memory = ActivityManager.MemoryInfo().apply { totalMem = 4_000_000_000 }
        // The shadow activity manager reports this total, so memorySize comes from a known number.
        shadowOf(screen.getSystemService(ActivityManager::class.java)).setMemoryInfo(memory)
        val device = JSONObject(answerSync(screen, "getDeviceInfo")!!)
        assertEquals(3814, device.getInt("memorySize"))
        assertEquals("Android ${Build.VERSION.RELEASE}", device.getString("system"))
        // deviceAbi is the first, preferred entry of the supported ABI list.
        assertEquals(Build.SUPPORTED_ABIS[0], device.getString("deviceAbi"))

        val base = JSONObject(answerSync(screen, "getAppBaseInfo")!!)
        // The applet id sits under host, not at the top level of the answer.
        assertEquals(APP_ID, base.getJSONObject("host").getString("appId"))
        assertEquals("2.1.0", base.getString("SDKVersion"))
        assertEquals("1.0", base.getString("version"))
        assertEquals("en", base.getString("language"))
        assertEquals("getAppBaseInfo:ok", base.getString("errMsg"))
    }

    @Test
    fun networkTypeIsWifiOrNone() {
        // With the shadow's default active network the type is wifi. With no active network it is
        // none, still with an ok errMsg.
        assertEquals("""{"networkType":"wifi","errMsg":"getNetworkType:ok"}""", answer(screen, "getNetworkType"))
        shadowOf(screen.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertEquals("""{"networkType":"none","errMsg":"getNetworkType:ok"}""", answer(screen, "getNetworkType"))
    }

    @Test
    fun makePhoneCallOpensTheDialerAndAnEmptyNumberFails() {
        assertEquals("""{"errMsg":"makePhoneCall:ok"}""", answer(screen, "makePhoneCall", """{"phoneNumber":"10086"}"""))
        // nextStartedActivity pops the intent the call started, so a later null means that nothing
        // else was started.
        val dial = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // The number goes into a tel: URI for ACTION_DIAL, which opens the dialer without placing
        // the call.
        assertEquals(Uri.parse("tel:10086"), dial.data)

        // An empty phoneNumber fails the call before any intent is started.
        assertEquals("""{"errMsg":"makePhoneCall:fail"}""", answer(screen, "makePhoneCall", """{"phoneNumber":""}"""))
        assertNull(shadowOf(screen).nextStartedActivity)
    }

    @Test
    fun vibrateCallsTheVibratorWhenThePermissionIsHeld() {
        val app = RuntimeEnvironment.getApplication()
        // The vibrate calls check VIBRATE first; granting it lets both calls reach the shadow
        // vibrator.
        shadowOf(app).grantPermissions(Manifest.permission.VIBRATE)
        val vibrator = shadowOf(screen.getSystemService(android.os.Vibrator::class.java))
        assertEquals("""{"errMsg":"vibrateShort:ok"}""", answer(screen, "vibrateShort", """{"type":"heavy"}"""))
        assertTrue(vibrator.isVibrating)
        // A heavy short vibration lasts 150 ms; vibrateLong then sets 400 ms.
        assertEquals(150, vibrator.milliseconds)
        assertEquals("""{"errMsg":"vibrateLong:ok"}""", answer(screen, "vibrateLong"))
        assertEquals(400, vibrator.milliseconds)

        // With the permission denied, the call fails and errMsg names the missing permission.
        shadowOf(app).denyPermissions(Manifest.permission.VIBRATE)
        assertEquals(
            """{"errMsg":"vibrateShort:fail unauthorized android.permission.VIBRATE"}""",
            answer(screen, "vibrateShort")
        )
    }

    @Test
    fun accessibilityIsOpenOnlyWithSpokenFeedbackAndTouchExploration() {
        // The accessibility manager starts disabled, so open is false.
        assertEquals("""{"open":false,"errMsg":"checkIsOpenAccessibility:ok"}""", answer(screen, "checkIsOpenAccessibility"))
        val am = shadowOf(screen.getSystemService(AccessibilityManager::class.java))
        // open turns true once the manager is enabled, touch exploration is on, and an enabled
        // service gives spoken feedback.
        am.setEnabled(true)
        am.setTouchExplorationEnabled(true)
        val spoken = android.accessibilityservice.AccessibilityServiceInfo().apply {
            feedbackType = android.accessibilityservice.AccessibilityServiceInfo.FEEDBACK_SPOKEN
        }
        am.setEnabledAccessibilityServiceList(listOf(spoken))
        assertEquals("""{"open":true,"errMsg":"checkIsOpenAccessibility:ok"}""", answer(screen, "checkIsOpenAccessibility"))
    }

    @Test
    fun accelerometerReadingsReachTheEngineAtTheRateAskedForUntilStopped() {
        // The sensor is added to the shadow manager before the start, so the device has one to
        // listen to.
        val accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER)
        assertEquals("""{"errMsg":"startAccelerometer:ok"}""", answer(screen, "startAccelerometer", """{"interval":"game"}"""))
        val sensors = sensorManager()
        // single() also checks that one start registers exactly one listener.
        val listener = sensors.getListeners().single()
        // The interval name game becomes SENSOR_DELAY_GAME, read back from the rate the custom
        // shadow stored for this listener.
        assertEquals(SensorManager.SENSOR_DELAY_GAME, RateRecordingSensorManager.rates[listener])

        // Nothing is reported until reporting is enabled.
        send("enableAccelerometer", """{"enable":true}""")
        // Each axis reaches the engine negated and divided by 10: readings 1, 2 and 9.8 arrive as
        // -0.1, -0.2 and -0.98.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(1f, 2f, 9.8f)).build())
        val event = engine.take { it.contains("'onAccelerometerChange'") }
        // The event script reads subscribeHandler('onAccelerometerChange',{...},0). Cutting after
        // the name and before the last ,0) leaves the JSON reading.
        val reading = JSONObject(event.substringAfter("'onAccelerometerChange',").substringBeforeLast(",0)"))
        assertEquals(-0.1, reading.getDouble("x"), 1e-6)
        assertEquals(-0.2, reading.getDouble("y"), 1e-6)
        assertEquals(-0.98, reading.getDouble("z"), 1e-6)

        assertEquals("""{"errMsg":"stopAccelerometer:ok"}""", answer(screen, "stopAccelerometer"))
        // Stopping removes the listener from the sensor manager, not only the reporting.
        assertTrue(sensors.getListeners().isEmpty())
        // Stopped, it stays stopped when the screen pauses and resumes.
        AppletRun.controller(screen).pause().resume()
        // A resume must not register again a listener that was stopped.
        assertTrue(sensors.getListeners().isEmpty())
    }

    @Test
    fun compassHeadingsReachTheEngineUntilStopped() {
        val accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER)
        // The compass needs both the accelerometer and the magnetometer; with only the first,
        // startCompass fails.
        assertEquals("""{"errMsg":"startCompass:fail"}""", answer(screen, "startCompass"))
        val magnetic = addSensor(Sensor.TYPE_MAGNETIC_FIELD)
        assertEquals("""{"errMsg":"startCompass:ok"}""", answer(screen, "startCompass"))
        val sensors = sensorManager()
        val listener = sensors.getListeners().single()
        // One listener serves both sensors, at the normal delay, since no interval was asked for.
        assertTrue(sensors.hasListener(listener, accelerometer) && sensors.hasListener(listener, magnetic))
        assertEquals(SensorManager.SENSOR_DELAY_NORMAL, RateRecordingSensorManager.rates[listener])

        send("enableCompass", """{"enable":true}""")
        // Lying flat, the field pointing west of the device's top: the top points east, 90°.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(0f, 0f, 9.81f)).build())
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic, floatArrayOf(-30f, 0f, -40f)).build(), magnetic)
        // Headings of 0 are skipped, so the event taken is the first one computed from both
        // readings.
        val event = engine.take { it.contains("'onCompassChange'") && !it.contains("\"direction\":0") }
        val heading = JSONObject(event.substringAfter("'onCompassChange',").substringBeforeLast(",0)"))
        assertEquals(90.0, heading.getDouble("direction"), 1e-3)
        assertEquals("", heading.getString("accuracy"))

        assertEquals("""{"errMsg":"stopCompass:ok"}""", answer(screen, "stopCompass"))
        assertTrue(sensors.getListeners().isEmpty())
        // As with the accelerometer, a pause and resume after stop leaves no listener.
        AppletRun.controller(screen).pause().resume()
        assertTrue(sensors.getListeners().isEmpty())
    }

    /** Calls the API [name], which answers nothing, and runs what it posted. */
    private fun send(name: String, params: String = "{}") {
        // With callback id 0 nothing is awaited; idling the main looper then runs the work the API
        // posted there.
        AppletRun.bridge(engine.view).invokeHandler(name, params, "0")
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    private fun sensorManager(): ShadowSensorManager =
        Shadow.extract(screen.getSystemService(SensorManager::class.java))

    /**
     * Registers a shadow sensor of this type, so the screen's sensor manager lists one.
     */
    private fun addSensor(type: Int): Sensor =
        ShadowSensor.newInstance(type).also { sensorManager().addSensor(it) }

    /** Robolectric's sensor manager, which also keeps the rate each listener registered at. */
    @Implements(SensorManager::class)
    class RateRecordingSensorManager : ShadowSensorManager() {

        @Implementation
        override fun registerListener(listener: SensorEventListener, sensor: Sensor, rate: Int): Boolean {
            // The rate is stored before delegating, keyed by the listener object. The map is
            // shared by all tests, and each test looks up only the listener it just registered.
            rates[listener] = rate
            return super.registerListener(listener, sensor, rate)
        }

        companion object {
            val rates = mutableMapOf<SensorEventListener, Int>()
        }
    }

    companion object {
        const val APP_ID = "system_apis_app"

        @BeforeClass
        @JvmStatic
        fun startStore() {
            // Written once before any test. The service page loads service-main.js, and the config
            // turns dark mode on and has a one-tab bar.
            AppletRun.store(
                APP_ID, mapOf(
                    "service.html" to "<html><head><script src=\"service-main.js\"></script></head></html>",
                    "app-config.json" to """{"pages": ["pages/home/index"], "darkmode": true,
                        "tabBar": {"list": [{"pagePath": "pages/home/index", "text": "tab"}]}}""",
                    "pages/home/index.html" to "<html>home</html>"
                )
            )
        }
    }
}

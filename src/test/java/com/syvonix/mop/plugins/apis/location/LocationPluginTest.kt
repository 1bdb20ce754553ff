/*
 * Tests the location plug-in's getLocation against Robolectric's location manager and connectivity
 * shadows. locate sends the call, allows the scope dialog on the first call only, waits for the
 * plug-in to register a listener, then feeds one GPS position and parses the answer. One test
 * checks WGS-84 and GCJ-02 answers and the network failure. The other checks that a denied scope
 * is remembered.
 */
package com.syvonix.mop.plugins.apis.location

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.syvonix.lib.applet.AppletRun
import com.syvonix.lib.applet.AppletRun.RecordingWebView
import com.syvonix.lib.applet.R
import com.syvonix.mop.plugins.PluginCalls
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The location plug-in's getLocation, called through the service's bridge, positions from Robolectric's location manager. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class LocationPluginTest {

    /**
     * A getter, so each use reads the application of the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        // Scripts collected by earlier tests are dropped, so read and script match only this
        // test's answers.
        RecordingWebView.scripts.clear()
        AppletRun.startAppletProcess()
    }

    @After
    fun end() = AppletRun.endAppletProcess()

    @Test
    fun getLocationAnswersTheDevicePositionInWgs84AndGcj02AndFailsWithoutNetwork() {
        val screen = AppletRun.startReady(APP_ID)
        // The Android permissions are granted here; the applet's own location scope is a separate
        // dialog, answered in locate.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val locationManager = app.getSystemService(LocationManager::class.java)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)

        val wgs84 = locate(screen, """{"type":"wgs84","isHighAccuracy":true}""", firstCall = true)
        assertEquals(39.915, wgs84.getDouble("latitude"), 1e-9)
        assertEquals(116.404, wgs84.getDouble("longitude"), 1e-9)
        assertEquals(5.0, wgs84.getDouble("accuracy"), 1e-6)
        assertEquals(43.5, wgs84.getDouble("altitude"), 1e-6)
        assertEquals(1.5, wgs84.getDouble("speed"), 1e-6)
        assertEquals("getLocation:ok", wgs84.getString("errMsg"))
        // Once answered the one-off request has stopped listening.
        assertEquals(0, shadowOf(locationManager).getLocationUpdateListeners().size)

        // GCJ-02 moves a Beijing position by its known offset (about 0.0014° north, 0.0062° east).
        val gcj02 = locate(screen, """{"type":"gcj02"}""", firstCall = false)
        // No scope dialog appears this time because the first call's allowance is kept. A
        // tolerance of 2e-4 degrees is about 22 m of latitude.
        assertEquals(39.91640, gcj02.getDouble("latitude"), 2e-4)
        assertEquals(116.41024, gcj02.getDouble("longitude"), 2e-4)

        // Empty capabilities on the active network leave it with no internet capability, and
        // getLocation answers ERROR_NETWORK without any position being fed.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance())
        val id = PluginCalls.send(screen, "getLocation", "{}")
        assertEquals("""{"errMsg":"getLocation:fail ERROR_NETWORK"}""", PluginCalls.read(id))
    }

    @Test
    fun getLocationIsRefusedWithoutTheLocationScope() {
        val screen = AppletRun.startReady(APP_ID)
        // Captured before the call so pressScopeButton waits for the dialog this call opens.
        val before = ShadowDialog.getLatestDialog()
        val id = PluginCalls.send(screen, "getLocation", "{}")
        PluginCalls.pressScopeButton(before, R.id.finBtnDeny)
        assertEquals("""{"errMsg":"getLocation:fail auth deny"}""", PluginCalls.read(id))
        // The refusal is kept: asked again, no dialog, the same answer.
        val again = PluginCalls.send(screen, "getLocation", "{}")
        assertEquals("""{"errMsg":"getLocation:fail auth deny"}""", PluginCalls.read(again))
    }

    /** Asks getLocation with [params] (allowing the scope on the [firstCall]), then the device reports a fix. */
    private fun locate(screen: com.syvonix.lib.applet.main.FinAppHomeActivity, params: String, firstCall: Boolean): JSONObject {
        val locationManager = app.getSystemService(LocationManager::class.java)
        val before = ShadowDialog.getLatestDialog()
        val id = PluginCalls.send(screen, "getLocation", params)
        if (firstCall) {
            PluginCalls.pressScopeButton(before, R.id.finBtnAllow)
        }
        // simulateLocation reaches only registered listeners, so the position is sent once the
        // plug-in has asked for updates.
        PluginCalls.waitFor { shadowOf(locationManager).getLocationUpdateListeners().isNotEmpty() }
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 39.915
            longitude = 116.404
            accuracy = 5f
            altitude = 43.5
            speed = 1.5f
            time = System.currentTimeMillis()
        })
        return JSONObject(PluginCalls.read(id))
    }

    companion object {
        const val APP_ID = "plugin_location_app"

        @BeforeClass
        @JvmStatic
        fun startStore() {
            // Both tests start from the same one-page applet stored for the class.
            AppletRun.store(APP_ID, AppletRun.ONE_PAGE)
        }
    }
}

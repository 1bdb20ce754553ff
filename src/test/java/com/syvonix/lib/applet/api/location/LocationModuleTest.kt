/*
 * Tests the location names through the service bridge. call sends a name with a fresh id and, when
 * given a button, presses it on the scope dialog that pops up; answer and event then pull the
 * matching scripts out of what the engine received. Positions are fed into Robolectric's shadow
 * LocationManager and must arrive as onLocationChange events carrying the fields of the Location
 * built by position. The background form also starts a foreground service, which the test builds
 * itself from the recorded start intent. Permissions are granted or denied on the shadow
 * application before each start.
 */
package com.syvonix.lib.applet.api.location

import android.Manifest
import android.app.Dialog
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Looper
import android.view.View
import com.syvonix.lib.applet.AppletRun
import com.syvonix.lib.applet.AppletRun.serviceView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.sdk.location.FinAppLocationForegroundService
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import android.location.Location as AndroidLocation

/**
 * The location APIs of an applet started behind the key check: positions from Android's location
 * manager (fed by Robolectric) reaching the engine as its onLocationChange events, the background
 * form with its foreground service, stopping, and the refusals.
 */
@RunWith(RobolectricTestRunner::class)
class LocationModuleTest {

    /**
     * A getter, so each use reads the current application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var screen: FinAppHomeActivity
    private lateinit var engine: AppletRun.EngineScripts
    /**
     * Shadow of the system LocationManager, through which tests read registered listeners and push
     * positions.
     */
    private val locationManager get() = shadowOf(app.getSystemService(LocationManager::class.java))
    /**
     * Callback ids for this class start above 4000 and rise by one per call.
     */
    private var ids = 4000

    @Before
    fun start() {
        AppletRun.startAppletProcess()
        screen = AppletRun.startReady(APP_ID)
        engine = AppletRun.EngineScripts(serviceView(screen))
    }

    @After
    fun endAppletProcess() = AppletRun.endAppletProcess()

    @Test
    fun positionsReachTheEngineUntilStopped() {
        // Both location permissions are granted up front, so only the applet's own scope dialog is
        // involved.
        grant()
        // Allow is pressed on the scope dialog before the answer is read.
        assertEquals("""{"errMsg":"startLocationUpdate:ok"}""", answer(call("startLocationUpdate", """{"type":"wgs84"}""", R.id.finBtnAllow)))
        // Listeners register asynchronously, so the test waits to avoid simulating a position
        // before anyone is listening.
        AppletRun.waitFor { locationManager.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isNotEmpty() }
        assertTrue(screen.isUsingLocation)

        // Pushes a GPS fix; position sets accuracy 5, altitude 12 and speed 1.5, which the event
        // must match.
        locationManager.simulateLocation(position(31.2, 121.5))
        val change = event("onLocationChange")
        assertEquals("wgs84", change.getString("type"))
        assertEquals(31.2, change.getDouble("latitude"), 0.0)
        assertEquals(121.5, change.getDouble("longitude"), 0.0)
        assertEquals(5.0, change.getDouble("accuracy"), 0.0)
        // horizontalAccuracy repeats the accuracy value.
        assertEquals(5.0, change.getDouble("horizontalAccuracy"), 0.0)
        assertEquals(12.0, change.getDouble("altitude"), 0.0)
        assertEquals(1.5, change.getDouble("speed"), 0.0)

        // Asked again (the scope is kept, no dialog): the old client goes, one listener is left.
        assertEquals("""{"errMsg":"startLocationUpdate:ok"}""", answer(call("startLocationUpdate", "{}", null)))
        // A size of 1 shows the second start replaced the first listener instead of adding one.
        AppletRun.waitFor { locationManager.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size == 1 }

        assertEquals("""{"errMsg":"stopLocationUpdate:ok"}""", answer(call("stopLocationUpdate", "{}", null)))
        assertTrue(locationManager.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty())
        assertFalse(screen.isUsingLocation)
        // Stopping when nothing is running gives a plain errMsg without the name prefix.
        assertEquals("""{"errMsg":"location update not enabled"}""", answer(call("stopLocationUpdate", "{}", null)))
    }

    @Test
    fun backgroundUpdatesRunTheForegroundService() {
        grant()
        val id = call("startLocationUpdateBackground", """{"type":"wgs84"}""", R.id.finBtnAllow)
        // No other screen answers the 200 ms check for a background locator: it starts here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals("""{"errMsg":"startLocationUpdateBackground:ok"}""", answer(id))
        AppletRun.waitFor { locationManager.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isNotEmpty() }
        // single fails if the foreground service was started zero times or more than once.
        val started = startedServices().single { it.component?.className == FinAppLocationForegroundService::class.java.name }
        // Robolectric does not run started services by itself, so the test creates this one from
        // the recorded intent and starts it to read its notification.
        val service = Robolectric.buildService(FinAppLocationForegroundService::class.java, started).create().startCommand(0, 1).get()
        assertEquals("正在使用位置信息", shadowOf(service).lastForegroundNotification.extras.getCharSequence("android.text").toString())

        locationManager.simulateLocation(position(22.5, 114.1))
        assertEquals(22.5, event("onLocationChange").getDouble("latitude"), 0.0)

        assertEquals("""{"errMsg":"stopLocationUpdate:ok"}""", answer(call("stopLocationUpdate", "{}", null)))
        // Stopping updates also stops the foreground service.
        assertEquals(FinAppLocationForegroundService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        assertFalse(screen.isUsingLocation)
    }

    @Test
    fun aRefusedScopeOrPermissionStartsNothing() {
        assertEquals(
            """{"errMsg":"startLocationUpdate:fail auth deny"}""",
            answer(call("startLocationUpdate", "{}", R.id.finBtnDeny))
        )
        // Android refuses the permissions the background form asks for, and may ask again.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true)
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true)
        val id = call("startLocationUpdateBackground", """{"type":"wgs84"}""", R.id.finBtnAllow)
        // The background form asks Android for the permissions through the screen, so the test
        // waits until a request is recorded.
        AppletRun.waitFor { shadowOf(screen).lastRequestedPermission != null }
        val request = shadowOf(screen).lastRequestedPermission
        // Answers that request as if the user denied every permission asked for.
        screen.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED }
        )
        assertEquals(
            """{"errMsg":"startLocationUpdateBackground:fail unauthorized android.permission.ACCESS_FINE_LOCATION, android.permission.ACCESS_COARSE_LOCATION"}""",
            answer(id)
        )
        // No listener on any provider means nothing was started.
        assertTrue(locationManager.getLocationUpdateListeners().isEmpty())
        assertTrue(startedServices().none { it.component?.className == FinAppLocationForegroundService::class.java.name })
    }

    /**
     * Reading nextStartedService removes each entry, so this collects every start recorded so far
     * and a later call sees only newer ones.
     */
    private fun startedServices() = generateSequence { shadowOf(app).nextStartedService }.toList()

    private fun grant() =
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    private fun position(latitude: Double, longitude: Double) = AndroidLocation(LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude
        this.longitude = longitude
        accuracy = 5f
        altitude = 12.0
        speed = 1.5f
        time = System.currentTimeMillis()
    }

    /** Calls [name]; with [button], waits for the scope dialog and presses that button. */
    private fun call(name: String, params: String, button: Int?): String {
        // The dialog showing before this call, so the wait below can pick out a new one.
        val before: Dialog? = ShadowDialog.getLatestDialog()
        val id = (++ids).toString()
        AppletRun.bridge(serviceView(screen)).invokeHandler(name, params, id)
        if (button != null) {
            // Waits for a showing dialog that is not the earlier one.
            AppletRun.waitFor { ShadowDialog.getLatestDialog().let { it != null && it !== before && it.isShowing } }
            ShadowDialog.getLatestDialog().findViewById<View>(button)!!.performClick()
        }
        return id
    }

    /**
     * Finds the engine script carrying this id and keeps the JSON between the id and the closing
     * parenthesis.
     */
    private fun answer(id: String): String = engine.take { it.contains("($id,") }.substringAfter("($id,").removeSuffix(")")

    /**
     * An event is a script naming it in quotes, and its payload ends before the trailing ,0).
     */
    private fun event(name: String): JSONObject =
        JSONObject(engine.take { it.contains("'$name'") }.substringAfter("'$name',").substringBeforeLast(",0)"))

    companion object {
        const val APP_ID = "location_app"

        @BeforeClass
        @JvmStatic
        fun startStore() {
            AppletRun.store(APP_ID, AppletRun.ONE_PAGE)
        }
    }
}

/*
 * Tests the map plug-in's location APIs in an applet process. The places its searches return are
 * set through Places, and device positions are fed through Robolectric's location manager. start
 * agrees to the map privacy terms in the manifest meta-data, grants the location permissions and
 * enables the GPS and network providers. startScreen can pick the map path through meta-data
 * before starting the applet. Each API is sent with call; the screen it starts is built from the
 * recorded intent and driven through its views, and its result is handed back so the call's answer
 * can be read.
 */
package com.syvonix.mop.plugins.maps.apis.location

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.lib.applet.AppletRun
import com.syvonix.lib.applet.AppletRun.RecordingWebView
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.mop.plugins.PluginCalls
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationActivity
import com.syvonix.mop.plugins.maps.location.chooseopen.amap.DefaultMapFactory
import com.syvonix.mop.plugins.maps.location.poi.ChoosePoiActivity
import com.syvonix.stubs.map.Places
import org.json.JSONObject
import java.time.Duration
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import com.syvonix.lib.applet.R as SdkR

/**
 * The map plug-in's location APIs of an applet started behind the key check, called through the
 * service's bridge: getLocation (it answers once registered), chooseLocation and openLocation on
 * the location screen, choosePoi on the place picker, the places coming from the search stand-ins'
 * list, positions from Robolectric's location manager.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class MapsLocationPluginTest {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Set by startScreen; every helper below acts on it.
     */
    private lateinit var screen: FinAppHomeActivity

    @Before
    fun start() {
        RecordingWebView.scripts.clear()
        AppletRun.startAppletProcess()
        // The meta-data must be in place before the applet starts, since the plug-in reads its
        // settings from there.
        agreeMapPrivacy()
        Places.set(PLACES)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val locationManager = app.getSystemService(LocationManager::class.java)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The network provider is enabled as well because openPicker feeds its position through
        // it.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
    }

    /** Starts the applet, its map plug-in set to [usingMap] (the host's choice; none: auto). */
    private fun startScreen(usingMap: String? = null) {
        // The meta-data is added before startReady so the chosen map path applies to this start.
        usingMap?.let { map -> setMetaData { putString("mop.maps.usingMap", map) } }
        screen = AppletRun.startReady(APP_ID)
        // Drains the activities started so far, so later reads of nextStartedActivityForResult see
        // only what the test's own calls start.
        while (shadowOf(screen).nextStartedActivityForResult != null) continue
    }

    @After
    fun end() {
        // Places holds shared state, so it is emptied for whatever runs next.
        Places.set(emptyList())
        AppletRun.endAppletProcess()
    }

    @Test
    fun getLocationIsAnsweredByTheMapPluginsLocationClient() {
        startScreen()
        // The device's own client would refuse without a network; the map SDK's client locates.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance())
        // The request is sent with the scope allowed; the plug-in then registers for updates, and
        // simulate feeds it a WGS-84 position.
        val id = call("getLocation", """{"type":"gcj02","isHighAccuracy":true}""", allowScope = true)
        simulate(LocationManager.GPS_PROVIDER, 39.915, 116.404)
        val answer = JSONObject(PluginCalls.read(id))
        assertEquals("getLocation:ok", answer.getString("errMsg"))
        // GCJ-02 moves a Beijing position by its known offset (about 0.0014° north, 0.0062° east).
        assertEquals(39.91640, answer.getDouble("latitude"), 2e-4)
        assertEquals(116.41024, answer.getDouble("longitude"), 2e-4)
        // The position's 5 m accuracy passes through unchanged.
        assertEquals(5.0, answer.getDouble("accuracy"), 1e-6)
    }

    @Test
    fun chooseLocationListsThePlacesAroundAndSendsThePickedOneBackOrCancels() {
        startScreen()
        val id = call("chooseLocation", """{"latitude":39.915,"longitude":116.404}""", allowScope = true)
        // Robolectric records the start instead of running the activity, so the chooser is built
        // from the recorded intent.
        val started = shadowOf(screen).nextStartedActivityForResult
        val chooser = Robolectric.buildActivity(LocationActivity::class.java, started.intent).setup().get()
        val list = chooser.findViewById<RecyclerView>(R.id.choosePoiRv)
        val confirm = chooser.findViewById<TextView>(R.id.chooseConfirmTv)
        // idle runs the search's answer and lays the rows out. From 39.915, 116.404, Gate Cafe is
        // about 0.55 km away, Palace Museum 0.6 km and Bell Tower 3.4 km, while Capital Museum,
        // about 9 km off, is dropped.
        idle(list)
        // The places within 5 km of the point, nearest first; the far one is left out.
        assertEquals(listOf("Gate Cafe", "Palace Museum", "Bell Tower"), names(list))
        // Confirm stays disabled until a place is picked.
        assertFalse(confirm.isEnabled)
        // Row 1 is Palace Museum, the second nearest.
        list.getChildAt(1).performClick()
        assertTrue(confirm.isEnabled)
        confirm.performClick()
        assertTrue(chooser.isFinishing)
        // The chooser's result goes back to the applet screen, which answers the call id from it.
        shadowOf(screen).receiveResult(started.intent, shadowOf(chooser).resultCode, shadowOf(chooser).resultIntent)
        val picked = JSONObject(PluginCalls.read(id))
        assertEquals("chooseLocation:ok", picked.getString("errMsg"))
        assertEquals("Palace Museum", picked.getString("name"))
        assertEquals("4 Jingshan Front St", picked.getString("address"))
        assertEquals(39.9163, picked.getDouble("latitude"), 1e-9)
        assertEquals(116.3972, picked.getDouble("longitude"), 1e-9)

        // No dialog appears here because the allowance given above is kept. With no coordinates
        // given, the chooser is only cancelled.
        val cancelled = call("chooseLocation", "{}", allowScope = false)
        val second = shadowOf(screen).nextStartedActivityForResult
        val again = Robolectric.buildActivity(LocationActivity::class.java, second.intent).setup().get()
        again.findViewById<View>(R.id.chooseCancelTv).performClick()
        shadowOf(screen).receiveResult(second.intent, shadowOf(again).resultCode, shadowOf(again).resultIntent)
        assertEquals("""{"errMsg":"chooseLocation:fail cancel"}""", PluginCalls.read(cancelled))
    }

    @Test
    fun chooseLocationLoadsTheNextPageWhenTheListIsScrolledToItsEnd() {
        // 25 places set about 11 m apart going north, all inside the 5 km radius, so the list
        // needs more than one page.
        Places.set((1..25).map { Places.Place("$it", "Shop $it", "Lane $it", "Beijing", "Beijing", "Dongcheng", 39.915 + it * 1e-4, 116.404) })
        startScreen()
        call("chooseLocation", """{"latitude":39.915,"longitude":116.404}""", allowScope = true)
        val chooser = Robolectric.buildActivity(LocationActivity::class.java, shadowOf(screen).nextStartedActivityForResult.intent).setup().get()
        val list = chooser.findViewById<RecyclerView>(R.id.choosePoiRv)
        shadowOf(Looper.getMainLooper()).idle()
        // 20 places and the row that says more are coming.
        assertEquals(21, list.adapter!!.itemCount)
        // A long scroll reaches the list's end, which loads the next page. Five seconds of looper
        // time let the scroll and the load finish.
        list.smoothScrollBy(0, 100_000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // All 25 places are shown and there is no extra row, since no more are coming.
        assertEquals(25, list.adapter!!.itemCount)
    }

    @Test
    fun openLocationShowsThePlaceOnTheMap() {
        startScreen()
        // openLocation is answered at once; its screen is started without waiting for a result.
        val id = call("openLocation", """{"latitude":39.9163,"longitude":116.3972,"scale":15,"name":"Palace Museum","address":"4 Jingshan Front St"}""", allowScope = true)
        assertEquals("""{"errMsg":"openLocation:ok"}""", PluginCalls.read(id))
        val viewer = Robolectric.buildActivity(LocationActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Palace Museum", viewer.findViewById<TextView>(R.id.viewNameTv).text.toString())
        assertEquals("4 Jingshan Front St", viewer.findViewById<TextView>(R.id.viewAddressTv).text.toString())
        // The call's scale becomes the camera's zoom of 15, and the place gets the single marker.
        val map = viewer.supportFragmentManager.findFragmentById(R.id.mapLayout) as DefaultMapFactory
        val marker = map.markers.single().position
        assertEquals(39.9163, marker.latitude, 1e-9)
        assertEquals(116.3972, marker.longitude, 1e-9)
        val camera = map.map.cameraPosition
        assertEquals(39.9163, camera.target.latitude, 1e-9)
        assertEquals(116.3972, camera.target.longitude, 1e-9)
        assertEquals(15f, camera.zoom, 1e-6f)
    }

    @Test
    fun choosePoiListsThePlacesNearTheDeviceAndAKeywordNarrowsThem() {
        startScreen()
        val picker = openPicker(allowScope = true)
        val found = searchMuseums(picker)
        // Row 0 of the museum search is Palace Museum, and picking it finishes the picker.
        found.getChildAt(0).performClick()
        assertTrue(picker.activity.isFinishing)
        val answer = JSONObject(picker.answer())
        assertEquals("choosePoi:ok", answer.getString("errMsg"))
        // A place picked from the search answers with type 2; the city row answers with type 1 in
        // the test that picks "amap".
        assertEquals(2, answer.getInt("type"))
        assertEquals("Palace Museum", answer.getString("name"))
        assertEquals("Beijing", answer.getString("city"))
        assertEquals(39.9163, answer.getDouble("latitude"), 1e-9)
    }

    @Test
    fun onTheAmapPathTheScreensLocateAndSearchWithAmap() {
        startScreen("amap")
        // The map fragment differs per path and is checked by its class name.
        assertEquals("Gate Cafe", chooseFirstPlace("LocationAMapFragment"))
        // AMap's answer names no city (the first place's is shown); its search puts the province,
        // city and district before the address.
        val picker = openPicker(allowScope = false)
        val nearby = picker.activity.findViewById<RecyclerView>(R.id.locationRv)
        // Row 2 is Gate Cafe, after the two fixed rows. Its address is Beijing, Beijing and
        // Dongcheng joined to 1 Tiananmen with no separator.
        assertEquals("BeijingBeijingDongcheng1 Tiananmen", nearby.getChildAt(2).findViewById<TextView>(R.id.addressTv).text.toString())
        // Row 1 is the city row, which answers only the type and the city.
        nearby.getChildAt(1).performClick()
        assertEquals("""{"type":1,"city":"Beijing","errMsg":"choosePoi:ok"}""", picker.answer())
    }

    @Test
    fun onTheBaiduPathTheScreensLocateAndSearchWithBaidu() {
        startScreen("baidu")
        assertEquals("Gate Cafe", chooseFirstPlace("BaiduMapFragment"))
        val picker = openPicker(allowScope = false)
        // Row 1 of the museum search is Capital Museum.
        searchMuseums(picker).getChildAt(1).performClick()
        assertEquals("Capital Museum", JSONObject(picker.answer()).getString("name"))
    }

    @Test
    fun theLocationApisAreRefusedWithoutTheLocationScope() {
        startScreen()
        val before = ShadowDialog.getLatestDialog()
        val id = PluginCalls.send(screen, "chooseLocation", "{}")
        PluginCalls.pressScopeButton(before, SdkR.id.finBtnDeny)
        assertEquals("""{"errMsg":"chooseLocation:fail auth deny"}""", PluginCalls.read(id))
        // The refusal is kept for the other location APIs, with no screen opened.
        assertEquals("""{"errMsg":"choosePoi:fail auth deny"}""", PluginCalls.read(PluginCalls.send(screen, "choosePoi", "{}")))
        assertEquals("""{"errMsg":"getLocation:fail auth deny"}""", PluginCalls.read(PluginCalls.send(screen, "getLocation", "{}")))
        // startScreen drained earlier starts, so null shows that none of the three calls opened a
        // screen.
        assertEquals(null, shadowOf(screen).nextStartedActivityForResult)
    }

    /**
     * chooseLocation at the Forbidden City (the scope allowed) on the screen's [mapFragment]: the
     * first place listed is picked; returns its answer's name.
     */
    private fun chooseFirstPlace(mapFragment: String): String {
        val id = call("chooseLocation", """{"latitude":39.915,"longitude":116.404}""", allowScope = true)
        val started = shadowOf(screen).nextStartedActivityForResult
        val chooser = Robolectric.buildActivity(LocationActivity::class.java, started.intent).setup().get()
        assertEquals(mapFragment, chooser.supportFragmentManager.findFragmentById(R.id.mapLayout)!!.javaClass.simpleName)
        val list = chooser.findViewById<RecyclerView>(R.id.choosePoiRv)
        idle(list)
        assertEquals(listOf("Gate Cafe", "Palace Museum", "Bell Tower"), names(list))
        // Row 0, Gate Cafe, is picked and then confirmed.
        list.getChildAt(0).performClick()
        chooser.findViewById<View>(R.id.chooseConfirmTv).performClick()
        shadowOf(screen).receiveResult(started.intent, shadowOf(chooser).resultCode, shadowOf(chooser).resultIntent)
        return JSONObject(PluginCalls.read(id)).getString("name")
    }

    /** The place picker that call [id] started for its result. */
    private inner class Picker(val id: String, val started: Intent, val activity: ChoosePoiActivity) {
        /** The picker's result handed back to the applet's screen; the call's answer. */
        fun answer(): String {
            // Handing the result to the screen is what lets the plug-in answer the call id.
            shadowOf(screen).receiveResult(started, shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
            return PluginCalls.read(id)
        }
    }

    /**
     * choosePoi: the picker opens and the device reports a position by the Forbidden City; its list
     * shows "don't show the location", the city, then the places within 5 km, nearest first.
     */
    private fun openPicker(allowScope: Boolean): Picker {
        // With allowScope false, the call relies on an allowance kept from an earlier call in the
        // same test.
        val id = call("choosePoi", "{}", allowScope)
        val started = shadowOf(screen).nextStartedActivityForResult.intent
        val activity = Robolectric.buildActivity(ChoosePoiActivity::class.java, started).setup().get()
        // The device's WGS-84 position, which the picker's GCJ-02 client moves onto the places.
        simulate(LocationManager.NETWORK_PROVIDER, 39.91360, 116.39120)
        val nearby = activity.findViewById<RecyclerView>(R.id.locationRv)
        idle(nearby)
        assertEquals(listOf(activity.getString(R.string.fin_mop_plugins_do_not_show_location), "Beijing",
            "Gate Cafe", "Palace Museum", "Bell Tower"), names(nearby))
        return Picker(id, started, activity)
    }

    /** Types "Museum" in the picker's search box: the matching places anywhere, nearest first. */
    private fun searchMuseums(picker: Picker): RecyclerView {
        // The search ignores the 5 km radius, so the museum in Shanghai is listed last.
        picker.activity.findViewById<EditText>(R.id.searchEdt).setText("Museum")
        val found = picker.activity.findViewById<RecyclerView>(R.id.searchRv)
        idle(found)
        assertEquals(listOf("Palace Museum", "Capital Museum", "Oriental Pearl Museum"), names(found))
        return found
    }

    /** Calls the API [name], allowing the location scope in its dialog when [allowScope]; returns the call's id. */
    private fun call(name: String, params: String, allowScope: Boolean): String {
        // Captured before the call so pressScopeButton waits for the dialog this call opens.
        val before = ShadowDialog.getLatestDialog()
        val id = PluginCalls.send(screen, name, params)
        if (allowScope) {
            PluginCalls.pressScopeButton(before, SdkR.id.finBtnAllow)
        }
        // Idling lets the plug-in start its screen before the test reads the started intent.
        shadowOf(Looper.getMainLooper()).idle()
        return id
    }

    private fun simulate(provider: String, latitude: Double, longitude: Double) {
        val locationManager = app.getSystemService(LocationManager::class.java)
        // simulateLocation reaches only registered listeners, so the position is sent once the
        // screen or plug-in has asked for updates.
        PluginCalls.waitFor { shadowOf(locationManager).getLocationUpdateListeners().isNotEmpty() }
        shadowOf(locationManager).simulateLocation(Location(provider).apply {
            this.latitude = latitude
            this.longitude = longitude
            accuracy = 5f
            time = System.currentTimeMillis()
        })
    }

    /** Runs the searches' answers and lays [list] out. */
    private fun idle(list: RecyclerView) {
        shadowOf(Looper.getMainLooper()).idle()
        // Measuring and laying out at 1080 by 4000 pixels creates the row views; before layout the
        // list has no children. 4000 px leaves room for every row the tests read.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 4000)
    }

    /** The first line of each row of [list] shown. */
    private fun names(list: RecyclerView): List<String> = (0 until list.childCount)
        .map { list.getChildAt(it).findViewById<TextView>(R.id.nameTv).text.toString() }

    /** The host's agreement to the map SDKs' privacy terms, which their location and maps need. */
    private fun agreeMapPrivacy() = setMetaData {
        putBoolean("mop.maps.mapPrivacyAgreed", true)
        putBoolean("mop.maps.locationPrivacyAgreed", true)
    }

    /** Adds to the app's manifest meta-data, where the map plug-in reads its settings. */
    private fun setMetaData(put: Bundle.() -> Unit) {
        // Edits the package info Robolectric keeps for this app, so the running app's
        // applicationInfo sees the new keys.
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo
        // Existing keys are kept, so the privacy flags and usingMap can be set by separate calls.
        info.metaData = (info.metaData ?: Bundle()).apply(put)
    }

    companion object {
        const val APP_ID = "maps_location_app"

        /** Places around the Forbidden City (GCJ-02), and one in another city. */
        val PLACES = listOf(
            Places.Place("1", "Palace Museum", "4 Jingshan Front St", "Beijing", "Beijing", "Dongcheng", 39.9163, 116.3972),
            Places.Place("2", "Gate Cafe", "1 Tiananmen", "Beijing", "Beijing", "Dongcheng", 39.9150, 116.3975),
            Places.Place("3", "Bell Tower", "Zhonglouwan Hutong", "Beijing", "Beijing", "Dongcheng", 39.9446, 116.3937),
            Places.Place("4", "Capital Museum", "16 Fuxingmenwai St", "Beijing", "Beijing", "Xicheng", 39.9053, 116.3000),
            Places.Place("5", "Oriental Pearl Museum", "1 Century Ave", "Shanghai", "Shanghai", "Pudong", 31.2397, 121.4998)
        )

        @BeforeClass
        @JvmStatic
        fun startStore() {
            AppletRun.store(APP_ID, AppletRun.ONE_PAGE)
        }
    }
}

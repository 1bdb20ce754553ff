/*
 * Checks getSuperviseInfo through the service bridge. With a Wi-Fi connection faked on
 * Robolectric's WifiManager shadow, the answer reports the system version, package, device id and
 * the network's SSID, BSSID and address. A config flag turns the API off.
 */
package com.syvonix.lib.applet.api.supervise

import android.net.wifi.WifiManager
import com.syvonix.lib.applet.AppletRun
import com.syvonix.lib.applet.AppletRun.answer
import com.syvonix.lib.applet.modules.common.DeviceIdProvider
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo
import java.net.InetAddress

/**
 * getSuperviseInfo, called through the service's bridge of an applet started behind the key
 * check: the device's and its Wi-Fi's identifiers, unless the host's config turns it off.
 */
@RunWith(RobolectricTestRunner::class)
class SuperviseApiTest {

    @Before
    fun startAppletProcess() = AppletRun.startAppletProcess()

    @After
    fun endAppletProcess() = AppletRun.endAppletProcess()

    @Test
    fun superviseInfoNamesTheDeviceAndItsWifiUnlessDisabled() {
        val screen = AppletRun.startReady(APP_ID)
        // Built and installed before the call so that the answer has a network to report.
        val wifi = ShadowWifiInfo.newInstance().apply {
            shadowOf(this).setSSID("home")
            shadowOf(this).setBSSID("02:11:22:33:44:55")
            shadowOf(this).setInetAddress(InetAddress.getByName("192.168.1.5"))
        }
        shadowOf(screen.applicationContext.getSystemService(WifiManager::class.java)).setConnectionInfo(wifi)

        val info = JSONObject(answer(screen, "getSuperviseInfo"))
        assertEquals("getSuperviseInfo:ok", info.getString("errMsg"))
        assertEquals("Android ${android.os.Build.VERSION.RELEASE}", info.getString("systemVersion"))
        assertEquals(screen.packageName, info.getString("bundleId"))
        // udid matches a fresh DeviceIdProvider for the same context, so the id is stable across
        // instances.
        assertEquals(DeviceIdProvider(screen).getDeviceId(), info.getString("udid"))
        assertEquals("home", info.getString("ssid"))
        assertEquals("02:11:22:33:44:55", info.getString("bssid"))
        // The IPv4 address comes back in dotted form.
        assertEquals("192.168.1.5", info.getString("wifiAddress"))
        // imei is present in the answer but empty.
        assertEquals("", info.getString("imei"))

        // Setting the flag on the running applet's config takes effect on the next call, with no
        // restart.
        screen.getAppContext().finAppConfig.isDisableGetSuperviseInfo = true
        assertEquals("""{"errMsg":"getSuperviseInfo:fail disabled"}""", answer(screen, "getSuperviseInfo"))
    }

    companion object {
        const val APP_ID = "supervise_app"

        @BeforeClass
        @JvmStatic
        fun startStore() {
            AppletRun.store(
                APP_ID, mapOf(
                    "service.html" to "<html><head><script src=\"service-main.js\"></script></head></html>",
                    "app-config.json" to """{"pages": ["pages/home/index"]}""",
                    "pages/home/index.html" to "<html>home</html>"
                )
            )
        }
    }
}

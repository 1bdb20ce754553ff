/*
 * Checks the cast device popup shown over an applet screen. The popup lists renderer devices from
 * DLNACastHandlerHelper.devices. A tap on a device records a cast in DLNACastHandlerHelper.casts
 * and puts the bottom bar into its casting state, and a device used before is later listed as
 * recently connected. Those two lists are static and shared, so they are cleared after every test
 * along with the applet process. open() builds the popup, shows it and idles the main looper
 * before finding the list in the newest dialog; rows() and texts() lay the list out by hand so its
 * children exist.
 */
package com.syvonix.lib.applet.media.video.cast.ui

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.lib.applet.AppletRun
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.media.video.cast.DLNACastHandlerHelper
import com.syvonix.lib.applet.media.video.cast.bean.CastMediaDevice
import com.syvonix.lib.applet.media.video.cast.bean.CastVideo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * The cast popup on an applet screen (nothing in the project opens it yet, so the test opens it as
 * a video player's cast button would): the devices the stand-in DLNA stack finds are listed, a tap
 * casts the video to one, and a device cast to before is listed as recently connected.
 */
@RunWith(RobolectricTestRunner::class)
class CastPopupTest {

    @Before
    fun startAppletProcess() = AppletRun.startAppletProcess()

    @After
    fun endAppletProcess() {
        AppletRun.endAppletProcess()
        // Devices and casts would otherwise carry over between tests, and the second test relies
        // on an empty devices list.
        DLNACastHandlerHelper.devices.clear()
        DLNACastHandlerHelper.casts.clear()
    }

    private fun open(screen: FinAppHomeActivity, bar: CastingBottomBarUIController): RecyclerView {
        val popup = CastPopupUIController(screen, bar)
        popup.init()
        // Builds the device list for this video; a tap on a device casts this url and title.
        popup.createDevicesPopup(true, VideoData("https://example.invalid/clip.mp4", "Clip", 0))
        popup.showPopup()
        // The device search advances on the main looper. One second lets found devices be listed
        // while the search still shows as running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The popup is a dialog, so its list is taken from the latest dialog Robolectric has
        // shown.
        return ShadowDialog.getLatestDialog().findViewById(R.id.rv_fin_cast_devices)
    }

    private fun rows(list: RecyclerView): List<View> {
        // A RecyclerView makes its child views only once measured and laid out. The width is
        // exactly 1000 px and the height at most 4000 px, enough for every row here.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1000, list.measuredHeight)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * A header row has a title text and a device row has a device name; whichever the row holds is
     * read.
     */
    private fun texts(list: RecyclerView) = rows(list).map {
        (it.findViewById<TextView>(R.id.tv_fin_cast_title) ?: it.findViewById(R.id.tv_fin_cast_device_name)).text.toString()
    }

    @Test
    fun aTapCastsTheVideoToTheDeviceFoundAndTheDeviceIsThenRecentlyConnected() {
        val screen = AppletRun.startReady(APP_ID)
        val tv = CastMediaDevice("tv-1", "Living room TV", "MediaRenderer")
        DLNACastHandlerHelper.devices += tv
        // Not a renderer: not listed.
        DLNACastHandlerHelper.devices += CastMediaDevice("nas-1", "NAS", "MediaServer")
        val bar = CastingBottomBarUIController()

        val list = open(screen, bar)
        // Only the MediaRenderer is listed, under the devices-to-connect header; the MediaServer
        // is filtered out.
        assertEquals(listOf("Devices to connect", "Living room TV"), texts(list))
        // Row 0 is the header, so row 1 is the TV.
        rows(list)[1].performClick()

        // The cast pairs the device with a CastVideo of the popup's url and title, and the popup
        // then closes.
        assertEquals(listOf(tv to CastVideo("https://example.invalid/clip.mp4", "Clip")), DLNACastHandlerHelper.casts)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // A little over a second of looper time lets the bar start casting and pick up the
        // device's position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        assertTrue(CastingBottomBarUIController.isCasting())
        assertTrue(DLNACastHandlerHelper.DLNACastHandler.playing)
        // The bar follows the device's position (its buffer drawn 1 s ahead).
        assertEquals(1000L, bar.buffer)

        // A new popup with a new bar still knows the device, so recent devices outlive the popup
        // that cast to them.
        val again = open(screen, CastingBottomBarUIController())
        // With no other device found, the list ends with a no-other-device row.
        assertEquals(listOf("Recently connected", "Living room TV", "No other device"), texts(again))
        // The recent device's check mark marks it as the one being cast to.
        assertEquals(View.VISIBLE, rows(again)[1].findViewById<View>(R.id.iv_fin_cast_device_check).visibility)
    }

    @Test
    fun withNoDeviceOnTheNetworkTheSearchEndsInNoDeviceToConnect() {
        val list = open(AppletRun.startReady(APP_ID), CastingBottomBarUIController())
        assertEquals(listOf("Devices to connect"), texts(list))
        // While the search runs, the header shows its progress bar.
        assertEquals(View.VISIBLE, rows(list)[0].findViewById<View>(R.id.pb_fin_cast_title_loading).visibility)

        // Ten seconds of looper time lets the search run out with nothing found.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        // The header text changes and its progress bar hides.
        assertEquals(listOf("No device to connect"), texts(list))
        assertEquals(View.GONE, rows(list)[0].findViewById<View>(R.id.pb_fin_cast_title_loading).visibility)
    }

    companion object {
        const val APP_ID = "cast_popup_app"

        @BeforeClass
        @JvmStatic
        fun startStore() {
            AppletRun.store(APP_ID, AppletRun.ONE_PAGE)
        }
    }
}

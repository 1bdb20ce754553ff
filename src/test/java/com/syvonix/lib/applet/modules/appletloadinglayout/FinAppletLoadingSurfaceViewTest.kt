/*
 * Checks that the default loading page of a freshly started applet holds a
 * FinAppletLoadingSurfaceView as the first child of its loading layout, and checks how that view
 * measures. start is used rather than startReady, so the loading page is read while it is still in
 * place.
 */
package com.syvonix.lib.applet.modules.appletloadinglayout

import android.view.View
import android.view.ViewGroup
import com.syvonix.lib.applet.AppletRun
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The default loading page of an applet started behind the key check shows the loading surface view. */
@RunWith(RobolectricTestRunner::class)
class FinAppletLoadingSurfaceViewTest {

    @Before
    fun startAppletProcess() = AppletRun.startAppletProcess()

    @After
    fun endAppletProcess() = AppletRun.endAppletProcess()

    @Test
    fun theDefaultLoadingPageShowsTheLoadingSurfaceOf84dp() {
        val screen = AppletRun.start(APP_ID)
        val page = screen.finAppletContainer.getLoadingPage()
        assertTrue(page is FinAppletDefaultLoadingPage)
        val surface = (page.loadingLayout as ViewGroup).getChildAt(0)
        assertTrue(surface is FinAppletLoadingSurfaceView)
        // Unbounded, it measures to its 84dp outline; bounded, it takes no more than it is given.
        val density = screen.resources.displayMetrics.density
        // The bare UNSPECIFIED mode is passed as the width spec, giving an unbounded width with
        // size 0; the height is capped at 20 px.
        surface.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.AT_MOST))
        // An unbounded width falls back to 84dp in pixels, e.g. 84 at density 1.0 and 168 at
        // density 2.0.
        assertEquals((84 * density).toInt(), surface.measuredWidth)
        // Under an AT_MOST of 20 px the height is cut to 20, below the 84dp outline.
        assertEquals(20, surface.measuredHeight)
    }

    companion object {
        const val APP_ID = "loading_surface_app"

        @BeforeClass
        @JvmStatic
        fun store() {
            AppletRun.store(APP_ID, AppletRun.ONE_PAGE)
        }
    }
}

/*
 * Sends camera commands from a page over the bridge in a Robolectric applet run, then checks the
 * answer the page gets and the state the camera manager keeps. Each test first inserts a native
 * camera view with showNativeView and waits until the opened camera is previewing. It then sends
 * cameraContextInvoke commands whose webviewId is the page core's id. Answers are read back from
 * the page's evaluated scripts by callback id, so every command needs an id of its own.
 */
package com.syvonix.lib.applet.page.camera

import android.Manifest
import android.hardware.Camera
import com.syvonix.lib.applet.AppletRun
import com.syvonix.lib.applet.AppletRun.bridge
import com.syvonix.lib.applet.AppletRun.systemWebView
import com.syvonix.lib.applet.api.camera.CameraModuleTest
import com.syvonix.lib.applet.camera.FinCameraManager
import com.syvonix.lib.applet.camera.realistic.RealisticCamera1
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCamera

/**
 * The page's camera commands (cameraContextInvoke on the page's bridge) on the camera view the
 * page inserted (showNativeView, type "camera"), answered to the page.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [CameraModuleTest.SurfaceMadeOnAttach::class])
class CameraCommandHandlerTest {

    private lateinit var screen: FinAppHomeActivity
    private lateinit var page: AppletRun.EngineScripts

    @Before
    fun start() {
        // One back-facing camera is registered before the applet starts, so the back
        // devicePosition the page asks for has a device to open.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        AppletRun.startAppletProcess()
        screen = AppletRun.startReady(APP_ID)
        // The camera permission is granted before the view is inserted, so the camera can be
        // opened without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        page = AppletRun.EngineScripts(pageView())
    }

    @After
    fun end() {
        ShadowCamera.clearCameraInfo()
        AppletRun.endAppletProcess()
    }

    @Test
    fun flashIsSetOnTheShownCameraAndOnlyKeptWhileItIsHidden() {
        bridge(pageView()).invokeHandler("showNativeView", """{"nativeViewId":"cam1","type":"camera","style":{"width":320,"height":240},"data":{"devicePosition":"back"}}""", "1")
        // Commands wait until the current camera is a previewing RealisticCamera1; before that it
        // may be null or of another type, and the cast below would throw.
        AppletRun.waitFor { (cameras.currentCamera() as? RealisticCamera1)?.isPreviewing() == true }
        val camera = cameras.currentCamera() as RealisticCamera1
        // The page core's id is both the webviewId the commands carry and the key the manager
        // stores per-page camera params under.
        val webview = screen.finAppletContainer.currentPage()!!.pageCore.pageCoreId

        assertEquals("""{"errMsg":"updateCamera:ok"}""", ask("""{"cname":"flash","webviewId":$webview,"data":"torch"}"""))
        assertEquals("torch", cameras.getCameraParamsJson(webview)!!.getString("flash"))
        assertEquals("torch", cameras.getCameraParams(camera.getCameraId()).flash)

        // Hidden, the camera pauses; a flash command is kept for it but answered as a failure.
        bridge(pageView()).invokeHandler("cameraContextInvoke", """{"cname":"updateTCCamera","webviewId":$webview,"hide":true}""", "20")
        AppletRun.waitFor { camera.isPaused() }
        assertTrue(cameras.isCameraHidden(webview))
        assertEquals("""{"errMsg":"updateCamera:fail"}""", ask("""{"cname":"flash","webviewId":$webview,"data":"strobe"}"""))
        // While the camera is hidden, the params stored for the page read "auto" rather than the
        // rejected "strobe".
        assertEquals("auto", cameras.getCameraParamsJson(webview)!!.getString("flash"))

        bridge(pageView()).invokeHandler("cameraContextInvoke", """{"cname":"updateTCCamera","webviewId":$webview,"hide":false}""", "21")
        AppletRun.waitFor { !camera.isPaused() }
        assertFalse(cameras.isCameraHidden(webview))
    }

    private val cameras: FinCameraManager get() = FinCameraManager.getInstance(screen)

    private fun pageView() = systemWebView(screen.finAppletContainer.currentPage()!!)

    /**
     * Ids for ask() are pre-incremented from 10, so they begin at 11 and stay apart from the ids
     * 1, 20 and 21 used directly here.
     */
    private var ids = 10

    /** Calls cameraContextInvoke with [params] on the page's bridge; the answer the page gets. */
    private fun ask(params: String): String {
        val id = (++ids).toString()
        bridge(pageView()).invokeHandler("cameraContextInvoke", params, id)
        // The page's answer arrives as invokeCallbackHandler(id,json); the JSON is cut out after
        // "(id," with the closing parenthesis dropped, giving for example
        // {"errMsg":"updateCamera:ok"}.
        return page.take { it.contains("invokeCallbackHandler($id,") }.substringAfter("($id,").removeSuffix(")")
    }

    companion object {
        const val APP_ID = "camera_command_app"

        @BeforeClass
        @JvmStatic
        fun startStore() {
            AppletRun.store(APP_ID, AppletRun.ONE_PAGE)
        }
    }
}

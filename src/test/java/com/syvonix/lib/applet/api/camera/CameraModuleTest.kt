/*
 * Exercises the camera context through cameraContextInvoke on the service bridge, after the page
 * has inserted a camera native view with showNativeView. Two Robolectric shadows make this work:
 * JpegCamera hands takePicture a real JPEG, and SurfaceMadeOnAttach gives the SurfaceView a holder
 * with a real Surface that is reported as created when the view is attached. Each test registers
 * one back-facing camera before starting the applet and clears it afterwards. ask sends a call
 * with a fresh id and presses scope-dialog buttons until the engine records that id's answer
 * script.
 */
package com.syvonix.lib.applet.api.camera

import android.Manifest
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.media.MediaRecorder
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import com.syvonix.lib.applet.AppletRun
import com.syvonix.lib.applet.AppletRun.bridge
import com.syvonix.lib.applet.AppletRun.serviceView
import com.syvonix.lib.applet.AppletRun.systemWebView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.camera.FinCameraManager
import com.syvonix.lib.applet.camera.realistic.RealisticCamera1
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject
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
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSurfaceView
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * The camera context's calls (cameraContextInvoke) through the service's bridge, on a page camera
 * that runs on Robolectric's camera (its pictures a real JPEG) and recorder. The camera view is
 * inserted by the page (showNativeView, type "camera").
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [CameraModuleTest.JpegCamera::class, CameraModuleTest.SurfaceMadeOnAttach::class])
class CameraModuleTest {

    /** Robolectric's camera, whose pictures are a real 64×48 JPEG. */
    @Implements(Camera::class)
    class JpegCamera : ShadowCamera() {
        /**
         * Only the JPEG callback is called, with the bitmap encoded at quality 90 and a null
         * camera; the shutter and raw callbacks are never called.
         */
        @Implementation
        override fun takePicture(shutter: Camera.ShutterCallback?, raw: Camera.PictureCallback?, jpeg: Camera.PictureCallback?) {
            // A 64×48 size that tests can recognise in the written file.
            val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)
            jpeg?.onPictureTaken(ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray(), null)
        }
    }

    /** Robolectric's surface view, whose holder has a real surface, made (told to its callbacks) once the view is attached. */
    @Implements(SurfaceView::class)
    class SurfaceMadeOnAttach : ShadowSurfaceView() {
        /**
         * One holder per shadow is returned by every getHolder, so callbacks the camera code adds
         * land on the same holder that the attach walks.
         */
        private val holder = object : FakeSurfaceHolder() {
            private val made = Surface(SurfaceTexture(0))
            override fun getSurface() = made
        }

        @Implementation
        override fun getHolder(): SurfaceHolder = holder

        @Implementation
        override fun onAttachedToWindow() = holder.callbacks.forEach { it.surfaceCreated(holder) }
    }

    private lateinit var screen: FinAppHomeActivity
    private lateinit var engine: AppletRun.EngineScripts

    @Before
    fun start() {
        // Camera 0 faces back, matching the devicePosition "back" that placeCamera asks for.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        AppletRun.startAppletProcess()
        screen = AppletRun.startReady(APP_ID)
        // Collects the scripts the service web view evaluates; the answers to bridge calls appear
        // there.
        engine = AppletRun.EngineScripts(serviceView(screen))
    }

    @After
    fun end() {
        ShadowCamera.clearCameraInfo()
        AppletRun.endAppletProcess()
    }

    @Test
    fun takePhotoWritesThePictureAndARecordingStartsAndStops() {
        // Both permissions are granted up front, so neither the photo nor the recording is refused
        // on permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val camera = placeCamera()

        // webview is the top page's core id, which ties the call to the camera view on that page.
        val photo = JSONObject(ask("""{"cname":"takePhoto","webviewId":$webview,"data":{"quality":"high"}}"""))
        assertEquals("takePhoto:ok", photo.getString("errMsg"))
        val picture = temp(photo.getString("tempImagePath"))
        // A width of 64 shows the file holds JpegCamera's picture.
        assertEquals(64, BitmapFactory.decodeFile(picture.path).width)
        // Without "data" the photo is taken at the default quality.
        assertEquals("takePhoto:ok", JSONObject(ask("""{"cname":"takePhoto","webviewId":$webview}""")).getString("errMsg"))

        assertEquals("""{"errMsg":"startRecord:ok"}""", ask("""{"cname":"startRecord","webviewId":$webview}"""))
        assertTrue(camera.isRecording())
        // A second start while recording is answered with an error and leaves the first recording
        // running.
        assertEquals(
            """{"errMsg":"is recording"}""",
            ask("""{"cname":"startRecord","webviewId":$webview}""")
        )
        // Robolectric's recorder writes nothing: the video it was told to write is put there.
        val recorder = RealisticCamera1::class.java.getDeclaredField("recorder").apply { isAccessible = true }.get(camera) as MediaRecorder
        // The 1024 bytes give the size that is checked after the stop.
        val video = File(shadowOf(recorder).outputPath).apply { writeBytes(ByteArray(1024)) }

        val stopped = JSONObject(ask("""{"cname":"stopRecord","webviewId":$webview,"data":{"compressed":false}}"""))
        assertEquals("stopRecord:ok", stopped.getString("errMsg"))
        assertEquals("finfile://tmp_${video.name}", stopped.getString("tempVideoPath"))
        assertEquals(1024L, temp(stopped.getString("tempVideoPath")).length())
        assertFalse(camera.isRecording())
        assertEquals(
            """{"errMsg":"is not recording"}""",
            ask("""{"cname":"stopRecord","webviewId":$webview}""")
        )

        // Hiding the view takes its camera away.
        pageBridge().invokeHandler("hideNativeView", """{"nativeViewId":"cam1"}""", "2")
        // The manager clears its camera after the hide, so the test waits for it.
        AppletRun.waitFor { FinCameraManager.getInstance(screen).currentCamera() == null }
    }

    @Test
    fun aRefusedCameraPermissionFailsThePhotoAndARefusedMicrophoneScopeTheRecording() {
        // The camera permission is denied, and the microphone permission is never granted.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA)
        placeCamera()
        assertEquals(
            """{"errMsg":"cameraContextInvoke:fail"}""",
            ask("""{"cname":"takePhoto","webviewId":$webview,"data":{"quality":"low"}}""")
        )
        // No .jpg in the temp folder shows that the refused photo wrote nothing.
        assertTrue(tempDir.listFiles().orEmpty().none { it.name.endsWith(".jpg") })

        // finBtnDeny is pressed on the scope dialog, so the recording fails with "auth deny".
        assertEquals(
            """{"errMsg":"startRecord:fail microphone unauthorized, auth deny"}""",
            ask("""{"cname":"startRecord","webviewId":$webview}""", R.id.finBtnDeny)
        )
    }

    /** Inserts the page's camera view (the back camera) as the page does; the camera it placed, its preview running. */
    private fun placeCamera(): RealisticCamera1 {
        // The view is placed on the page through the page's bridge with callback id "1", as a
        // 320×240 back camera.
        pageBridge().invokeHandler("showNativeView", """{"nativeViewId":"cam1","type":"camera","style":{"width":320,"height":240},"data":{"devicePosition":"back","flash":"auto"}}""", "1")
        // as? gives null for any other camera type, so the wait continues until a RealisticCamera1
        // is previewing.
        AppletRun.waitFor { (FinCameraManager.getInstance(screen).currentCamera() as? RealisticCamera1)?.isPreviewing() == true }
        return FinCameraManager.getInstance(screen).currentCamera() as RealisticCamera1
    }

    /**
     * The top page web view's bridge, where native views are inserted, as opposed to the service
     * bridge that ask uses.
     */
    private fun pageBridge() = bridge(systemWebView(screen.finAppletContainer.currentPage()!!))

    private val webview: Int
        get() = screen.finAppletContainer.currentPage()!!.pageCore.pageCoreId

    /**
     * Call ids start above 4000 and only increase, so each answer script can be found by "(id,"
     * alone.
     */
    private var ids = 4000

    /** Calls cameraContextInvoke with [params], pressing [button] on each scope dialog that shows; its answer. */
    private fun ask(params: String, button: Int = R.id.finBtnAllow): String {
        val id = (++ids).toString()
        AppletRun.bridge(serviceView(screen)).invokeHandler("cameraContextInvoke", params, id)
        // Each pass waits for either the answer or a showing dialog that has the button. A dialog
        // is pressed and the loop goes round again, so several scope dialogs in a row are handled.
        while (true) {
            var answer: String? = null
            AppletRun.waitFor {
                engine.record()
                // With id 4001, a script containing "(4001,{...})" yields "{...}" once the prefix
                // and the closing parenthesis are cut.
                answer = engine.scripts.firstOrNull { it.contains("($id,") }
                answer != null || ShadowDialog.getLatestDialog()?.let { it.isShowing && it.findViewById<View>(button) != null } == true
            }
            answer?.let {
                // Removed once read, so later searches skip it.
                engine.scripts.remove(it)
                return it.substringAfter("($id,").removeSuffix(")")
            }
            // Reached only when no answer has come yet but a dialog with the button is showing.
            ShadowDialog.getLatestDialog().findViewById<View>(button).performClick()
        }
    }

    private val tempDir: File
        get() = AppletTempDirProvider.createByAppConfig(screen, screen.mAppConfig).getDirForWrite()

    private fun temp(finfile: String) = File(tempDir, finfile.removePrefix("finfile://"))

    companion object {
        const val APP_ID = "camera_module_app"

        @BeforeClass
        @JvmStatic
        fun startStore() {
            AppletRun.store(APP_ID, AppletRun.ONE_PAGE)
        }
    }
}

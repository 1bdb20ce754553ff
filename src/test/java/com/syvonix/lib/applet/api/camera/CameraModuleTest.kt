package com.syvonix.lib.applet.api.camera

import android.Manifest
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.media.MediaRecorder
import android.view.Surface
import android.view.View
import com.syvonix.lib.applet.AppletRun
import com.syvonix.lib.applet.AppletRun.serviceView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.camera.CameraSurfaceProvider
import com.syvonix.lib.applet.camera.FinCameraManager
import com.syvonix.lib.applet.camera.realistic.RealisticCamera
import com.syvonix.lib.applet.camera.realistic.RealisticCamera1
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.utils.ScreenSize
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
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * The camera context's calls (cameraContextInvoke) through the service's bridge, on a page camera
 * that runs on Robolectric's camera (its pictures a real JPEG) and recorder. The camera is placed
 * as a camera component places it (the page's camera view itself is not inserted here).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [CameraModuleTest.JpegCamera::class])
class CameraModuleTest {

    /** Robolectric's camera, whose pictures are a real 64×48 JPEG. */
    @Implements(Camera::class)
    class JpegCamera : ShadowCamera() {
        @Implementation
        override fun takePicture(shutter: Camera.ShutterCallback?, raw: Camera.PictureCallback?, jpeg: Camera.PictureCallback?) {
            val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)
            jpeg?.onPictureTaken(ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray(), null)
        }
    }

    private lateinit var screen: FinAppHomeActivity
    private lateinit var engine: AppletRun.EngineScripts

    @Before
    fun start() {
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        AppletRun.startAppletProcess()
        screen = AppletRun.startReady(APP_ID)
        engine = AppletRun.EngineScripts(serviceView(screen))
    }

    @After
    fun end() {
        ShadowCamera.clearCameraInfo()
        AppletRun.endAppletProcess()
    }

    @Test
    fun takePhotoWritesThePictureAndARecordingStartsAndStops() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val camera = placeCamera()

        val photo = JSONObject(ask("""{"cname":"takePhoto","webviewId":$WEBVIEW,"data":{"quality":"high"}}"""))
        assertEquals("takePhoto:ok", photo.getString("errMsg"))
        val picture = temp(photo.getString("tempImagePath"))
        assertEquals(64, BitmapFactory.decodeFile(picture.path).width)

        assertEquals("""{"errMsg":"startRecord:ok"}""", ask("""{"cname":"startRecord","webviewId":$WEBVIEW}"""))
        assertTrue(camera.isRecording())
        assertEquals(
            """{"errMsg":"is recording"}""",
            ask("""{"cname":"startRecord","webviewId":$WEBVIEW}""")
        )
        // Robolectric's recorder writes nothing: the video it was told to write is put there.
        val recorder = RealisticCamera1::class.java.getDeclaredField("recorder").apply { isAccessible = true }.get(camera) as MediaRecorder
        val video = File(shadowOf(recorder).outputPath).apply { writeBytes(ByteArray(1024)) }

        val stopped = JSONObject(ask("""{"cname":"stopRecord","webviewId":$WEBVIEW,"data":{"compressed":false}}"""))
        assertEquals("stopRecord:ok", stopped.getString("errMsg"))
        assertEquals("finfile://tmp_${video.name}", stopped.getString("tempVideoPath"))
        assertEquals(1024L, temp(stopped.getString("tempVideoPath")).length())
        assertFalse(camera.isRecording())
        assertEquals(
            """{"errMsg":"is not recording"}""",
            ask("""{"cname":"stopRecord","webviewId":$WEBVIEW}""")
        )
    }

    @Test
    fun aRefusedCameraPermissionFailsThePhotoAndARefusedMicrophoneScopeTheRecording() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA)
        placeCamera()
        assertEquals(
            """{"errMsg":"cameraContextInvoke:fail"}""",
            ask("""{"cname":"takePhoto","webviewId":$WEBVIEW,"data":{"quality":"low"}}""")
        )
        assertTrue(tempDir.listFiles().orEmpty().none { it.name.endsWith(".jpg") })

        assertEquals(
            """{"errMsg":"startRecord:fail microphone unauthorized, auth deny"}""",
            ask("""{"cname":"startRecord","webviewId":$WEBVIEW}""", R.id.finBtnDeny)
        )
    }

    /** Opens the device's back camera on an offscreen surface and places it as page [WEBVIEW]'s camera. */
    private fun placeCamera(): RealisticCamera1 {
        val surface = Surface(SurfaceTexture(0))
        val camera = RealisticCamera1(screen, object : CameraSurfaceProvider {
            override fun getSize() = ScreenSize(320, 240)
            override fun getCameraId2() = "back"
            override fun getSurface() = surface
        })
        camera.setTag(R.id.fin_applet_camera_webview_id, WEBVIEW)
        FinCameraManager.getInstance(screen).addCamera(camera)
        var opened = false
        camera.open(camera.getCameraIds().getBack(), RealisticCamera.CameraOptions("medium", "normal", "auto", "medium"),
            object : RealisticCamera.OpenCallback {
                override fun onOpened(status: RealisticCamera.CameraOptions) {
                    opened = true
                }
            })
        assertTrue(opened && camera.isPreviewing())
        return camera
    }

    private var ids = 4000

    /** Calls cameraContextInvoke with [params], pressing [button] on each scope dialog that shows; its answer. */
    private fun ask(params: String, button: Int = R.id.finBtnAllow): String {
        val id = (++ids).toString()
        AppletRun.bridge(serviceView(screen)).invokeHandler("cameraContextInvoke", params, id)
        while (true) {
            var answer: String? = null
            AppletRun.waitFor {
                engine.record()
                answer = engine.scripts.firstOrNull { it.contains("($id,") }
                answer != null || ShadowDialog.getLatestDialog()?.let { it.isShowing && it.findViewById<View>(button) != null } == true
            }
            answer?.let {
                engine.scripts.remove(it)
                return it.substringAfter("($id,").removeSuffix(")")
            }
            ShadowDialog.getLatestDialog().findViewById<View>(button).performClick()
        }
    }

    private val tempDir: File
        get() = AppletTempDirProvider.createByAppConfig(screen, screen.mAppConfig).getDirForWrite()

    private fun temp(finfile: String) = File(tempDir, finfile.removePrefix("finfile://"))

    companion object {
        const val APP_ID = "camera_module_app"
        const val WEBVIEW = 1

        @BeforeClass
        @JvmStatic
        fun startStore() {
            AppletRun.store(APP_ID, AppletRun.ONE_PAGE)
        }
    }
}

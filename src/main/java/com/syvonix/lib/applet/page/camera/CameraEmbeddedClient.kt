/*
 * Hosts a camera preview inside an embedded page widget and acts as the CameraSurfaceProvider that
 * gives the camera its surface, size and id. The surface and the layout rect may arrive in either
 * order through onSurfaceCreated and onRectChanged. Each calls requestCameraScope, which acts only
 * once both exist and then asks for the camera scope and the Android CAMERA permission before
 * openCamera runs. Results reach the page as events named after the params' cameraId. A page
 * listener pauses and resumes the camera as the page closes and opens, and onDestroy detaches it
 * and stops and unregisters an opened camera.
 */
package com.syvonix.lib.applet.page.camera

import android.Manifest
import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.view.Surface
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.camera.CameraSurfaceProvider
import com.syvonix.lib.applet.camera.FinCameraManager
import com.syvonix.lib.applet.camera.realistic.RealisticCamera
import com.syvonix.lib.applet.camera.realistic.RealisticCamera1
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.ext.toActivity as contextForActivity
import com.syvonix.lib.applet.modules.ext.dpToPx
import com.syvonix.lib.applet.modules.permission.checkPermissions
import com.syvonix.lib.applet.page.PageNavigationListener
import com.syvonix.lib.applet.page.PageView2
import com.syvonix.lib.applet.page.embed.core.EmbeddedClient as EmbeddedWidgetClient
import com.syvonix.lib.applet.page.embed.EmbeddedWidgetManager.WidgetSupport as WidgetSupportInstance
import com.syvonix.lib.applet.utils.MainThreadHandler
import com.syvonix.lib.applet.utils.ScreenSize
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget
import org.json.JSONObject

class CameraEmbeddedClient(
        pageCore: PageView2,
        params: MutableMap<String, String>,
        widget: IEmbeddedWidget
) : EmbeddedWidgetClient(pageCore, params, widget), CameraSurfaceProvider {

    /**
     * Read from the page core on every access rather than cached.
     */
    private val context: Context
        get() = getPageCore().context

    private val appConfig: AppConfig
        get() = (context.contextForActivity() as FinAppHomeActivity).mAppConfig

    private val cameraManager: FinCameraManager by lazy {
        FinCameraManager.getInstance(context.contextForActivity() as FinAppHomeActivity)
    }

    /**
     * Parsed from the widget params on first access, so malformed JSON surfaces only then.
     */
    private val cameraParams by lazy(CameraParamsInitializer(params))

    /**
     * Current preview size in pixels, reported by getSize; pendingRect holds each incoming rect
     * until it is known whether to apply it.
     */
    private val rect = Rect()
    private val pendingRect = Rect()
    /**
     * Stays null until onSurfaceCreated receives a non-null surface; getSurface relies on it being
     * set.
     */
    private var surface: Surface? = null
    /**
     * Created on first access and tagged with the camera id, webview id and page core id; the page
     * listener's onClose can trigger this creation even if the camera is never opened.
     */
    private val camera by lazy {
        RealisticCamera1(context, this).also {
            it.setTag(R.id.fin_applet_camera_id, cameraParams.cameraId)
            it.setTag(R.id.fin_applet_camera_webview_id, cameraParams.webviewId)
            it.setTag(R.id.fin_applet_camera_page_core_id, pageCore.pageCoreId)
        }
    }
    /**
     * Set as soon as open is called, before onOpened reports back; it switches onRectChanged into
     * resize mode and makes onDestroy stop the camera.
     */
    private var cameraOpened = false
    /**
     * Nothing here resets it, so each client asks for the scope at most once.
     */
    private var scopeRequested = false

    /**
     * Acts only once both a surface and a non-empty rect exist; a missing surface or a rect with
     * zero width or height defers the request to the next callback that supplies it.
     */
    private fun requestCameraScope() {
        if (surface == null) {
            return
        }
        if (rect.isEmpty) {
            return
        }
        if (scopeRequested) {
            return
        }
        // scopeRequested is set before posting, so later calls before the block runs post nothing.
        scopeRequested = true
        MainThreadHandler.getHandler().post {
            val scopeManager = AppletScopeManager(context, appConfig.appId)
            // The scope decision comes first; only a granted scope leads to the runtime permission
            // check.
            scopeManager.requestScope(
                    ScopeRequest().apply {
                        addScope(SCOPE_CAMERA)
                    }) { granted ->
                if (granted) {
                    // The permission check needs the Activity behind the page context.
                    val activity = context.contextForActivity() as Activity
                    // Each of the three outcomes reports back to the scope manager; only onGranted
                    // opens the camera, and the other two send a failure event.
                    activity.checkPermissions(
                            permissions = arrayOf(Manifest.permission.CAMERA),
                            onGranted = {
                                scopeManager.authResultCallback(SCOPE_CAMERA, true)
                                openCamera()
                            },
                            onDenied = {
                                scopeManager.authResultCallback(SCOPE_CAMERA, false)
                                getPageCore().notifySubscribers(
                                        WidgetSupportInstance.getEventName(cameraParams.cameraId),
                                        JSONObject().put(
                                                "errMsg",
                                                "insertCamera:fail unauthorized"
                                        ).toString()
                                )
                            },
                            onDisallowByApplet = {
                                scopeManager.authResultCallback(PERMISSION_CAMERA, false)
                                getPageCore().notifySubscribers(
                                        WidgetSupportInstance.getEventName(cameraParams.cameraId),
                                        JSONObject().put(
                                                "errMsg",
                                                "insertCamera:fail unauthorized disableauthorized"
                                        ).toString()
                                )
                            })
                } else {
                    // A denied scope skips the permission check and reports auth deny.
                    scopeManager.authResultCallback(SCOPE_CAMERA, false)
                    getPageCore().notifySubscribers(
                            WidgetSupportInstance.getEventName(cameraParams.cameraId),
                            JSONObject().put("errMsg", "insertCamera:fail auth deny").toString()
                    )
                }
            }
        }
    }

    private val onPageCoreDisplayListener by lazy {
        object : PageNavigationListener {
            override fun onClose(closeType: String) {
                super.onClose(closeType)
                camera.pause()
            }

            override fun onOpen(openType: String) {
                super.onOpen(openType)
                if (camera.isPaused()) {
                    camera.resume()
                }
            }
        }
    }

    /**
     * The listener stays attached until onDestroy removes it.
     */
    init {
        pageCore.addPageListener(onPageCoreDisplayListener)
    }

    /**
     * Dimensions come from rect, so they are zero until a non-empty rect has been applied.
     */
    override fun getSize(): ScreenSize {
        return ScreenSize(rect.width(), rect.height())
    }

    override fun getCameraId2(): String {
        return camera.getCameraId().toString()
    }

    /**
     * Throws if called before a surface is set; openCamera is only reached through
     * requestCameraScope, which checks the surface first.
     */
    override fun getSurface(): Surface {
        return surface!!
    }

    private fun openCamera() {
        val c = cameraParams.devicePosition
        // Any devicePosition other than front opens the back camera.
        val cameraId = when (c) {
            "front" -> camera.getCameraIds().getFront()
            else -> camera.getCameraIds().getBack()
        }.toInt()
        val options = RealisticCamera.CameraOptions(
                cameraParams.resolutionCompat,
                cameraParams.mode,
                cameraParams.flash,
                cameraParams.frameSize
        )
        // Registered before open; onDestroy removes it only when cameraOpened is set.
        cameraManager.addCamera(camera)
        camera.open(cameraId, options,
                object : RealisticCamera.OpenCallback {
                    override fun onOpened(status: RealisticCamera.CameraOptions) {
                        // The success event carries the maximum zoom reported in the opened
                        // options.
                        getPageCore().notifySubscribers(
                                WidgetSupportInstance.getEventName(cameraParams.cameraId),
                                JSONObject()
                                        .put("errMsg", "insertCamera:ok")
                                        .put("maxZoom", status.getMaxZoom())
                                        .toString()
                        )

                        // Scan results are delivered through a ScanCodeCallback only when the
                        // opened options report scan mode.
                        if (status.isScanCode()) {
                            camera.setScanCodeCallback(ScanCodeCallback(getPageCore()))
                        }

                        // The initial hide flag is applied only after opening; a hidden camera is
                        // paused through the manager's current camera.
                        cameraManager.setCameraHidden(cameraParams.webviewId, cameraParams.hide)
                        if (cameraParams.hide) {
                            cameraManager.getCurrentCamera()?.pause()
                        }
                    }
                })
        cameraOpened = true
    }

    override fun onRectChanged(rect: Rect?) {
        super.onRectChanged(rect)
        if (rect === null) {
            return
        }
        // Incoming coordinates are converted from dp to pixels before any comparison.
        pendingRect.set(
                rect.left.dpToPx(context),
                rect.top.dpToPx(context),
                rect.right.dpToPx(context),
                rect.bottom.dpToPx(context))
        if (cameraOpened) {
            // Once the camera is open, only a size change restarts the preview
            if (pendingRect.width() != this.rect.width()
                    || pendingRect.height() != this.rect.height()) {
                // E.g. pixel sizes 300x200 then 300x200 at another position leave rect untouched;
                // 300x250 replaces it, and the preview restarts only if it is running.
                this.rect.set(pendingRect)
                if (camera.isPreviewing()) {
                    camera.restartPreview()
                }
            }
        } else {
            // Before the camera opens every rect is taken, and the scope request is retried with
            // it.
            this.rect.set(pendingRect)
            requestCameraScope()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        getPageCore().removePageListener(onPageCoreDisplayListener)
        // The camera is stopped and unregistered only if openCamera ran.
        if (cameraOpened) {
            camera.stop()
            cameraManager.removeCamera(camera)
        }
    }

    override fun onSurfaceCreated(surface: Surface?) {
        super.onSurfaceCreated(surface)
        // A null surface is ignored and leaves any earlier surface in place.
        if (surface === null) {
            return
        }
        this.surface = surface
        requestCameraScope()
    }

    companion object {
        /**
         * SCOPE_CAMERA is the applet scope name; PERMISSION_CAMERA is what the
         * disallowed-by-applet branch reports.
         */
        private const val SCOPE_CAMERA = "scope.camera"
        private const val PERMISSION_CAMERA = "android.permission.CAMERA"
    }

}

/*
 * Routes five image calls by name. Four of them go straight to one ImageModuleHandler that the
 * whole object shares. Saving to the album first runs a scope request, and its answer chooses
 * between the handler and an auth-denied reply. Activity results from the pickers go to that same
 * handler, and onDestroy releases it after the base class's own teardown.
 */
package com.syvonix.lib.applet.api.camera

import android.content.Intent
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.BaseApi2
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import org.json.JSONObject

/**
 * The applet's image APIs: choosing images (from the albums or the camera), previewing images and
 * media, compressing an image and saving one to the photo album (once the applet may write to
 * it, "scope.writePhotosAlbum"), each handed to the [ImageModuleHandler]; the pickers' results
 * come back through [onActivityResult].
 */
internal class ImageApi(
    private val activity: FinAppHomeActivity,
    private val apiListener: ApiListener
) : BaseApi2(activity) {

    /**
     * One handler serves every call and every activity result, so a picker started by chooseImage
     * hands its result back to the same object that started it.
     */
    private val handler = ImageModuleHandler(activity, apiListener)

    override fun apis(): Array<String> =
        arrayOf("chooseImage", "previewImage", "previewMedia", "compressImage", "saveImageToPhotosAlbum")

    override fun onInvokeAsync(event: String?, param: JSONObject?, callback: ApiCallback) {
        // Every handler method needs both values, so a call that lacks either fails here before
        // any routing.
        if (event == null || param == null) {
            callback.onFail()
            return
        }
        // Each name in apis() has a branch here, so every advertised call reaches either the
        // handler or the album save below.
        when (event) {
            "chooseImage" -> handler.chooseImage(event, param, callback)
            "previewImage" -> handler.previewImage(param, callback)
            "previewMedia" -> handler.previewMedia(param, callback)
            "compressImage" -> handler.compressImage(param, callback)
            "saveImageToPhotosAlbum" -> saveImageToPhotosAlbum(event, param, callback)
        }
    }

    private fun saveImageToPhotosAlbum(event: String, param: JSONObject, callback: ICallback) {
        // A new scope manager is built for each save, keyed by the applet's appId, and the request
        // holds the single album-write scope.
        val scopeManager = AppletScopeManager(activity, apiListener.appContext.appId)
        val scopeRequest = ScopeRequest().apply { addScope(SCOPE_WRITE_PHOTOS_ALBUM) }
        scopeManager.requestScope(scopeRequest) { granted ->
            if (granted) {
                // The handler gets the same manager and request that were just granted, not fresh
                // ones.
                handler.saveImageWithScope(event, param, scopeManager, scopeRequest, callback)
            } else {
                // On refusal the manager first hears that the scope was denied, and only then does
                // the caller get the auth-denied answer for this event.
                scopeManager.authResultCallback(SCOPE_WRITE_PHOTOS_ALBUM, false)
                callback.authDeny(event)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {
        handler.onActivityResult(requestCode, resultCode, data, callback)
    }

    /**
     * The base teardown runs first, and the handler is released after it.
     */
    override fun onDestroy() {
        super.onDestroy()
        handler.release()
    }

    companion object {
        private const val SCOPE_WRITE_PHOTOS_ALBUM = "scope.writePhotosAlbum"
    }
}

package com.syvonix.lib.applet.api.camera

import android.app.Activity
import android.content.Intent
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.BaseApi2
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

/**
 * Issue 14's hand-over stand-in for api/camera/ImageModuleHandler.kt, which comes in with the
 * image part (its bottom sheet, picker and media viewer); this file goes then. Until then the H5
 * pages' image calls through WebModuleApi fail as not supported, and no image screen is started,
 * so no result comes back for one.
 */
internal class ImageModuleHandler(
    private val mActivity: Activity,
    private val mApiListener: ApiListener
) {

    fun getLocalImageData(param: JSONObject, callback: ICallback) =
        callback.onFail(apiFail("getLocalImgData", "not supported"))

    fun chooseImage(event: String, param: JSONObject, callback: BaseApi2.ApiCallback) =
        callback.onFail(apiFail(event, "not supported"))

    /** No image screen is started here, so no result is one of this handler's. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) = Unit
}

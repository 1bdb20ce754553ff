/*
 * Exposes seven storage operations, each in an async and a …Sync form. The sync forms return the
 * handler's answer text from invoke(event, param). The async forms go through invoke with a
 * callback. Both hand off to one StorageModuleHandler, which also receives this API object.
 */
package com.syvonix.lib.applet.api.storage

import android.content.Context
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

/**
 * The applet's key-value storage: hands each storage name, synchronous ("…Sync") or not, to the
 * [StorageModuleHandler] method of that name.
 */
class StorageApi(
    context: Context,
    apiListener: ApiListener
) : SyncApi(context) {

    /**
     * The handler is built with this API as well as the context and listener, and is shared by
     * both invoke paths.
     */
    private val handler = StorageModuleHandler(context, this, apiListener)

    /**
     * Seven operations, each listed as an async name and its "Sync" twin.
     */
    override fun apis() = arrayOf(
        "setStorage",
        "setStorageSync",
        "getStorage",
        "getStorageSync",
        "removeStorage",
        "removeStorageSync",
        "clearStorage",
        "clearStorageSync",
        "getStorageInfo",
        "getStorageInfoSync",
        "batchSetStorage",
        "batchSetStorageSync",
        "batchGetStorage",
        "batchGetStorageSync"
    )

    /**
     * A name without "Sync" returns null here; those names are answered only by the callback
     * overload below.
     */
    override fun invoke(event: String, param: JSONObject): String? = when (event) {
        "setStorageSync" -> handler.setStorageSync(event, param)
        "getStorageSync" -> handler.getStorageSync(event, param)
        "removeStorageSync" -> handler.removeStorageSync(event, param)
        "clearStorageSync" -> handler.clearStorage(event)
        "getStorageInfoSync" -> handler.getStorageInfoSync(event)
        "batchSetStorageSync" -> handler.batchSetStorageSync(event, param)
        "batchGetStorageSync" -> handler.batchGetStorageSync(event, param)
        else -> null
    }

    /**
     * Sync names have no branch here and do nothing when they arrive through the callback path.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "setStorage" -> handler.setStorage(event, param, callback)
            "getStorage" -> handler.getStorage(event, param, callback)
            "removeStorage" -> handler.removeStorage(event, param, callback)
            "clearStorage" -> handler.clearStorage(event, callback)
            "getStorageInfo" -> handler.getStorageInfo(event, callback)
            "batchSetStorage" -> handler.batchSetStorage(event, param, callback)
            "batchGetStorage" -> handler.batchGetStorage(event, param, callback)
        }
    }
}

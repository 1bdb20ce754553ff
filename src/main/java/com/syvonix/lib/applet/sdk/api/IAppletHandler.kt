/*
 * Defines the host's answers to applet requests; only getGrayAppletVersionConfigs must be
 * implemented, and every other method has a default that fails through the callback at once or
 * returns false, so a host overrides just the actions it supports.
 */
package com.syvonix.lib.applet.sdk.api

import android.graphics.Bitmap
import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig
import org.json.JSONObject

/**
 * The host's answers to what the SDK asks about its applets. The host's actions for an applet
 * (sharing, its registered menu items, the phone number, an avatar, opening an app or the
 * customer-service chat, the H5 pages' JS-SDK config) fail or decline unless the host's handler
 * takes them on.
 */
interface IAppletHandler {

    /** Extra gray-release fields the host adds for [appId] (user group, region, ...); null for none. */
    fun getGrayAppletVersionConfigs(appId: String): List<GrayAppletVersionConfig>?

    /**
     * Shares the applet: [appInfo] is its JSON (appId, appTitle, appAvatar, ..., the page's share
     * params under "params"), [bitmap] its picture; [callback] hears how the share ended.
     */
    fun shareAppMessage(appInfo: String, bitmap: Bitmap?, callback: IAppletCallback) = callback.onFailure()

    /** The menu item [menuId] that the host registered for the applet ([appInfo], JSON) was chosen. */
    fun onRegisteredMoreMenuItemClicked(
        appId: String, menuId: String, appInfo: String, bitmap: Bitmap?, callback: IAppletCallback
    ) = callback.onFailure()

    /** The host's user's phone number for the applet's getPhoneNumber button. */
    fun getPhoneNumber(callback: IAppletCallback) = callback.onFailure()

    /** An avatar the host's user chooses for the applet's chooseAvatar button. */
    fun chooseAvatar(callback: IAppletCallback) = callback.onFailure()

    /** Opens the app that [appParameter] names; false when the host opens none. */
    fun launchApp(appParameter: String?): Boolean = false

    /** Opens the host's customer-service chat with [json]; false when the host has none. */
    fun contact(json: JSONObject): Boolean = false

    /** The JS-SDK config an H5 page asks for with [params]. */
    fun getJSSDKConfig(params: JSONObject, callback: IAppletCallback) = callback.onFailure()

    /** How one of the host's actions for an applet ended. */
    interface IAppletCallback {
        // Ends an action successfully; result may be null when there is nothing to return.
        fun onSuccess(result: JSONObject?)

        // Each default implementation above calls this right away, with no reason attached, so the
        // applet learns only that the action failed.
        fun onFailure()

        // Lets the host report that its user cancelled, apart from a failure.
        fun onCancel()
    }
}

/*
 * Holds the hooks the host sets in the applet process: callback gives the extension APIs for each
 * activity, and the other fields are optional loading, open, capsule and event handlers. Each
 * field starts null, which means the SDK's own behaviour or none, and keeps whatever was last
 * assigned for the life of the process.
 */
package com.syvonix.lib.applet.client

import android.app.Activity
import com.syvonix.lib.applet.interfaces.IApi
import com.syvonix.lib.applet.sdk.api.CapsuleHandler
import com.syvonix.lib.applet.sdk.api.IAppletProcessHandler

/**
 * The SDK's side in the applet process: the host app's [Callback] hands the applet screen its
 * extension APIs there.
 */
object FinAppProcessClient {

    /**
     * Null until the host assigns one; after that it is asked for the extension APIs of each
     * applet activity.
     */
    var callback: Callback? = null

    /** The applet screen of this process, once it has started. */
    var appletProcessActivity: Activity? = null

    /** Lets the host show its own content over the applet screen while the applet loads. */
    var appletLoadingCallback: AppletLoadingCallback? = null

    /** Told when an applet screen has opened an applet on a cold start. */
    var appletOpenCallback: AppletOpenCallback? = null

    /** The host's handler of the capsule's more and close buttons; null: the SDK's own menu. */
    var capsuleHandler: CapsuleHandler? = null

    /** The host's handler of applet-screen events (the more button first); null: none. */
    var appletProcessHandler: IAppletProcessHandler? = null

    /** The host's loading content: whether it shows its own for [appInfo], and showing it on [activity]. */
    interface AppletLoadingCallback {
        /**
         * Asked for each FinAppInfo, so the host can show its content for some applets and not for
         * others.
         */
        fun shouldShowCustomContent(appInfo: FinAppInfo): Boolean

        fun showCustomContent(appInfo: FinAppInfo, activity: Activity, handler: AppletCustomContentHandler)
    }

    /** Handed to [AppletLoadingCallback.showCustomContent] with the content to show. */
    class AppletCustomContentHandler

    /** Told that [activity] has opened applet [appId]. */
    fun interface AppletOpenCallback {
        /**
         * A fun interface, so Kotlin callers can pass a lambda.
         */
        fun onAppletOpen(activity: Activity, appId: String, appInfo: FinAppInfo)
    }

    interface Callback {
        /**
         * The native and web lists are asked for separately, matching FinAppClient's two extension
         * API managers, and either may be null.
         */
        fun getRegisterExtensionApis(activity: Activity): List<IApi>?

        fun getRegisterExtensionWebApis(activity: Activity): List<IApi>?
    }
}

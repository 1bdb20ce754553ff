/*
 * A start request for an applet fetched from a store server, which toFinAppInfo turns into the
 * FinAppInfo of the launch.
 */
package com.syvonix.lib.applet.sdk.api.request

import com.syvonix.lib.applet.client.FinAppInfo

/**
 * Starts applet [appId] from store server [apiServer] (empty: the first configured store);
 * [sequence] names a build (null: the current release). With both offline paths the framework and
 * applet packages are loaded from them first.
 */
class RemoteFinAppletRequest : IFinAppletRequest() {

    var appId: String = ""
    /**
     * Null and 0 both mean the release build.
     */
    var sequence: Int? = null
    var apiServer: String = ""
    var offlineLibraryPath: String? = null
    var offlineAppletPath: String? = null

    /** The page and query the applet opens at (null: its home page). */
    var startParams: FinAppInfo.StartParams? = null

    /** The applet that asked for this one (navigateToMiniProgram), which it may go back to. */
    var fromAppId: String? = null

    /** A named build other than the release (sequence 0) is started as a review build. */
    fun toFinAppInfo(): FinAppInfo = FinAppInfo(
        appId = appId,
        appType = if (sequence == null || sequence == 0) "release" else "review",
        sequence = sequence ?: 0
    ).also {
        // startParams and fromAppId are copied on after construction; e.g. sequence 3 gives type
        // review with sequence 3, while null or 0 give release with sequence 0.
        it.startParams = startParams
        it.fromAppId = fromAppId
    }
}

package com.syvonix.lib.applet.sdk.api

import android.content.Context
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.sdk.api.request.LocalInterfaceFinAppletRequest
import com.syvonix.lib.applet.sdk.model.FetchAppletInfo
import com.syvonix.lib.applet.sdk.model.FetchPackage
import java.io.File

/**
 * The host's own source of applets, named by FinAppConfig.localInterfaceAppletHandlerClass (a
 * class with a public no-argument constructor): it answers with an applet's information and
 * writes its packages, in place of a store server.
 */
interface ILocalInterfaceAppletHandler {

    /** Answers [callback] with the information of the applet [request] names, or an error. */
    fun getAppletInfo(context: Context, request: LocalInterfaceFinAppletRequest, callback: FinCallback<FetchAppletInfo>)

    /**
     * Writes package [fetchPackage] of applet [appletInfo] to [file], then calls [callback]'s
     * onSuccess with the package's unzip password (empty: none) or its onError.
     */
    fun downloadApplet(
        context: Context,
        request: LocalInterfaceFinAppletRequest,
        appletInfo: FetchAppletInfo,
        fetchPackage: FetchPackage,
        file: File,
        callback: FinCallback<String>
    )
}

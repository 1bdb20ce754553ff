/*
 * Gives default handling for page-level events reported by an IWebView; subclasses override only
 * the callbacks they need. Most defaults do nothing or return false, which leaves the event
 * unhandled. The defaults that receive an updater or callback answer it at once: the quota stays
 * the same, geolocation is denied and no file is chosen.
 */
package com.syvonix.lib.applet.tbs

import android.graphics.Bitmap
import android.net.Uri
import android.os.Message
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebStorage

open class WebChromeClient {

    open fun onProgressChanged(view: IWebView, progress: Int) {}

    /**
     * Not open, so subclasses cannot override it; the same applies to onPermissionRequestCanceled
     * and the deprecated three-argument onShowCustomView.
     */
    fun onRequestFocus(view: IWebView) {}

    /**
     * Returning false reports that the dialog was not handled here; the result object is left
     * untouched.
     */
    open fun onJsAlert(view: IWebView, url: String?, message: String?, result: JsResult): Boolean = false

    open fun onJsConfirm(view: IWebView, url: String?, message: String?, result: JsResult): Boolean {
        return false
    }

    open fun onJsPrompt(view: IWebView, url: String?, message: String?, defaultValue: String?, result: JsPromptResult): Boolean {
        return false
    }

    open fun onJsBeforeUnload(view: IWebView, url: String?, message: String?, result: JsResult): Boolean {
        return false
    }

    @Deprecated("")
    open fun onExceededDatabaseQuota(
        url: String?,
        databaseIdentifier: String?,
        quota: Long,
        estimatedDatabaseSize: Long,
        totalQuota: Long,
        quotaUpdater: WebStorage.QuotaUpdater
    ) {
        // Passes back the current quota unchanged, so no space is added; for example a 5 MB quota
        // stays 5 MB. estimatedDatabaseSize and totalQuota are ignored.
        quotaUpdater.updateQuota(quota)
    }

    @Deprecated("")
    open fun onReachedMaxAppCacheSize(requiredStorage: Long, quota: Long, quotaUpdater: WebStorage.QuotaUpdater) {
        // Keeps the current quota, ignoring requiredStorage.
        quotaUpdater.updateQuota(quota)
    }

    open fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback) {
        // The two false values deny access and ask that the choice not be kept, so the page is
        // asked again next time.
        callback.invoke(origin, false, false)
    }

    open fun onGeolocationPermissionsHidePrompt() {}

    /**
     * Neither grants nor denies the request.
     */
    open fun onPermissionRequest(request: PermissionRequest) {}

    fun onPermissionRequestCanceled(request: PermissionRequest) {}

    @Deprecated("")
    open fun onJsTimeout(): Boolean {
        return true
    }

    open fun onConsoleMessage(consoleMessage: ConsoleMessage) = false

    open fun getDefaultVideoPoster(): Bitmap? {
        return null
    }

    open fun getVideoLoadingProgressView(): View? {
        return null
    }

    open fun getVisitedHistory(callback: ValueCallback<Array<String>>) {}

    open fun onCreateWindow(
        view: IWebView,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message
    ): Boolean {
        // False means no window is created here, and resultMsg is never sent.
        return false
    }

    open fun onCloseWindow(view: IWebView) {}

    open fun onShowFileChooser(
            view: IWebView,
            filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: android.webkit.WebChromeClient.FileChooserParams): Boolean {
        // Returns false without calling filePathCallback.
        return false
    }

    open fun openFileChooser(
            uploadFile: ValueCallback<Uri>, acceptType: String, capture: String) {
        // Null reports that no file was chosen; acceptType and capture are ignored.
        uploadFile.onReceiveValue(null)
    }

    /**
     * Empty, so the callback is never invoked.
     */
    open fun onShowCustomView(
            view: View, callback: android.webkit.WebChromeClient.CustomViewCallback) {
    }

    open fun onHideCustomView() {}

    open fun onReceivedTitle(view: IWebView, title: String?) {}

    open fun onReceivedIcon(view: IWebView, icon: Bitmap?) {}

    open fun onReceivedTouchIconUrl(view: IWebView, url: String?, precomposed: Boolean) {}

    /**
     * This deprecated overload does not forward to the two-argument version and cannot be
     * overridden.
     */
    @Deprecated("")
    fun onShowCustomView(
        view: View,
        requestedOrientation: Int,
        callback: android.webkit.WebChromeClient.CustomViewCallback
    ) {
    }
}

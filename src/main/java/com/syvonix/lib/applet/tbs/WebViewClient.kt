/*
 * Receives page, request and error events as overridable callbacks that take IWebView instead of
 * an engine's own view. The request-based overloads fall back to the older URL-based ones, so a
 * subclass that overrides only the URL form still sees every call. Prompts that wait for an answer
 * (SSL errors, client certificates, HTTP auth, form resubmission, redirect loops) are refused by
 * default, so a load is not left waiting unless a subclass answers it.
 */
package com.syvonix.lib.applet.tbs

import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Bundle
import android.os.Message
import android.view.KeyEvent
import android.webkit.ClientCertRequest
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse

/**
 * The SDK's web view client, called by both engines (WebViewWrapper, TbsWebViewImpl); the defaults
 * do what android.webkit.WebViewClient does.
 */
open class WebViewClient {

    open fun shouldOverrideUrlLoading(view: IWebView, url: String?): Boolean = false

    /**
     * Turns the request into its URL string and defers to the single-argument form, so overriding
     * that form alone is enough.
     */
    open fun shouldOverrideUrlLoading(view: IWebView, request: WebResourceRequest): Boolean {
        return shouldOverrideUrlLoading(view, request.url.toString())
    }

    open fun onPageStarted(view: IWebView, url: String?, favicon: Bitmap?) {}

    open fun onPageFinished(view: IWebView, url: String?) {}

    open fun onLoadResource(view: IWebView, url: String?) {}

    open fun onPageCommitVisible(view: IWebView, url: String?) {}

    open fun shouldInterceptRequest(view: IWebView, url: String?): WebResourceResponse? = null

    /**
     * This overload and the Bundle overload below both end at the URL form, which returns null by
     * default so the engine loads the resource itself.
     */
    open fun shouldInterceptRequest(view: IWebView, request: WebResourceRequest): WebResourceResponse? {
        return shouldInterceptRequest(view, request.url.toString())
    }

    /**
     * The extra Bundle is dropped on the way down, so a subclass that needs it must override this
     * overload.
     */
    open fun shouldInterceptRequest(view: IWebView, request: WebResourceRequest, extra: Bundle?): WebResourceResponse? {
        return shouldInterceptRequest(view, request)
    }

    /**
     * Sending the cancel message stops the redirect loop unless a subclass sends continueMsg
     * instead; when cancelMsg is null nothing is sent.
     */
    open fun onTooManyRedirects(view: IWebView, cancelMsg: Message?, continueMsg: Message?) {
        cancelMsg?.sendToTarget()
    }

    open fun onReceivedError(view: IWebView, errorCode: Int, description: String?, failingUrl: String?) {}

    /**
     * Only main-frame failures reach the older overload, so errors for images, scripts and other
     * subresources stop here; a subclass that wants them overrides this method.
     */
    open fun onReceivedError(view: IWebView, request: WebResourceRequest, error: WebResourceError) {
        if (request.isForMainFrame) {
            onReceivedError(view, error.getErrorCode(), error.getDescription()?.toString(), request.url.toString())
        }
    }

    open fun onReceivedHttpError(view: IWebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {}

    /**
     * Answers with dontResend, so the form data is not posted again by default.
     */
    open fun onFormResubmission(view: IWebView, dontResend: Message, resend: Message?) {
        dontResend.sendToTarget()
    }

    open fun doUpdateVisitedHistory(view: IWebView, url: String?, isReload: Boolean) {}

    /**
     * Cancelling refuses the page whose certificate failed; going ahead takes an override that
     * calls the handler's proceed path.
     */
    open fun onReceivedSslError(view: IWebView, handler: SslErrorHandler, error: SslError?) {
        handler.cancel()
    }

    /**
     * No client certificate is offered unless a subclass supplies one.
     */
    open fun onReceivedClientCertRequest(view: IWebView, request: ClientCertRequest) {
        request.cancel()
    }

    /**
     * Auth challenges are declined unless overridden, so pages behind HTTP auth do not load.
     */
    open fun onReceivedHttpAuthRequest(view: IWebView, handler: HttpAuthHandler, host: String?, realm: String?) {
        handler.cancel()
    }

    open fun shouldOverrideKeyEvent(view: IWebView, event: KeyEvent?): Boolean = false

    open fun onUnhandledKeyEvent(view: IWebView, event: KeyEvent?) {}

    open fun onScaleChanged(view: IWebView, oldScale: Float, newScale: Float) {}

    open fun onReceivedLoginRequest(view: IWebView, realm: String?, account: String?, args: String?) {}

    /**
     * False reports the render process loss as not handled.
     */
    open fun onRenderProcessGone(view: IWebView, detail: RenderProcessGoneDetail): Boolean = false

    /** Reported only by the X5 engine: whether the page at url was found blank. */
    open fun onDetectedBlankScreen(url: String?, blankScreenDetected: Int) {}

    /** Why a render process went away; the engines pass no details through. */
    interface RenderProcessGoneDetail
}

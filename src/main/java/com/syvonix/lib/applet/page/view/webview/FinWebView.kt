/*
 * Extends the SDK's WebView with a process-unique view id, a DOM-ready flag, script running and
 * one JS bridge object. Scripts call the bridge object's methods. The asynchronous methods are
 * posted to the main thread, where they reach the IBridge most recently set with setJsHandler. The
 * sync method runs on the calling thread and returns its result straight to the script.
 * setJsHandler must be called before the page uses the bridge, because that is where the object is
 * added.
 */
package com.syvonix.lib.applet.page.view.webview

import android.content.Context
import android.util.AttributeSet
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.main.FinAppContext
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.ext.toActivity
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.tbs.WebView
import com.syvonix.lib.applet.utils.MainThreadHandler
import java.util.concurrent.atomic.AtomicInteger

/**
 * The SDK's web view (X5 or the system one, as [WebView] picks): it has a view id that events
 * are addressed by, runs scripts, and exposes the JS bridge object [JS_INTERFACE_NAME] whose
 * methods hand the scripts' calls to the [IBridge] set with [setJsHandler].
 */
open class FinWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    WebView(context, attrs), IWebView {

    companion object {
        /** The name the bridge object has in the page's `window`. */
        const val JS_INTERFACE_NAME = "FinJSCore"

        /**
         * Counting starts at 1: the first web view gets 1 and the next gets 2, across all threads.
         */
        private val nextViewId = AtomicInteger(1)
    }

    /** This web view's id, unique in the process; pages' events name their views by it. */
    override val viewId: Int = nextViewId.getAndIncrement()

    /** The running applet's context (its config), from the screen this web view is on; null off one. */
    val finAppContext: FinAppContext?
        get() = (context.toActivity() as? FinAppHomeActivity)?.getAppContext()

    private var domReady = false

    /** Set once the page shown reports its DOM ready (its "__DOMReady" event). */
    fun setDomReady(ready: Boolean) {
        // The flag is set only by callers; the view never clears it on its own when a new page
        // loads.
        domReady = ready
    }

    /** True once the page shown has its DOM ready. */
    fun isPageReady(): Boolean = domReady

    private var jsHandler: IBridge? = null

    /** The name this web view logs under. */
    open fun tag(): String = "FinWebView"

    /** Scripts' bridge calls go to [handler] from now on. */
    fun setJsHandler(handler: IBridge) {
        if (jsHandler == null) {
            // The object is added only the first time; later calls just swap the handler, which
            // the object reads on every call.
            addJavascriptInterface(JsInterface(), JS_INTERFACE_NAME)
        }
        jsHandler = handler
    }

    /** Runs [js] (a "javascript:" url or plain script) in the page, its result not read. */
    fun loadJavaScript(js: String) {
        // "javascript:foo()" runs as "foo()", and a plain script passes through unchanged.
        evaluateJavascript(js.removePrefix("javascript:"), null)
    }

    /** Runs [js] (a "javascript:" url or plain script) in the page, its result handed to [callback]. */
    fun loadJavaScript(js: String, callback: ValueCallback<String>?) {
        evaluateJavascript(js.removePrefix("javascript:"), callback)
    }

    /**
     * The game frame [html] as this web view shows it: its scripts are told the view's id
     * (`window.__webviewId__`) before any of their own runs.
     */
    fun newGameHtmlContent(html: String): String {
        val script = "<script>window.__webviewId__=$viewId;</script>"
        // Finds the first match of "<head" up to its closing ">", ignoring case.
        val head = Regex("<head[^>]*>", RegexOption.IGNORE_CASE).find(html)
        // The script goes right after that tag, so "<html><head lang=x><title>" becomes
        // "<html><head lang=x><script>…</script><title>". Without a match, the script goes before
        // the whole html.
        return if (head != null) html.replaceRange(head.range.last + 1, head.range.last + 1, script) else script + html
    }

    /**
     * The methods the scripts call on [JS_INTERFACE_NAME]. They arrive on the web view's bridge
     * thread; the asynchronous ones are handed to the main thread's handler, where the handlers run
     * (not View.post: a web view not attached to a window, as the service's is, would hold them).
     */
    inner class JsInterface {

        @JavascriptInterface
        fun invokeHandler(event: String?, params: String?, callbackId: String?) {
            FLog.d(tag(), "invokeHandler $event $callbackId")
            // The handler is read on the main thread when the post runs, so a handler set in
            // between receives the call; with none set, the call is dropped.
            MainThreadHandler.getHandler().post { jsHandler?.invoke(event, params, callbackId) }
        }

        @JavascriptInterface
        fun invokeHandlerSync(event: String?, params: String?): String? = jsHandler?.invoke(event, params)

        @JavascriptInterface
        fun publishHandler(event: String?, params: String?, viewIds: String?) {
            MainThreadHandler.getHandler().post { jsHandler?.publish(event, params, viewIds) }
        }

        @JavascriptInterface
        fun webInvokeHandler(event: String?, params: String?, callbackId: String?) {
            MainThreadHandler.getHandler().post { jsHandler?.webInvoke(event, params, callbackId) }
        }

        @JavascriptInterface
        fun webPublishHandler(event: String?, params: String?, viewIds: String?) {
            MainThreadHandler.getHandler().post { jsHandler?.webPublish(event, params, viewIds) }
        }
    }
}

/*
 * Runs an applet's service layer in a J2V8 runtime: init(runtime, userAgent) sets v8 and puts a
 * FinJSCore object in it so scripts can call the engine, then preLoadService and loadService run
 * the window settings, service.js and the package scripts read from disk, and the inject methods
 * hand bytes to scripts through subscribeHandler. As v8 is lateinit, any use before that init
 * throws. Audio and big data each reuse one buffer made by their create method, and their inject
 * methods do nothing until it exists. Script errors are logged and swallowed.
 */
package com.syvonix.lib.applet.service.j2v8

import android.os.Bundle
import android.webkit.ValueCallback
import com.eclipsesource.v8.V8
import com.eclipsesource.v8.V8Array
import com.eclipsesource.v8.V8ArrayBuffer
import com.eclipsesource.v8.V8Object
import com.eclipsesource.v8.V8Value
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.view.webview.FinWebView
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.service.AbsJSEngine
import com.syvonix.lib.applet.service.AppService
import org.json.JSONObject
import java.io.File

/**
 * The common base of the J2V8 service engines: the applet's service scripts run in a V8 runtime
 * instead of a web view. Every method here runs on the runtime's own thread (the subclasses post
 * there); the runtime gets the same `FinJSCore` bridge object as the service web view, and data
 * buffers go to scripts as ArrayBuffers through `ServiceJSBridge.subscribeHandler`.
 */
abstract class J2V8Engine(appService: AppService) : AbsJSEngine(appService) {

    lateinit var v8: V8

    private var audioDataBuffer: V8ArrayBuffer? = null
    private var bigDataBuffer: V8ArrayBuffer? = null
    /**
     * Buffers under caller-chosen keys; creating one under a used key releases the old one first.
     */
    private val zipDataBuffers = HashMap<String, V8ArrayBuffer>()

    /** The JS bridge object `FinJSCore` (the names FinWebView gives scripts), forwarding to the engine. */
    inner class JsCore {
        // Each method forwards unchanged to the AbsJSEngine method of matching name;
        // invokeHandlerSync's return value goes straight back to the calling script.
        fun invokeHandler(event: String?, params: String?, callbackId: String?) = invoke(event, params, callbackId)
        fun invokeHandlerSync(event: String?, params: String?): String? = invoke(event, params)
        fun publishHandler(event: String?, params: String?, viewIds: String?) = publish(event, params, viewIds)
        fun webInvokeHandler(event: String?, params: String?, callbackId: String?) = webInvoke(event, params, callbackId)
        fun webPublishHandler(event: String?, params: String?, viewIds: String?) = webPublish(event, params, viewIds)
    }

    override fun init(params: Bundle) {
    }

    /** Takes [runtime] as the engine's runtime: the bridge object and `navigator.userAgent` are set in it. */
    fun init(runtime: V8, userAgent: String?) {
        v8 = runtime
        val core = V8Object(runtime)
        val jsCore = JsCore()
        val s = String::class.java
        // registerJavaMethod binds each Kotlin method, found by name and its String parameter
        // types, to a JS function of the same name on core.
        core.registerJavaMethod(jsCore, "invokeHandler", "invokeHandler", arrayOf(s, s, s))
        core.registerJavaMethod(jsCore, "invokeHandlerSync", "invokeHandlerSync", arrayOf(s, s))
        core.registerJavaMethod(jsCore, "publishHandler", "publishHandler", arrayOf(s, s, s))
        core.registerJavaMethod(jsCore, "webInvokeHandler", "webInvokeHandler", arrayOf(s, s, s))
        core.registerJavaMethod(jsCore, "webPublishHandler", "webPublishHandler", arrayOf(s, s, s))
        runtime.add(FinWebView.JS_INTERFACE_NAME, core)
        // The runtime keeps the object under FinWebView.JS_INTERFACE_NAME; this Java handle is
        // released, as J2V8 wants for every V8Object once done with.
        core.release()
        // JSONObject.quote escapes the agent into a JS string literal; a null agent gives
        // userAgent: "".
        runtime.executeVoidScript("var navigator = { userAgent: ${JSONObject.quote(userAgent.orEmpty())} };")
    }

    override fun getEngineId(): String = "j2v8:${hashCode()}"

    /** Runs the window settings, then the framework's service.js. */
    override fun preLoadService() {
        // Window settings run first, so they exist when service.js runs; a missing service.js is
        // only logged and nothing runs.
        injectJsIntoWindow()
        val serviceJs = File(appConfig.getFrameworkDir(activity), "service.js")
        if (serviceJs.exists()) {
            loadJavaScript(serviceJs.readText(), serviceJs.absolutePath)
        } else {
            FLog.e(TAG, "preLoadService no ${serviceJs.absolutePath}")
        }
    }

    /** The window settings the web view engine writes into service.html, run as a script. */
    override fun injectJsIntoWindow() {
        val html = injectJsIntoHtml(
            activity, "<head>", finAppConfig.uiConfig.isUseNativeLiveComponent, null,
            finAppConfig.pageCountLimit, getLaunchParams(finAppDataSource.startParams), isEnableAppletDebug()
        )
        // Only the text between the first <script> and the last </script> runs:
        // "<head><script>a=1;</script>" runs a=1;. A missing tag leaves that side of the text
        // whole.
        loadJavaScript(html.substringAfter("<script>").substringBeforeLast("</script>"))
    }

    /** The applet's service: its package scripts (the no-argument injectPackageJss). */
    override fun loadService() {
        injectPackageJss()
    }

    override fun loadGameService() {
        // Climbs three folders from the applet's source folder to framework/script; canonicalPath
        // later removes the .. parts from the name V8 is given.
        val file = File(appConfig.getMiniAppSourcePath(activity), "../../../framework/script/game-service.js")
        if (file.exists()) {
            post(Runnable { loadJavaScript(file.readText(), file.canonicalPath) })
        }
    }

    /**
     * readText throws when the file is missing, unlike the other loaders, which skip or log.
     */
    override fun loadJsFile(assetName: String): String =
        File(appConfig.getMiniAppSourcePath(activity), assetName).readText()

    /** Runs the base script (once), then each package's scripts not yet loaded, from the package folder. */
    override fun injectPackageJss(packages: List<Package>) {
        // Lazy-loading applets start from common.app.js, others from pageframe.js; marking it
        // before it runs means later calls never repeat it, even if its run failed.
        val base = if (finAppInfo.isLazyLoading) "common.app.js" else "pageframe.js"
        val names = mutableListOf<String>()
        if (!packageManager.isPackageLoaded(base)) {
            packageManager.markPackageLoaded(base)
            names.add(base)
        }
        names.addAll(getPackageJss(packages))
        runPackageFiles(names)
    }

    override fun loadPackageJs(packageJs: List<Package>, valueCallback: ValueCallback<String>) {
        // Names are worked out on the calling thread; the files run on the runtime thread, and
        // only then is valueCallback told, with null, on the UI thread.
        val names = getPackageJss(packageJs)
        post(Runnable {
            runPackageFiles(names)
            activity.runOnUiThread { valueCallback.onReceiveValue(null) }
        })
    }

    private fun runPackageFiles(names: List<String>) {
        val appLibDir = packageManager.appLibDir
        // Files are looked up in appLibDir by bare name and missing ones skipped; every name is
        // recorded with addJsLoadedPackages after the loop.
        names.forEach {
            val file = File(appLibDir, it)
            if (file.exists()) loadJavaScript(file.readText(), file.absolutePath)
        }
        packageManager.addJsLoadedPackages(names)
    }

    override fun loadJavaScript(js: String) {
        try {
            // A throwing script is logged and swallowed, so runPackageFiles goes on to the next
            // file.
            v8.executeVoidScript(js)
        } catch (e: Exception) {
            FLog.e(TAG, "loadJavaScript", e)
        }
    }

    override fun loadJavaScript(js: String, url: String) {
        try {
            v8.executeVoidScript(js, url, 0)
        } catch (e: Exception) {
            FLog.e(TAG, "loadJavaScript $url", e)
        }
    }

    /** Runs [js]; the callback gets the result as text (null when it failed). */
    override fun evaluateJavascript(js: String, valueCallback: ValueCallback<String>?) {
        val result = try {
            // Primitives come back as Java objects, read by toString; object results are V8Value
            // handles, released once read; a null result gives null.
            val value = v8.executeScript(js)
            val text = value?.toString()
            if (value is V8Value) value.release()
            text
        } catch (e: Exception) {
            FLog.e(TAG, "evaluateJavascript", e)
            null
        }
        valueCallback?.onReceiveValue(result)
    }

    open fun createAudioDataBuffer(length: Int) {
        // The old buffer is released before being replaced; length is the fixed capacity
        // injections are cut to.
        audioDataBuffer?.release()
        audioDataBuffer = V8ArrayBuffer(v8, length)
    }

    open fun releaseAudioDataBuffer() {
        audioDataBuffer?.release()
        audioDataBuffer = null
    }

    /** Copies [buffer] into the audio buffer and sends it to [target] as `{data, isEos}`. */
    open fun injectAudioDataBuffer(target: String, buffer: ByteArray, isEos: Boolean) {
        val data = audioDataBuffer ?: return
        // The same buffer object carries every injection, so each call overwrites the bytes of the
        // previous one.
        fill(data, buffer)
        subscribe(target) { it.add("data", data).add("isEos", isEos) }
    }

    open fun createBigDataBuffer(length: Int) {
        bigDataBuffer?.release()
        bigDataBuffer = V8ArrayBuffer(v8, length)
    }

    open fun releaseBigDataBuffer() {
        bigDataBuffer?.release()
        bigDataBuffer = null
    }

    /** Copies [buffer] into the big data buffer and sends it to [target] as `{data, ts, eof}`. */
    open fun injectBigDataBuffer(target: String, buffer: ByteArray, ts: Int, eof: Int) {
        val data = bigDataBuffer ?: return
        fill(data, buffer)
        subscribe(target) { it.add("data", data).add("ts", ts).add("eof", eof) }
    }

    open fun createZipDataBuffer(key: String, l: Int) {
        zipDataBuffers.remove(key)?.release()
        zipDataBuffers[key] = V8ArrayBuffer(v8, l)
    }

    open fun releaseZipDataBuffer() {
        zipDataBuffers.values.forEach { it.release() }
        zipDataBuffers.clear()
    }

    /** Sends zip entries (path to bytes or text) to [target] as `{id, encoding, entries}`. */
    open fun injectArrayBufferMap(target: String, map: Map<String, Any>, encoding: String, id: String) {
        subscribe(target) { params ->
            val entries = V8Object(v8)
            map.forEach { (path, value) -> addValue(entries, path, value) }
            params.add("id", id).add("encoding", encoding).add("entries", entries)
            // params holds entries once added, so the Java handle is released before subscribe
            // calls the bridge.
            entries.release()
        }
    }

    /** Sends zip entries (path, bytes or text, encoding) to [target] as `{id, entries: {path: {data, encoding}}}`. */
    open fun injectArrayBufferTriple(target: String, tripleList: List<Triple<String, Any, String>>, id: String) {
        subscribe(target) { params ->
            val entries = V8Object(v8)
            tripleList.forEach { (path, value, encoding) ->
                val entry = V8Object(v8)
                addValue(entry, "data", value)
                entry.add("encoding", encoding)
                // Example: ("a.txt", "hi", "utf8") gives entries["a.txt"] = {data: "hi", encoding:
                // "utf8"}; a ByteArray value becomes an ArrayBuffer.
                entries.add(path, entry)
                entry.release()
            }
            params.add("id", id).add("entries", entries)
            entries.release()
        }
    }

    override fun onDestroy() {
        audioDataBuffer = null
        bigDataBuffer = null
        zipDataBuffers.clear()
    }

    private fun fill(data: V8ArrayBuffer, bytes: ByteArray) {
        // clear resets position and limit, put copies at most the capacity, and flip marks what
        // was written: 5000 bytes into a 4096 buffer keep the first 4096.
        data.clear()
        data.put(bytes, 0, minOf(bytes.size, data.capacity()))
        data.flip()
    }

    private fun addValue(target: V8Object, key: String, value: Any) {
        // Byte arrays get a fresh ArrayBuffer of their exact size; other values go as toString
        // text, so 42 becomes "42".
        when (value) {
            is ByteArray -> {
                val buffer = V8ArrayBuffer(v8, value.size)
                buffer.put(value)
                target.add(key, buffer)
                buffer.release()
            }
            else -> target.add(key, value.toString())
        }
    }

    /** Calls `ServiceJSBridge.subscribeHandler(target, params)` with the params [fill] builds. */
    private fun subscribe(target: String, fill: (V8Object) -> Unit) {
        // With ServiceJSBridge undefined, J2V8 hands back an undefined object, so the call is
        // skipped without an error.
        val bridge = v8.getObject("ServiceJSBridge")
        val params = V8Object(v8)
        val args = V8Array(v8)
        try {
            fill(params)
            args.push(target).push(params)
            if (bridge is V8Object && !bridge.isUndefined) bridge.executeVoidFunction("subscribeHandler", args)
        } catch (e: Exception) {
            FLog.e(TAG, "subscribeHandler $target", e)
        } finally {
            // Released in finally, so the handles are freed even when fill or the script throws.
            args.release()
            params.release()
            bridge?.release()
        }
    }

    companion object {
        private const val TAG = "J2V8Engine"
    }
}

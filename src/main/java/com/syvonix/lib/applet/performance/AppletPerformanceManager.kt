/*
 * Forwards performance records from the host side to the applet process for appId over IPC. Each
 * record is serialized to JSON with gSon and handed to AppletProcessBridge.tracePerformance,
 * tagged with a phase string of "", "start" or "end". When runInAppletProcess cannot reach that
 * process, its fallback runs instead: one of the three no-process loggers for trace calls, or
 * error -1 for the list callback. Listeners are kept locally and only receive records passed in
 * through dispatchPerformance.
 */
package com.syvonix.lib.applet.performance

import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.ipc.AppletProcessBridge
import com.syvonix.lib.applet.ipc.IpcCallback
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.sdk.api.IAppletPerformanceManager
import com.syvonix.lib.applet.sdk.model.Performance
import com.google.gson.reflect.TypeToken
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.Pair

/**
 * 通过跨进程调用将性能数据转发到小程序进程
 */
class AppletPerformanceManager(private val appId: String) : IAppletPerformanceManager {
    /**
     * Each entry pairs the entry types a listener asked for with that listener; the copy-on-write
     * list lets dispatch iterate while other threads add or remove listeners.
     */
    private val listeners = CopyOnWriteArrayList<Pair<List<String>, PerformanceListener>>()

    /**
     * Delivers the record, wrapped in a one-element list, only to listeners whose entry-type list
     * contains performance.entryType.
     */
    fun dispatchPerformance(performance: Performance) {
        listeners.forEach { (entryTypes, listener) ->
            if (entryTypes.contains(performance.entryType)) {
                listener.onPerformanceEvents(listOf(performance))
            }
        }
    }

    override fun addPerformance(performance: Performance) {
        // Serialized in the calling process so that only a JSON string crosses to the applet
        // process.
        val json = gSon.toJson(performance)
        AppletProcessBridge.runInAppletProcess(appId, {
            // The empty phase string separates a plain add from the "start" and "end" phases sent
            // by traceEventStart and traceEventEnd.
            AppletProcessBridge.tracePerformance(it, "", json)
        }, TraceEventNoProcessLogger)
    }

    override fun addPerformanceListener(entryTypes: List<String>, performanceListener: PerformanceListener) {
        listeners.add(entryTypes to performanceListener)
    }

    override fun getPerformanceList(): List<Performance>? {
        return emptyList()
    }

    override fun removePerformanceListener(performanceListener: PerformanceListener) {
        // Removes every pair holding this listener, whatever entry types it was added with, so a
        // listener registered twice is dropped in both.
        listeners.removeAll(listeners.filter { (_, listener) -> listener == performanceListener })
    }

    override fun traceEventEnd(performance: Performance) {
        val json = gSon.toJson(performance)
        AppletProcessBridge.runInAppletProcess(appId, {
            AppletProcessBridge.tracePerformance(it, "end", json)
        }, TraceEventEndNoProcessLogger)
    }

    override fun traceEventStart(performance: Performance) {
        val json = gSon.toJson(performance)
        AppletProcessBridge.runInAppletProcess(appId, {
            AppletProcessBridge.tracePerformance(it, "start", json)
        }, TraceEventStartNoProcessLogger)
    }

    override fun getPerformanceList(callback: FinCallback<List<Performance>?>) {
        AppletProcessBridge.runInAppletProcess(appId, {
            AppletProcessBridge.getPerformanceList(it, object : IpcCallback.Stub() {
                override fun onCancel() {
                }

                override fun onSuccess(result: String) {
                    // The TypeToken keeps the generic type, so Gson builds Performance objects
                    // rather than raw maps.
                    val list = gSon.fromJson<List<Performance>>(result, object : TypeToken<List<Performance>>() {}.type)
                    callback.onSuccess(list)
                }

                override fun onFailure(code: Int, error: String?) {
                    callback.onError(code, error)
                }
            })
        }, {
            // Runs when no applet process is available for appId, so the caller always hears back.
            callback.onError(-1, "no applet process")
        })
    }

    companion object
}

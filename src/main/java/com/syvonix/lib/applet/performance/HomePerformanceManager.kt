/*
 * Records performance entries inside the applet page process that owns the given
 * FinAppHomeActivity. Finished records go through addPerformance into performanceList.
 * notifyListeners then fans each one out to local listeners filtered by entryType, to the AIDL
 * server as JSON, and to LogDelegate. Timed events need traceEventStart before traceEventEnd: the
 * start waits in pendingTraces until an end with the same entryType and name turns the pair into
 * one record with a duration. An end with no matching start is recorded unchanged.
 */
package com.syvonix.lib.applet.performance

import android.os.RemoteException
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.log_delegate.LogDelegate
import com.syvonix.lib.applet.sdk.api.IAppletPerformanceManager
import com.syvonix.lib.applet.sdk.model.Performance
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.Pair

/**
 * 在小程序页面中记录性能数据，并通知监听者与 AIDL 服务端
 */
class HomePerformanceManager(val activity: FinAppHomeActivity) : IAppletPerformanceManager {
    private val performanceList = CopyOnWriteArrayList<Performance>()
    /**
     * Start records waiting for their end; one leaves only when matched, so a start that is never
     * ended stays here.
     */
    private val pendingTraces = CopyOnWriteArrayList<Performance>()
    private val listeners = CopyOnWriteArrayList<Pair<List<String>, PerformanceListener>>()

    override fun addPerformance(performance: Performance) {
        val lazyLoadTime = performance.lazyLoadTime?.let { " lazyLoadTime:${it.toLong()}" } ?: ""
        FLog.d("PerformanceManagerImpl", "addPerformance: ${performance.entryType} ${performance.name} " +
                "${performance.duration}$lazyLoadTime")
        performanceList.add(performance)
        notifyListeners(performance)
    }

    override fun addPerformanceListener(entryTypes: List<String>, performanceListener: PerformanceListener) {
        listeners.add(entryTypes to performanceListener)
    }

    override fun getPerformanceList(): List<Performance>? {
        // Hands out the live list itself, so callers see records added later.
        return performanceList
    }

    override fun removePerformanceListener(performanceListener: PerformanceListener) {
        listeners.removeAll { (_, value) -> value == performanceListener }
    }

    override fun traceEventEnd(performance: Performance) {
        // Picks the earliest pending start with the same entryType and name; a null tag on the end
        // matches any tag, otherwise the tags must be equal.
        val begin = pendingTraces.firstOrNull {
            it.entryType == performance.entryType &&
                    it.name == performance.name &&
                    (performance.tag == null || it.tag == performance.tag)
        }
        if (begin != null) {
            // On arrival the end record's startTime holds the end timestamp; start 1000 and end
            // 1350 give duration 350, and startTime then becomes 1000. Missing times count as 0.
            performance.duration = (performance.startTime ?: 0L) - (begin.startTime ?: 0L)
            performance.startTime = begin.startTime
            if (performance.entryType == "navigation" &&
                performance.name == "route"
            ) {
                // Route navigations keep the referrer page id and path captured when the start was
                // traced.
                performance.referrerPageId = begin.referrerPageId
                performance.referrerPath = begin.referrerPath
            }
            // Removing the matched start lets the next end with the same name pair with the next
            // pending start.
            pendingTraces.remove(begin)
        }
        val lazyLoadTime = performance.lazyLoadTime?.let { " lazyLoadTime:${it.toLong()}" } ?: ""
        FLog.d("PerformanceManagerImpl", "trace event end: ${performance.entryType} ${performance.name} " +
                "${performance.duration}$lazyLoadTime")
        addPerformance(performance)
    }

    override fun traceEventStart(performance: Performance) {
        FLog.d("PerformanceManagerImpl", "trace event start: ${performance.entryType} ${performance.name} " +
                "${performance.startTime}")
        pendingTraces.add(performance)
    }

    private fun notifyListeners(performance: Performance) {
        listeners.forEach { (entryTypes, performanceListener) ->
            if (entryTypes.contains(performance.entryType)) {
                performanceListener.onPerformanceEvents(listOf(performance))
            }
        }
        // A RemoteException is only printed, so LogDelegate still records the entry afterwards.
        activity.invokeAidlServerApi("onPerformanceEvent") {
            try {
                it.onPerformanceEvent(activity.appContext.appId, gSon.toJson(performance))
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
            null
        }
        LogDelegate.recordPerformance(activity.appContext.finAppInfo, performance)
    }

    override fun getPerformanceList(callback: FinCallback<List<Performance>?>) {
        callback.onSuccess(performanceList)
    }

    companion object
}

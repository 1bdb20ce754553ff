/*
 * Binder stub through which the host's AIDL server reaches this applet process; the activity
 * registers it on connect and unregisters it on destroy. Incoming calls arrive on binder threads
 * and delegate to the activity. Plain queries and state updates go straight through, while calls
 * carrying a FinAppProcess go through checkFinAppProcess, which decides whether the action runs.
 * Results return to the server through IpcCallback or IpcResultCallback, wrapped in small adapters
 * that print remote exceptions instead of throwing.
 */
package com.syvonix.lib.applet.main

import android.os.Handler
import android.os.Looper
import android.os.Process
import com.syvonix.lib.applet.ipc.AidlServerCallback
import com.syvonix.lib.applet.ipc.FinAppProcess
import com.syvonix.lib.applet.ipc.IpcCallback
import com.syvonix.lib.applet.ipc.IpcResultCallback
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.model.Performance
import com.google.gson.Gson
import java.util.concurrent.CountDownLatch

class ServerCallback(private val activity: FinAppBaseActivity) : AidlServerCallback.Stub() {
        override fun moveTaskToFront() {
            activity.moveTaskToFront()
        }

        override fun getProcessId(): Int {
            // Reports the pid of the process this stub lives in.
            return Process.myPid()
        }

        override fun getAppId(): String {
            return activity.getAppId()
        }

        override fun killDuplicateApplet(finAppProcess: FinAppProcess) {
            activity.killDuplicateApplet(finAppProcess)
        }

        override fun syncApp() {
            activity.syncApp()
        }

        override fun ifLoadingStatusMoveTaskToFront(s: String?): Boolean {
            return activity.ifLoadingStatusMoveTaskToFront(s)
        }

        /**
         * Calls that carry a FinAppProcess run only through checkFinAppProcess: the applet's screen
         * runs those for its own process and applet, others are never answered.
         */
        override fun moveTaskToBack(finAppProcess: FinAppProcess, nonRoot: Boolean, callback: IpcResultCallback) {
            activity.checkFinAppProcess(finAppProcess) {
                // The moveTaskToBack result is sent back to the server; swipeBack is false, so the
                // back animations apply.
                callback.onResult(activity.moveTaskToBack(nonRoot, false))
            }
        }

        override fun getCurrentWebViewURL(finAppProcess: FinAppProcess, callback: IpcCallback) {
            activity.checkFinAppProcess(finAppProcess) {
                activity.getCurrentWebViewURL(ValueReceiver(callback))
            }
        }

        override fun getFinAppInfo(): String {
            // Serialises the context's finAppInfo with a fresh Gson instance, while the other
            // methods use the shared gSon.
            return Gson().toJson(activity.getAppContext().finAppInfo)
        }

        override fun getPerformanceList(callback: IpcCallback) {
            // Answers synchronously with the performance list serialised as JSON.
            callback.onSuccess(gSon.toJson(activity.getAppContext().performanceManager.getPerformanceList()))
        }

        override fun onNavigateBackApp(finAppProcess: FinAppProcess, appId: String, result: String) {
            activity.checkFinAppProcess(finAppProcess) {
                activity.onNavigateBackApp(appId, result)
            }
        }

        override fun setUserId(userId: String?) {
            // The new userId is written to the context's config and to FinAppEnv.finAppConfig. The
            // config is then re-serialised into the activity's intent under the literal key that
            // matches EXTRA_FIN_APP_CONFIG, so later reads of that extra see the new value.
            activity.getAppContext().finAppConfig.userId = userId
            FinAppEnv.finAppConfig.userId = userId
            activity.intent.putExtra("finAppConfig", gSon.toJson(activity.getAppContext().finAppConfig))
        }

        override fun showGlobalTip(title: String, icon: String) {
            FLog.d("FinAppBaseActivity", "callback showGlobalTip")
            activity.showGlobalTip(title, icon)
        }

        override fun isMainThreadAvailable(s: String?): Boolean {
            // Posts a runnable to the main looper and blocks this binder thread until it runs, so
            // the reply comes only after the main thread has handled its earlier messages. The
            // result is then true, and an interrupted wait also returns true.
            val finishedRef = arrayOf(false)
            val countDownLatch = CountDownLatch(1)
            // 等待主线程处理完该消息
            Handler(Looper.getMainLooper()).post {
                finishedRef[0] = true
                countDownLatch.countDown()
            }
            try {
                countDownLatch.await()
            } catch (th: Throwable) {
                return true
            }
            return finishedRef[0]
        }

        override fun tracePerformance(event: String, params: String) {
            // params is parsed into a Performance first. The event "start" opens a trace, "end"
            // closes it, and any other event adds the record directly.
            val performance = gSon.fromJson(params, Performance::class.java)
            when (event!!) {
                "start" -> {
                        activity.getAppContext().performanceManager.traceEventStart(performance)
                }
                "end" -> {
                        activity.getAppContext().performanceManager.traceEventEnd(performance)
                }
                else -> activity.getAppContext().performanceManager.addPerformance(performance)
            }
        }

        override fun reportEvent(finAppProcess: FinAppProcess, eventId: String, data: String) {
            activity.checkFinAppProcess(finAppProcess) {
                activity.reportEvent(eventId, data)
            }
        }

        override fun closeApplet(finAppProcess: FinAppProcess) {
            activity.checkFinAppProcess(finAppProcess) {
                activity.closeApplet()
            }
        }

        override fun webSubscribeCallbackHandler(
            finAppProcess: FinAppProcess,
            event: String?,
            params: String?,
            viewId: Int,
            callback: IpcCallback
        ) {
            activity.checkFinAppProcess(finAppProcess) {
                // The receiver sends the web view's reply back to the server as onSuccess.
                activity.webSubscribeCallbackHandler(event, params, viewId, WebSubscribeValueReceiver(
                    callback
                )
            )
            }
        }

        override fun serviceEvaluateJavascript(finAppProcess: FinAppProcess, js: String, callback: IpcCallback) {
            activity.checkFinAppProcess(finAppProcess) {
                // EvaluateCallback forwards both success and error, turning a null error message
                // into an empty string.
                activity.serviceEvaluateJavascript(js, com.syvonix.lib.applet.main.EvaluateCallback(callback))
            }
        }

        override fun serviceSubscribeCallbackHandler(
            finAppProcess: FinAppProcess,
            event: String?,
            params: String?,
            viewId: Int,
            callback: IpcCallback
        ) {
            activity.checkFinAppProcess(finAppProcess) {
                activity.serviceSubscribeCallbackHandler(event, params, viewId, SubscribeValueReceiver(callback))
            }
        }

        override fun invokeApi(
            finAppProcess: FinAppProcess,
            name: String,
            params: String?,
            callback: IpcCallback?
        ) {
            activity.checkFinAppProcess(finAppProcess) {
                // callback may be null, in which case AidlResultCallback drops the result.
                activity.getAppContext().invokeApi(name, params, AidlResultCallback(callback))
            }
        }

}

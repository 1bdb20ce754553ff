/*
 * Handles createLoadSubPackageTask by answering at once with a task id, then asking the applet
 * container's subpackage loader to fetch the named module. Loader callbacks arrive on
 * SubpackageLoadCallback, which posts every reaction to the UI thread. Progress, success and
 * failure are pushed to the game through the game controller's subpackage notifications rather
 * than through the original callback, except that failure is also passed to callback.onFail.
 */
package com.syvonix.lib.applet.api.game

import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.interfaces.inner.ApiHandler
import com.syvonix.lib.applet.interfaces.inner.BaseApiHandler
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.GameController as GameManager
import com.syvonix.lib.applet.modules.ext.isOneOf
import com.syvonix.lib.applet.modules.ext.rawCast
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.packages.GameSubpackageTaskInfo
import org.json.JSONObject
import java.io.File

/**
 * 游戏分包模块
 */
internal class LoadSubpackageModule(private val activity: FinAppHomeActivity) : BaseGameModule(activity) {

    companion object {
        private const val KEY_MODULE_NAME = "moduleName"
    }

    private val actions = mapOf<String, ApiHandler>(
        "createLoadSubPackageTask" to object : BaseApiHandler() {
            override fun invokeAsync(event: String, data: JSONObject, callback: ICallback) {
                val moduleName = data.getString(KEY_MODULE_NAME)
                if (moduleName.isNullOrEmpty()) {
                    callback.onFail(apiFail(event, "moduleName is empty"))
                    return
                }
                // The id is the module name's hashCode, so requests for the same name share an id.
                // Success here only means the task was accepted.
                callback.onSuccess(apiOk(event).put("loadTaskId", moduleName.hashCode()))
                loadSubpackage(moduleName, event, callback)
            }
        }
    )

    override fun actions(): Map<String, ApiHandler> {
        return actions
    }

    /**
     * Declares the one API name this module exposes, matching the key in actions.
     */
    override fun apis(): Array<String> {
        return arrayOf("createLoadSubPackageTask")
    }

    private fun loadSubpackage(moduleName: String, event: String, callback: ICallback) {

        // Created with zeros and handed to the callback before load returns. Its from and
        // localZipSize are filled in afterwards, so progress tasks read whatever values are set by
        // the time they run.
        val taskInfo = GameSubpackageTaskInfo(0, 0)

        val subscriptionId = rawCast<FinAppHomeActivity>(context).finAppletContainer.packageManager().subpackageLoader()
            .load(moduleName, SubpackageLoadCallback(moduleName, callback, event, taskInfo))
        taskInfo.from = subscriptionId.from
        taskInfo.localZipSize = subscriptionId.localZipSize

    }

    private inner class SubpackageLoadCallback(
        private val moduleName: String,
        private val callback: ICallback,
        private val event: String,
        private val taskInfo: GameSubpackageTaskInfo
    ) : FinCallback<File> {
        /**
         * Logs, then posts to the UI thread rather than relying on the loader's calling thread.
         */
        override fun onSuccess(result: File?) {
            FLog.d("GameModule", "loadSubpackage onSuccess")
            activity.runOnUiThread(SubpackageSuccessTask(result))
        }

        override fun onError(code: Int, error: String?) {
            FLog.d("GameModule", "loadSubpackage onError($code, $error)")
            activity.runOnUiThread(SubpackageFailTask(error))
        }

        override fun onProgress(status: Int, info: String?) {
            FLog.d("GameModule", "onProgress status=$status info=$info")
            activity.runOnUiThread(SubpackageProgressTask(status, info))
        }

        private inner class SubpackageFailTask(private val error: String?) : Runnable {
            override fun run() {
                GameManager.get(rawCast<FinAppHomeActivity>(context)).notifySubpackageState(moduleName, "fail")
                callback.onFail(apiFail(event, error ?: ""))
            }
        }

        private inner class SubpackageProgressTask(private val status: Int, private val info: String?) : Runnable {
            override fun run() {
                // Statuses 103 and 104 are treated as skipped, and progress is forwarded only when
                // taskInfo.from equals 2. Unparseable info is dropped after its stack trace is
                // printed.
                val isSkipped = status.isOneOf(103, 104)
                if (taskInfo.from == 2 && !isSkipped) {
                    val jsonObj = try {
                        JSONObject(info)
                    } catch (e: Throwable) {
                        e.printStackTrace()
                        return
                    }
                    val totalLen = jsonObj.getInt("totalLen")
                    val writtenLen = jsonObj.getInt("writtenLen")
                    // Integer percentage: writtenLen 250 of totalLen 1000 gives 25.
                    val progress = writtenLen * 100 / totalLen
                    GameManager.get(rawCast<FinAppHomeActivity>(context)).notifySubpackageProgress(moduleName, progress, writtenLen, totalLen)
                }
            }
        }

        private inner class SubpackageSuccessTask(private val file: File?) : Runnable {
            override fun run() {
                // Reports 100 percent with the file length as both written and total before
                // loading, then marks the state success only after loadSubpackage returns.
                GameManager.get(rawCast<FinAppHomeActivity>(context)).notifySubpackageProgress(moduleName, 100, file!!.length().toInt(), file.length().toInt())
                val manager = GameManager.get(rawCast<FinAppHomeActivity>(context))
                manager.loadSubpackage(file, moduleName)
                manager.notifySubpackageState(moduleName, "success")
            }
        }
    }
}

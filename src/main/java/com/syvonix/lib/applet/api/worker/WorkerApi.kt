/*
 * Keeps the live workers in a map keyed by numeric id. createWorker assigns the next id, builds a
 * WorkerHost for the script and answers the id at once. "onWorkerReady" reaches the service only
 * later, when the host's page is ready. postMessageToWorker and terminateWorker look the worker up
 * by "workerId" and fail with "no worker" when it is absent.
 */
package com.syvonix.lib.applet.api.worker

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

/**
 * The applet's workers: createWorker runs one of the applet's scripts in its own [WorkerHost]
 * (answering its workerId; the service hears "onWorkerReady" once its page has loaded),
 * postMessageToWorker hands a message to it, terminateWorker ends it. What a worker posts reaches
 * the service as "onWorkerMessage", tagged with its workerId.
 */
internal class WorkerApi(private val activity: FinAppHomeActivity) : BaseApi(activity) {

    /**
     * Filled by createWorker and emptied only by terminateWorker, which removes the entry.
     */
    private val workers = HashMap<Long, WorkerHost>()

    /**
     * Ids start at 1 and only grow, so a missing "workerId", which optLong reads as 0, never
     * matches a worker.
     */
    private var nextWorkerId = 1L

    override fun apis(): Array<String> = arrayOf(CREATE_WORKER, POST_MESSAGE_TO_WORKER, TERMINATE_WORKER)

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            CREATE_WORKER -> createWorker(event, param, callback)
            POST_MESSAGE_TO_WORKER -> postMessage(event, param, callback)
            TERMINATE_WORKER -> {
                // After removal, later posts to this id fail with "no worker".
                if (workers.remove(param.optLong("workerId")) != null) callback.onSuccess(apiOk(event))
                else callback.onFail(apiFail(event, "no worker ${param.optLong("workerId")}"))
            }
        }
    }

    private fun createWorker(event: String, param: JSONObject, callback: ICallback) {
        val scriptPath = param.optString("scriptPath")
        // An empty or missing path fails before any id is used, so no ids are skipped.
        if (scriptPath.isEmpty()) {
            callback.onFail(apiFail(event, "scriptPath is empty"))
            return
        }
        // The id is taken before the host is built, and the ready callback below captures it.
        val workerId = nextWorkerId++
        workers[workerId] = WorkerHost(activity, workerId, scriptPath.removePrefix("/"), object : WorkerHost.WorkerCallback {
            // No event is sent when the app service is null. Otherwise the service hears the
            // worker's id, which it received earlier in the create answer.
            override fun onPageReady() {
                activity.finAppletContainer.appService?.subscribeHandler("onWorkerReady", JSONObject().put("workerId", workerId).toString())
            }
        })
        // The answer comes right after the host is built, before its page is ready, so the service
        // learns the id before it gets "onWorkerReady".
        callback.onSuccess(apiOk(event).put("workerId", workerId))
    }

    private fun postMessage(event: String, param: JSONObject, callback: ICallback) {
        val worker = workers[param.optLong("workerId")]
        if (worker == null) {
            callback.onFail(apiFail(event, "no worker ${param.optLong("workerId")}"))
            return
        }
        // The whole param object goes to the worker, workerId included.
        worker.postToWorker(param)
        callback.onSuccess(apiOk(event))
    }

    private companion object {
        const val CREATE_WORKER = "createWorker"
        const val POST_MESSAGE_TO_WORKER = "postMessageToWorker"
        const val TERMINATE_WORKER = "terminateWorker"
    }
}

/*
 * Shows a failed applet load, either as a blocking dialog or as the page's inline failure layout,
 * and it runs as soon as the object is constructed. The title comes from a fixed download-failure
 * string for two codes, otherwise from the error's own title or ApiError's title for the code, and
 * the error code is appended to the message. After rendering, the same UI-thread block notifies
 * the load host, the AIDL server and the event recorder. The dialog path registers an activity
 * lifecycle observer so that destroy dismisses the dialog, and dismissing the dialog unregisters
 * the observer again.
 */
package com.syvonix.lib.applet.main.state.result

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.lifecycle.ActivityLifecycleCallback
import androidx.lifecycle.LifecycleObserver
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.state.AppletBase
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.common.getEventRecorder
import com.syvonix.lib.applet.modules.ext.AppletTextUtils
import com.syvonix.lib.applet.rest.model.ApiError

internal class FailureState(
    activity: FinAppHomeActivity,
    private val error: Error,
    private val alert: Boolean
) : AppletBase(activity) {

    /**
     * These fields are declared above init, so they already hold null when syncShow runs from the
     * constructor.
     */
    private var lifecycleObserver: LifecycleObserver? = null
    private var alertDialog: AlertDialog? = null
    private var lastTitle: String? = null
    private var lastMessage: String? = null

    init {
        syncShow()
    }

    override fun syncShow() {
        super.syncShow()
        // Returning here also skips the open report and hideLoading further down.
        if (activity.isDestroyed || activity.isFinishing) {
            return
        }
        activity.runOnUiThread {
            // runOnUiThread may post the block to run later, so the activity can have finished by
            // the time it runs.
            if (activity.isDestroyed || activity.isFinishing) {
                return@runOnUiThread
            }
            // A code-specific title takes priority, and for other codes error.title is used with
            // ApiError's title as the fallback.
            val errText = getErrorText(error.errCode) ?: AppletTextUtils.orDefault(
                AppletTextUtils.orElse(error.title) {
                    ApiError.getTitleError(error.errCode)?.title ?: ""
                }
            )
            val message = AppletTextUtils.orDefault(error.message)
            if (alert) {
                // The code is appended in parentheses, so message "Network error" with code 500
                // becomes "Network error(500)".
                showDialog(errText, message + "(" + error.errCode + ")")
            } else {
                pageView.loadingLayout.visibility = View.GONE
                pageLoader.setLoadState(false, true)
                // When the title equals the message, the title is blanked so the same text is not
                // shown twice.
                if (errText != message) {
                    pageView.onLoadingFailure(errText, message + "(" + error.errCode + ")")
                } else {
                    pageView.onLoadingFailure("", message + "(" + error.errCode + ")")
                }
                pageView.failureLayout.visibility = View.VISIBLE
                pageView.failureLayout.findViewById<TextView>(R.id.tvAppName)?.run {
                    visibility = View.VISIBLE
                    text = appInfo.appTitle ?: ""
                }
            }
            // This runs after either branch, with the message lacking the code suffix.
            notifyAppFailure(error.errCode, message)
        }
        // This runs on the calling thread and does not wait for the posted UI block.
        loadHost.appletStore.queryApplet(appInfo.appId, appInfo.appType)?.let { applet ->
            if (loadHost.isLoadingFinished()) {
                reporter.reportAppletOpen(appInfo, applet, loadHost.eventCallback)
            }
        }

        pageHost.hideLoading()
    }

    override fun syncHide() {
        super.syncHide()
        // Nulling the field makes the next showDialog build a new dialog instead of reusing a
        // dismissed one.
        alertDialog?.dismiss()
        alertDialog = null
    }

    private fun observeLifecycle() {
        // The old observer is removed first, so at most one observer stays registered.
        removeLifecycleObserver()
        lifecycleObserver = object : ActivityLifecycleCallback {
            override fun onDestroy() {
                syncHide()
            }
        }
        lifecycleObserver?.let {
            activity.lifecycleRegistry.addObserver(it)
        }
    }

    private fun removeLifecycleObserver() {
        lifecycleObserver?.let {
            activity.lifecycleRegistry.removeObserver(it)
        }
        lifecycleObserver = null
    }

    private fun showDialog(title: String?, message: String?) {
        // The observer is re-registered even when the existing dialog is reused.
        observeLifecycle()
        // The title and message are stored so a later call can tell whether the content changed.
        // The positive button closes the applet, and because the dialog cannot be cancelled, that
        // button is its only exit.
        fun build() {
            lastTitle = title
            lastMessage = message
            alertDialog = AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.fin_applet_confirm) { _, _ ->
                    pageHost.closeApplet()
                }
                .setCancelable(false)
                .setOnDismissListener {
                    removeLifecycleObserver()
                }
                .create()
        }
        if (alertDialog == null) {
            build()
        } else {
            // A repeat call with identical text only re-shows the existing dialog, while different
            // text replaces it.
            if (lastTitle != title || lastMessage != message) {
                alertDialog?.dismiss()
                build()
            }
        }
        alertDialog?.show()
    }

    private fun notifyAppFailure(code: Int, message: String?) {
        // The applet event is sent locally first, then onAppFailure is invoked through the AIDL
        // server with the app id, code and message.
        loadHost.onFinAppletEvent("failure", apiInvoke = false)
        activity.invokeAidlServerApi("onAppFailure") {
            it.onAppFailure(appInfo.appId, code, message)
        }
        // record failure info
        recordEvent(message)
    }

    private fun recordEvent(message: String?) {
        val eventRecorder = getEventRecorder()
        // Null app fields are stored as empty strings, alongside the message and the current time.
        eventRecorder.insertStringEvent(
            appInfo.appId ?: "",
            appInfo.appVersion ?: "",
            appInfo.sequence,
            appInfo.isGrayVersion,
            appInfo.frameworkVersion ?: "",
            appInfo.groupId ?: "",
            appInfo.finStoreConfig.apiServer,
            message,
            System.currentTimeMillis()
        )
    }

    // Download failures of the framework or applet files get their own title
    private fun getErrorText(code: Int): String? {
        // Other codes return null so the caller falls back to the error's title.
        return when (code) {
            12023 -> {
                activity.getString(R.string.fin_applet_error_code_download_framework_file_failed_title)
            }
            12024 -> {
                activity.getString(R.string.fin_applet_error_code_download_applet_file_failed_title)
            }
            else -> null
        }
    }

}

/*
 * Builds the intent for FinAppHomeActivity and starts it. The intent carries the FinAppInfo
 * serialised with gSon, the client's config when one is set, the launch-mode flags and this host
 * process's session id. Only a start without an error is recorded in AppletIpcRegistry, so a
 * failure screen leaves no entry behind for the lookups.
 */
package com.syvonix.lib.applet.ipc

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.main.FinAppBaseActivity
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.common.gSon

/**
 * Opens an applet's screen ([FinAppHomeActivity], in the applet process) once the host's checks
 * have passed, handing it the applet and the host's config as JSON, and records it in
 * [AppletIpcRegistry]. With an [Error] the screen shows that failure instead of loading.
 */
object AppletProcessStarter {

    fun start(
        context: Context,
        appInfo: FinAppInfo,
        error: Error? = null,
        isSingleTask: Boolean = false,
        isSingleProcess: Boolean = false
    ) {
        val intent = Intent(context, FinAppHomeActivity::class.java)
            .putExtra(FinAppBaseActivity.EXTRA_FIN_APP_INFO, gSon.toJson(appInfo))
            .putExtra(FinAppBaseActivity.EXTRA_IS_SINGLE_TASK, isSingleTask)
            .putExtra(FinAppBaseActivity.EXTRA_IS_SINGLE_PROCESS, isSingleProcess)
            .putExtra(FinAppBaseActivity.EXTRA_SESSION_ID, AppletIpcRegistry.sessionId)
        // When no config is set, the screen gets no config extra at all.
        FinAppClient.getFinAppConfig()?.let {
            intent.putExtra(FinAppBaseActivity.EXTRA_FIN_APP_CONFIG, gSon.toJson(it))
        }
        if (error != null) {
            // The failure travels as the extra itself, not as JSON.
            intent.putExtra(FinAppBaseActivity.EXTRA_ERROR, error)
        } else {
            // Registers before startActivity, so the record exists before the screen runs; a
            // repeat start replaces it.
            AppletIpcRegistry.register(context, appInfo)
        }
        // Started from the application rather than a screen, the activity needs a task of its own.
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }
}

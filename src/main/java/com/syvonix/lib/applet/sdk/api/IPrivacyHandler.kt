/*
 * Declares a hook that supplies a privacy document's name and URL. getPrivacyInfo runs on the main
 * thread and reports through GetPrivacyInfoCallback.onSuccess, marked for worker threads.
 * getInstance creates the implementation by reflection from a class name.
 */
package com.syvonix.lib.applet.sdk.api

import android.content.Context
import androidx.annotation.Keep
import androidx.annotation.MainThread
import androidx.annotation.WorkerThread
import com.syvonix.lib.applet.client.FinAppInfo

/**
 * 获取隐私协议信息，一般用于和授权弹窗一起展示
 */
@Keep
interface IPrivacyHandler {

    @Keep
    class PrivacyInfo @JvmOverloads constructor(var docName: String? = null, var docUrl: String? = null)

    @Keep
    interface GetPrivacyInfoCallback {

        @WorkerThread
        fun onSuccess(privacyInfo: PrivacyInfo)
    }


    @MainThread
    fun getPrivacyInfo(context: Context, appInfo: FinAppInfo, callback: GetPrivacyInfoCallback)

    companion object {

        fun getInstance(className: String?): IPrivacyHandler? {
            if (className.isNullOrBlank()) {
                return null
            }
            var handler: IPrivacyHandler? = null
            try {
                // A null, blank or uninstantiable class name, or a class that does not implement
                // this interface, prints the stack trace and returns null.
                handler = Class.forName(className).newInstance() as IPrivacyHandler
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return handler
        }
    }
}

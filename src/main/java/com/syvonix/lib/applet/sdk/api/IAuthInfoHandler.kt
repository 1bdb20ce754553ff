/*
 * Declares a hook that supplies the title, copy and document details for an authorization prompt.
 * The host implements customizeAuthInfo, which is called on the main thread and answers through
 * IAuthInfoCallback, marked for worker threads. getInstance builds an implementation by reflection
 * from a class name.
 */
package com.syvonix.lib.applet.sdk.api

import android.content.Context
import androidx.annotation.Keep
import androidx.annotation.MainThread
import androidx.annotation.WorkerThread
import com.syvonix.lib.applet.client.FinAppInfo

/**
 * 获取授权人信息，一般用于授权弹窗的展示
 */
@Keep
interface IAuthInfoHandler {

    @Keep
    class AuthInfo @JvmOverloads constructor(var title: String? = null, var copyWriting: String? = null, var docName: String? = null, var docUrl: String? = null)

    /**
     * 样式自定义授权信息
     */
    @MainThread
    fun customizeAuthInfo(context: Context, scope: String, appInfo: FinAppInfo, callback: IAuthInfoCallback)

    @WorkerThread
    @Keep
    interface IAuthInfoCallback {
        fun authInfoCallback(authInfo: AuthInfo)
    }

    companion object {

        fun getInstance(className: String?): IAuthInfoHandler? {
            if (className.isNullOrBlank()) {
                return null
            }
            var handler: IAuthInfoHandler? = null
            try {
                // The class needs a public no-argument constructor. A missing class, a failed
                // instantiation or a wrong type prints the stack trace and returns null.
                handler = Class.forName(className).newInstance() as IAuthInfoHandler
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return handler
        }
    }
}

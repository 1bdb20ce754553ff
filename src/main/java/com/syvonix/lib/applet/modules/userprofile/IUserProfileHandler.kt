/*
 * Defines a pluggable user-profile provider. The host names the implementing class by string,
 * getInstance creates it by reflection, and getUserProfileWithAppletInfo answers through a
 * callback with a JSON result or an error message.
 */
package com.syvonix.lib.applet.modules.userprofile

import android.content.Context
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

/**
 * 获取用户信息接口
 */
interface IUserProfileHandler {
    companion object {
        private const val TAG = "IUserProfileHandler"

        /**
         * Returns null for a null or empty name, and also returns null, after logging, when the
         * class is missing, has no usable no-argument constructor or does not implement this
         * interface.
         */
        fun getInstance(userProfileHandlerClass: String?): IUserProfileHandler? {
            return try {
                if (userProfileHandlerClass.isNullOrEmpty()) {
                    return null
                }
                val handlerInstance = Class.forName(userProfileHandlerClass)
                handlerInstance.newInstance() as IUserProfileHandler
            } catch (e: Exception) {
                e.printStackTrace()
                FLog.e(TAG, "create IUserProfileHandler fail", e)
                null
            }
        }
    }

    /**
     * On success the result is a JSONObject; on failure only a message string is passed.
     */
    interface UserProfileCallback {
        fun onSuccess(result: JSONObject)
        fun onError(msg: String)
    }

    fun getUserProfileWithAppletInfo(context: Context, appInfo: FinAppInfo, callback: UserProfileCallback)
}

/*
 * Answers checkIsOpenAccessibility with a JSON object whose open flag is true only when
 * accessibility and touch exploration are both on and at least one spoken-feedback service is
 * enabled.
 */
package com.syvonix.lib.applet.api.system

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.view.accessibility.AccessibilityManager
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

internal class AccessibilityApi(
    context: Context
) : BaseApi(context) {

    companion object {
        private const val API_UTILS_ACCESSIBILITY = "checkIsOpenAccessibility"
    }

    override fun apis(): Array<String> {
        return arrayOf(API_UTILS_ACCESSIBILITY)
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            API_UTILS_ACCESSIBILITY -> {
                checkAccessibility(callback)
            }
        }
    }

    /**
     * 检测无障碍服务是否打开
     */
    private fun checkAccessibility(callback: ICallback) {
        // Without the service, every check below comes out false, so the call still succeeds, with
        // open set to false.
        val am: AccessibilityManager? = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
        val isAccessibilityEnabled: Boolean = am?.isEnabled ?: false
        val isExploreByTouchEnabled: Boolean = am?.isTouchExplorationEnabled ?: false
        // All three conditions must hold; for example, accessibility enabled without touch
        // exploration gives open false.
        val isAccessibilityOpen = isAccessibilityEnabled && isExploreByTouchEnabled && (am?.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN)?.isNotEmpty()?:false)
        val result = JSONObject().put("open", isAccessibilityOpen)

        FLog.d("InnerApi", "checkIsOpenAccessibility res : $result")
        callback.onSuccess(result)
    }
}

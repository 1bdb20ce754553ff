/*
 * Handles the synchronous "loadJsFiles" call by loading each requested path through the current
 * app service. It returns the script contents in a JSON success string.
 */
package com.syvonix.lib.applet.api.script

import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONArray
import org.json.JSONObject

/**
 * 动态加载js文件，返回脚本内容
 */
class LoadJsFilesApi(private val activity: FinAppHomeActivity) : SyncApi(activity) {

    override fun apis(): Array<String> {
        return arrayOf("loadJsFiles")
    }

    override fun invoke(event: String, param: JSONObject): String? {
        // Without a "paths" array the method returns null instead of a result.
        val paths = param.optJSONArray("paths")
        return if (paths != null) {
            val scripts = JSONArray()
            for (i in 0 until paths.length()) {
                val service = activity.getFinAppletContainer().getAppServiceHolder().getAppService()
                val path = paths.optString(i)
                val content = service.loadJsFile(path)
                // Paths that yield no content are skipped, so the scripts array may be shorter
                // than paths and its indexes need not match them.
                if (content != null) {
                    scripts.put(content)
                }
            }
            val result = getSuccessRes(event)
            // If nothing loaded, the success result carries no "scripts" key.
            if (scripts.length() != 0) {
                result.put("scripts", scripts)
            }
            result.toString()
        } else {
            null
        }
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
    }

}

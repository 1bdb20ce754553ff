/*
 * Builds CameraParams lazily by parsing the JSON string stored under the "data" key of the widget
 * params with gSon.
 */
package com.syvonix.lib.applet.page.camera

import com.syvonix.lib.applet.model.CameraParams
import com.syvonix.lib.applet.modules.common.gSon

internal class CameraParamsInitializer(private val params: MutableMap<String, String>) : () -> CameraParams {

    override fun invoke(): CameraParams {
        return gSon.fromJson(params["data"], CameraParams::class.java)
    }

}

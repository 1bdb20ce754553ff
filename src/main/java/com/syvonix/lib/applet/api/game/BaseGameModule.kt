/*
 * Shared base for the game API modules. It keeps the host activity as context and lazily fetches
 * that activity's game controller on first use. It also reports whether the applet container is
 * ready, so subclasses can guard their lifecycle work.
 */
package com.syvonix.lib.applet.api.game

import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.interfaces.inner.IApiInner
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.GameController as GameManager
import com.syvonix.lib.applet.modules.ext.rawCast
import org.json.JSONObject

internal abstract class BaseGameModule(activity: FinAppHomeActivity) : IApiInner {

    val gameManager by lazy { GameManager.get(activity) }
    val context = activity
    val isAppletContainerReady: Boolean
        get() = rawCast<FinAppHomeActivity>(context).finAppletContainer.isReady()

    @Deprecated(
        message = "Do not use this, use IApiInner.invokeAsync(String, String, ICallback)",
        replaceWith = ReplaceWith("com.syvonix.lib.applet.interfaces.inner.IApiInner.invokeAsync")
    )
    /**
     * Forwards unchanged to the IApiInner default implementation.
     */
    override fun invoke(event: String?, json: JSONObject?, callback: ICallback?) {
        super.invoke(event, json, callback)
    }

}

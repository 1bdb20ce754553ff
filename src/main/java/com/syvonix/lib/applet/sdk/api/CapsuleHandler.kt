/*
 * Gives overridable callbacks for the capsule's more and close buttons. Both defaults do nothing.
 * Each callback gets a handler that wraps the home activity, so an override can still toggle the
 * default more menu or close the applet.
 */
package com.syvonix.lib.applet.sdk.api

import android.content.Context
import androidx.annotation.Keep
import com.syvonix.lib.applet.main.FinAppHomeActivity

@Keep
public open class CapsuleHandler {

    public open fun onMoreButtonClick(
        context: Context,
        appId: String,
        handler: MoreButtonClickHandler
    ) {
    }

    public open fun onCloseButtonClick(
        context: Context,
        appId: String,
        handler: CloseButtonClickHandler
    ) {
    }

    @Keep
    public class MoreButtonClickHandler(private val activity: FinAppHomeActivity) {

        public fun changeDefaultMoreMenuVisibility() {
            // If getCurrentPage returns null, nothing is toggled.
            activity.getFinAppletContainer().getCurrentPage()?.toggleMoreMenu()
        }

    }

    @Keep
    public class CloseButtonClickHandler(private val activity: FinAppHomeActivity) {
        public fun closeApplet() {
           activity.getFinAppletContainer().closeApplet()
        }
    }


}

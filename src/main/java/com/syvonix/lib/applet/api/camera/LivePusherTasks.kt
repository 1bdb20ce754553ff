/*
 * Lets any caller holding a PageView pass a pusher task along; post queues the work on the view's
 * own thread instead of running it inline.
 */
package com.syvonix.lib.applet.api.camera

import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.page.PageView

/**
 * Hands a live-pusher task ([json]: its nativeViewId, its type and data) to the page's pusher,
 * posted on the main thread; [callback] gets the pusher's answer.
 */
internal fun PageView.invokeCallbackAsync(json: String, callback: ICallback) {
    post { pageCore.livePusherContainer.invokeTask(json, callback) }
}

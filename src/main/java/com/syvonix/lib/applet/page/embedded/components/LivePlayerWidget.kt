/*
 * Passes the native-view lifecycle to the live player container of the page on top. Creation and
 * removal go through the container by nativeViewId, while updates and tasks go straight to the
 * LivePlayerView that creation returned.
 */
package com.syvonix.lib.applet.page.embedded.components

import android.view.View
import com.syvonix.lib.applet.interfaces.INativeView
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.media.video.live.LivePlayerContainer
import com.syvonix.lib.applet.model.InvokeNativeViewTaskParams
import com.syvonix.lib.applet.model.ShowNativeViewParams

/**
 * The "live-player" native view: a live player of the top page's [LivePlayerContainer], placed
 * over the page; its tasks run on that player.
 */
class LivePlayerWidget : INativeView {

    /**
     * The container is read on every call, so it belongs to whichever page is on top at that
     * moment, and a current page is required.
     */
    private fun container(activity: FinAppHomeActivity) = activity.currentPage!!.pageCore.livePlayerContainer

    override fun onCreateView(activity: FinAppHomeActivity, params: ShowNativeViewParams, eventChannel: INativeView.EventChannel): View =
        container(activity).createView(params.nativeViewId, params.data)

    override fun onUpdateView(activity: FinAppHomeActivity, params: ShowNativeViewParams, view: View) {
        (view as LivePlayerContainer.LivePlayerView).update(params.data)
    }

    override fun onInvokeNativeViewTask(activity: FinAppHomeActivity, params: InvokeNativeViewTaskParams, view: View, callback: INativeView.ICallback) {
        // The task's name and data go unchanged to the player view.
        val result = (view as LivePlayerContainer.LivePlayerView).runTask(params.eventName, params.data)
        // A null result from the player reports failure with an empty map, and anything else is
        // passed on as success.
        if (result == null) callback.onFail(emptyMap()) else callback.onSuccess(result)
    }

    override fun onDestroyView(activity: FinAppHomeActivity, nativeViewId: String, view: View) {
        // Removal goes through the container by id rather than through the view passed in.
        container(activity).removeView(nativeViewId)
    }
}

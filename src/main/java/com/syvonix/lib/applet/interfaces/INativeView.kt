/*
 * Defines the lifecycle one kind of native view follows on an applet page. onCreateView builds the
 * view and receives the channel for its events, and onUpdateView and onInvokeNativeViewTask act on
 * that same view. onDestroyView takes it down by its nativeViewId. Task results go back through
 * the nested ICallback as a map.
 */
package com.syvonix.lib.applet.interfaces

import android.view.View
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.InvokeNativeViewTaskParams
import com.syvonix.lib.applet.model.ShowNativeViewParams

/**
 * A kind of native view a page places over itself (made by its no-argument constructor): it makes
 * the view, updates it, runs the tasks the applet gives it and takes it down.
 */
interface INativeView {

    /** Answers a task with its result. */
    interface ICallback {
        fun onSuccess(data: Map<String, Any?>)

        fun onFail(data: Map<String, Any?>)
    }

    /** Sends the view's events to the page's scripts. */
    interface EventChannel {
        fun send(eventName: String, detail: Map<String, Any?>)
    }

    fun onCreateView(activity: FinAppHomeActivity, params: ShowNativeViewParams, eventChannel: EventChannel): View

    fun onUpdateView(activity: FinAppHomeActivity, params: ShowNativeViewParams, view: View)

    fun onInvokeNativeViewTask(activity: FinAppHomeActivity, params: InvokeNativeViewTaskParams, view: View, callback: ICallback)

    fun onDestroyView(activity: FinAppHomeActivity, nativeViewId: String, view: View)
}

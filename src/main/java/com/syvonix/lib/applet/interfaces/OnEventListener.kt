/*
 * Splits into service load notices (loading, start, ready, launch, applying an update, a failed
 * package) and relays. The page and web subscribe handlers take an array of view ids, while the
 * service handler takes a single view id. Package script loading and page events answer
 * asynchronously through the callbacks they are given.
 */
package com.syvonix.lib.applet.interfaces

import android.webkit.ValueCallback
import com.syvonix.lib.applet.rest.model.Package

/**
 * What the applet's service and pages tell the screen's loader: the service's load steps, and
 * events to hand on between service, pages and web views.
 */
interface OnEventListener {

    fun onServiceLoading()

    fun onServiceStart()

    fun onServiceReady()

    fun onLaunchCalled()

    fun onApplyUpdate()

    fun onGetPackageFailed(path: String?, pack: Package?, code: Int, error: String?)

    fun notifyPageSubscribeHandler(event: String?, params: String?, viewIds: IntArray?)

    fun notifyServiceSubscribeHandler(event: String?, params: String?, viewId: Int)

    fun notifyWebSubscribeHandler(event: String?, params: String?, viewIds: IntArray?)

    /** Has the service load the script of these packages, then tells [valueCallback]. */
    fun notifyServiceLoadPackageJs(packages: List<Package>, valueCallback: ValueCallback<String>)

    /** A page's event for the screen's container to handle; [callback] gets its answer. */
    fun onPageEvent(event: String, params: String, callback: ICallback)
}

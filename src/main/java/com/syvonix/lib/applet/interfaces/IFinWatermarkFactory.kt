/*
 * The factory receives the layout params to apply to the view, the applet's info and an optional
 * extra string, and may return null instead of a view.
 */
package com.syvonix.lib.applet.interfaces

import android.content.Context
import android.view.View
import android.widget.RelativeLayout
import com.syvonix.lib.applet.client.FinAppInfo

/**
 * Made by the host (the class FinAppConfig.watermarkFactoryClass names, with a no-argument
 * constructor): the watermark view laid over an applet whose config turns watermarks on.
 */
interface IFinWatermarkFactory {

    fun createWatermarkView(context: Context, params: RelativeLayout.LayoutParams, appInfo: FinAppInfo, extra: String?): View?
}

/*
 * Handles service start: initializes app config from the app.json string, then applies the
 * screenshot flag, watermark and system theme mode from that config, and notifies the listener.
 * After that, start can build a host-configured IAppJsonHandler by class name and hand it the raw
 * app.json. Both reflection paths catch exceptions and only print them, so a bad class name leaves
 * the applet running without the watermark or handler.
 */
package com.syvonix.lib.applet.main.o.loadstate

import android.view.ViewGroup
import android.view.WindowManager
import android.widget.RelativeLayout
import com.syvonix.lib.applet.interfaces.IFinWatermarkFactory
import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.load.event.onFinAppletEvent
import com.syvonix.lib.applet.sdk.api.IAppJsonHandler
import com.syvonix.lib.applet.utils.ThemeModeUtil

internal class ServiceStartState(
    activity: FinAppHomeActivity,
    private val eventListener: OnEventListener,
    private val appJson: String?
) : BaseState(activity) {

    private fun applyScreenShotFlag() {
        // FLAG_SECURE blocks screenshots and screen recording of the window, so it is cleared only
        // when screenshots are enabled.
        if (appConfig.enableScreenShot) {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    private fun applyWatermark() {
        try {
            if (appConfig.enableWatermark) {
                var clazz: Class<*>? = null
                // Without a configured factory class the return leaves applyWatermark and no
                // watermark is created.
                val watermarkFactoryClass =
                    (finAppConfig).watermarkFactoryClass
                        ?: return

                clazz = Class.forName(watermarkFactoryClass)
                val watermarkFactory = clazz.newInstance() as IFinWatermarkFactory

                val params = RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                container.watermarkView =
                    watermarkFactory.createWatermarkView(
                        activity,
                        params,
                        appContext.finAppInfo,
                        appConfig.watermarkExtra
                    )
                val view = container.watermarkView
                if (view != null) {
                    // A view without its own layout params gets the full-size params built above.
                    if (view.layoutParams == null) {
                        rootLayout.addView(view, params)
                    } else {
                        rootLayout.addView(view)
                    }
                }
            } else {
                // With watermarks disabled, a previously created view is removed from the layout,
                // but the container keeps its reference.
                val view = container.watermarkView
                if (view != null) {
                    rootLayout.removeView(view)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun onServiceStart() {
        appletHandler.onFinAppletEvent("on_service_start", report = false)

        appConfig.initConfig(activity, appJson)
        applyScreenShotFlag()
        applyWatermark()
        ThemeModeUtil.checkSystemThemeModeChange(activity, appService, appConfig)

        eventListener.onServiceStart()
    }

    override fun start() {
        super.start()
        onServiceStart()

        try {
            val appJsonHandlerClass =
                activity.appContext.finAppConfig.appJsonHandlerClass ?: return
            val clazz = Class.forName(appJsonHandlerClass)
            val handler = clazz.newInstance() as IAppJsonHandler
            if (!appJson.isNullOrEmpty()) handler.onAppJsonInit(activity.mFinAppInfo, appJson)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

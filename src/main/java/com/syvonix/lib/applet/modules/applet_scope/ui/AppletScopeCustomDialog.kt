/*
 * Presents a full-width, bottom-anchored, non-cancelable dialog that shows the applet's avatar,
 * title and app-type label above a view supplied by the caller. Between onStart and onStop it
 * registers a lifecycle observer on the host activity, so the dialog is dismissed when that
 * activity is destroyed. System bar styling follows orientation and is reapplied both from the
 * root layout's orientation listener and whenever the dialog window gains focus.
 */
package com.syvonix.lib.applet.modules.applet_scope.ui

import android.app.Dialog
import android.content.res.Configuration
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView

import com.syvonix.lib.applet.R
import com.makeramen.roundedimageview.RoundedImageView
import com.syvonix.lib.applet.main.FinAppContext
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.ext.fullScreenOnBySystemUiFlags
import com.syvonix.lib.applet.modules.ext.localizedText
import com.syvonix.lib.applet.modules.ext.orEmptyText
import com.syvonix.lib.applet.modules.ext.setStatusBarTransparent
import com.syvonix.lib.applet.modules.imageloader.loadImage
import com.syvonix.lib.applet.widget.OrientationListenLayout

/**
 * @Description 自定义组件请求权限弹窗
 */
class AppletScopeCustomDialog(
    private val activity: FinAppHomeActivity,
    private val customView: View
) :
    Dialog(activity, R.style.FinCommonDialogTheme) {

    private val appContext: FinAppContext by lazy {
        activity.appContext
    }

    /**
     * Lazy so that one observer instance is reused, which lets onStop remove exactly the object
     * onStart added.
     */
    private val lifecycleObserver: AppletScopeCustomDialogLifecycleObserver by lazy {
        AppletScopeCustomDialogLifecycleObserver(this)
    }

    /**
     * Landscape hides the system bars through full-screen flags; portrait and any other value only
     * make the status bar transparent.
     */
    private fun onOrientationChanged(orientation: Int) {
        when (orientation) {
            Configuration.ORIENTATION_LANDSCAPE -> {
                window?.fullScreenOnBySystemUiFlags(null, -1, false)
            }
            else -> {
                window?.setStatusBarTransparent(null, -1)
            }
        }
    }

    private fun setAppType() {
        // Release apps never show the label. Other types show it only when getAppTypeText returns
        // non-blank text, and the text is cleared whenever the label is hidden.
        if (this.appContext.finAppInfo.appType == "release") {
            this.findViewById<TextView>(R.id.finTvAppType).visibility = View.GONE
            this.findViewById<TextView>(R.id.finTvAppType).text = ""
        } else {
            val appTypeTextRes: String? = this.appContext.finAppInfo.getAppTypeText(context)
            if (appTypeTextRes.isNullOrBlank()) {
                this.findViewById<TextView>(R.id.finTvAppType).visibility = View.GONE
                this.findViewById<TextView>(R.id.finTvAppType).text = ""
            } else {
                this.findViewById<TextView>(R.id.finTvAppType).visibility = View.VISIBLE
                this.findViewById<TextView>(R.id.finTvAppType).text = appTypeTextRes
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        this.setContentView(R.layout.fin_applet_applet_scope_custom_dialog)
        // Back presses and outside taps are ignored, so the dialog stays open until something
        // calls dismiss, such as the lifecycle observer.
        this.setCancelable(false)
        this.setCanceledOnTouchOutside(false)

        findViewById<OrientationListenLayout>(R.id.root).setOnOrientationChangedListener(object :
            OrientationListenLayout.OrientationChangedListener {
            override fun onOrientationChanged(orientation: Int) {
                this@AppletScopeCustomDialog.onOrientationChanged(orientation)
            }
        })

        //加载小程序头像
        context.loadImage(
            this.findViewById<RoundedImageView>(R.id.finIvAvatar),
            this.appContext.finAppInfo.appAvatar ?: ""
        )

        //加载小程序标题
        val appTitle = this.appContext.finAppInfo.appTitle.orEmptyText()
        // Falls back to a localized default label when the applet has no title.
        if (appTitle.isEmpty()) {
            this.findViewById<TextView>(R.id.finTvTitle).text = "小程序".localizedText()
        } else this.findViewById<TextView>(R.id.finTvTitle).text = appTitle
        //环境/体验版
        setAppType()
        //装载开发者传入的view
        val layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        // Width matches the content root and height wraps the view; addView throws
        // IllegalStateException if customView already has a parent.
        customView.layoutParams = layoutParams
        this.findViewById<LinearLayout>(R.id.llContentRoot).addView(customView)
    }

    override fun onStart() {
        super.onStart()
        // Registered on every start and removed on every stop, so only a started dialog reacts to
        // the activity's destruction.
        this.activity.lifecycleRegistry.addObserver(lifecycleObserver)
        // Full width, content height and BOTTOM gravity pin the dialog to the bottom edge of the
        // screen.
        this.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        this.window?.setGravity(Gravity.BOTTOM)
    }

    override fun onStop() {
        super.onStop()
        this.activity.lifecycleRegistry.removeObserver(lifecycleObserver)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        // Uses the current configuration orientation, so styling is correct even before the layout
        // reports a change.
        if (hasFocus) {
            onOrientationChanged(context.resources.configuration.orientation)
        }
    }
}

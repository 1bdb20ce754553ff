/*
 * Shows a bottom-anchored permission prompt for one applet scope, saves the user's choice through
 * AppletScopeManager and answers the callbacks queued under requestScopeKey in the shared map.
 * onCreate themes the views, then setAppType, setScopeInfo and setNotice fill them. After that, an
 * optional ScopeDialogCustomHandler may hide sections, add its own view, or call allow or deny
 * itself. A view switcher flips between the prompt and an authorization-notice page, whose text is
 * built on first open. Allow and deny both save the status, notify and clear the queued callbacks,
 * and dismiss; onStop then drops the map entry and detaches the pause observer.
 */
package com.syvonix.lib.applet.modules.applet_scope.ui

import android.app.Application
import android.app.Dialog
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.LinearLayout
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.storage.store.DomainCrtStoreManager
import com.syvonix.lib.applet.main.AppInfoTypeChecker
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.lifecycle.ActivityLifecycleCallback as IFinAppLifecycleObserver
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.callback.AppletScopeRequestCallback
import com.syvonix.lib.applet.modules.applet_scope.factory.ScopeDialogCustomHandler
import com.syvonix.lib.applet.modules.ext.dip
import com.syvonix.lib.applet.modules.ext.fullScreenOnBySystemUiFlags
import com.syvonix.lib.applet.modules.ext.isNotTrue
import com.syvonix.lib.applet.modules.ext.isVisible
import com.syvonix.lib.applet.modules.ext.orEmptyString
import com.syvonix.lib.applet.modules.ext.setStatusBarTransparent
import com.syvonix.lib.applet.modules.ext.toDisplayText
import com.syvonix.lib.applet.modules.ext.withDocName
import com.syvonix.lib.applet.modules.imageloader.loadImage
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuHelper
import com.syvonix.lib.applet.sdk.api.IAuthInfoHandler
import com.syvonix.lib.applet.utils.ThemeModeUtil
import com.syvonix.lib.applet.widget.OrientationListenLayout
import kotlinx.android.synthetic.main.fin_applet_applet_scope_dialog.*

internal class AppletScopeDialog(
    internal val activity: FinAppHomeActivity,
    private val appletScopeManager: AppletScopeManager,
    private val requestScopeMap: MutableMap<String, MutableList<AppletScopeRequestCallback>>,
    private val requestScopeKey: String,
    private val scopeBean: AppletScopeBean
) : Dialog(activity, R.style.FinCommonDialogTheme) {

    // Applet context shared by every lookup below: app info, SDK config and app id.
    internal val appContext = activity.appContext
    // Read once, on first use, by comparing the theme mode string with "dark". A theme change
    // while the dialog is open does not update it.
    internal val systemDarkMode by lazy {
        ThemeModeUtil.getCurrentThemeMode(activity) == "dark"
    }
    // Registered in onStart and removed in onStop. When the host activity pauses, the dialog is
    // dismissed without calling allow or deny, so the queued callbacks are not invoked before
    // onStop drops them.
    private val lifecycleObserver by lazy {
        object : IFinAppLifecycleObserver {
            override fun onPause() {
                super.onPause()
                dismiss()
            }
        }
    }

    private val animationInterpolator by lazy {
        AccelerateDecelerateInterpolator()
    }
    // Shared by all four page animations, in milliseconds.
    private val animationDuration = 300L
    // Every delta here is 0, so the incoming prompt page stays in place for 300 ms while
    // outAnimationToRight slides the notice page away. It has no listener, so isInAnimation is
    // cleared by its paired out-animation.
    private val inAnimationFromLeft by lazy {
        TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.ABSOLUTE, 0.0f,
            Animation.ABSOLUTE, 0.0f
        ).apply {
            interpolator = animationInterpolator
            duration = animationDuration
        }
    }
    // Slides the outgoing page by its own full width to the right; it is used when going back from
    // the notice page.
    private val outAnimationToRight by lazy {
        TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 1.0f,
            Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 0.0f
        ).apply {
            interpolator = animationInterpolator
            duration = animationDuration
            // Unlocks the switcher once the animation has finished
            setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {
                }

                // This is the only place that ends the back transition's lock; without it, both
                // switch buttons would stay ignored.
                override fun onAnimationEnd(animation: Animation?) {
                    isInAnimation = false
                }

                override fun onAnimationRepeat(animation: Animation?) {
                }
            })
        }
    }
    // Brings the notice page in from one full width to the right, and its listener ends the
    // forward transition's lock.
    private val inAnimationFromRight by lazy {
        TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 1.0f,
            Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 0.0f
        ).apply {
            interpolator = animationInterpolator
            duration = animationDuration
            // Unlocks the switcher once the animation has finished
            setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {
                }

                override fun onAnimationEnd(animation: Animation?) {
                    isInAnimation = false
                }

                override fun onAnimationRepeat(animation: Animation?) {
                }
            })
        }
    }
    // All deltas are 0, so the prompt page stays still while the notice page slides over it. It
    // carries no listener and relies on inAnimationFromRight to clear isInAnimation.
    private val outAnimationToLeft by lazy {
        TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.ABSOLUTE, 0.0f,
            Animation.ABSOLUTE, 0.0f
        ).apply {
            interpolator = animationInterpolator
            duration = animationDuration
        }
    }
    // Set before each showNext or showPrevious and checked first by both click handlers, so taps
    // during the 300 ms transition are dropped instead of starting a second switch.
    internal var isInAnimation = false

    // Falls back to a default AuthViewConfig when the SDK config has no UI config or no auth view
    // config, so the styling code below never sees null.
    internal val authViewConfig by lazy {
        appContext.finAppConfig.uiConfig?.authViewConfig ?: FinAppConfig.UIConfig.AuthViewConfig()
    }

    // Built from the configured class name and may be null. When present, its invokers are wired
    // to this dialog's allow and deny, so a handler that hides the buttons can still complete the
    // request.
    private val scopeDialogCustomHandler: ScopeDialogCustomHandler? by lazy {
        ScopeDialogCustomHandler.getInstance(appContext.finAppConfig.scopeDialogCustomHandlerClass)?.also {
            it.allowInvoker = {
                allow()
            }
            it.denyInvoker = {
                deny()
            }
        }
    }

    // The layout is inflated first, because every synthetic view reference below needs it.
    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.fin_applet_applet_scope_dialog)
        // Back presses and outside taps cannot close the dialog. It ends only through allow, deny
        // or the activity pausing.
        setCancelable(false)
        setCanceledOnTouchOutside(false)

        // The root layout reports orientation changes, and onOrientationChanged then resizes the
        // buttons and adjusts the window.
        root.setOnOrientationChangedListener(object : OrientationListenLayout.OrientationChangedListener {
            override fun onOrientationChanged(orientation: Int) {
                this@AppletScopeDialog.onOrientationChanged(orientation)
            }
        })
        finTvAllowUsing.text =
            context.getString(R.string.fin_applet_scope_location_allow_using_short).toDisplayText()
        finTvAllowBackground.text =
            context.getString(R.string.fin_applet_scope_location_allow_short).toDisplayText()
        // Each text group takes its size from the matching AuthViewConfig entry, and the colors
        // below switch between the dark and light variants of the same entries.
        finTvTitle.textSize = authViewConfig.appletNameTextSize
        finTvApply.textSize = authViewConfig.appletNameTextSize
        finTvDesc.textSize = authViewConfig.authorizeTitleTextSize
        finTvAllowUsing.textSize = authViewConfig.authorizeTitleTextSize
        finTvAllowBackground.textSize = authViewConfig.authorizeTitleTextSize
        finTvDetail.textSize = authViewConfig.authorizeDescriptionTextSize
        finTvAuthNoticeTitle.textSize = authViewConfig.agreementTitleTextSize
        finTvAuthNotice.textSize = authViewConfig.agreementDescriptionTextSize
        if (systemDarkMode) {
            finTvTitle.setTextColor(authViewConfig.appletNameDarkColor)
            finTvApply.setTextColor(authViewConfig.appletNameDarkColor)
            finTvDesc.setTextColor(authViewConfig.authorizeTitleDarkColor)
            finTvAllowUsing.setTextColor(authViewConfig.authorizeTitleDarkColor)
            finTvAllowBackground.setTextColor(authViewConfig.authorizeTitleDarkColor)
            finTvDetail.setTextColor(authViewConfig.authorizeDescriptionDarkColor)
            finTvAuthNoticeTitle.setTextColor(authViewConfig.agreementTitleDarkColor)
            finTvAuthNotice.setTextColor(authViewConfig.agreementDescriptionDarkColor)
            finIvAuthInfo.setImageResource(authViewConfig.agreementDarkImage)
            finIvAllowUsing.setImageResource(authViewConfig.authorizeSelectedDarkImage)
            finIvAllowBackground.setImageResource(authViewConfig.authorizeSelectedDarkImage)
            // The button text color and background are both built as pressed and normal state
            // lists from one button config.
            finBtnDeny.setTextColor(getButtonTextColor(authViewConfig.rejectButtonDarkConfig))
            finBtnDeny.background = getButtonBackground(authViewConfig.rejectButtonDarkConfig)
            finBtnAllow.setTextColor(getButtonTextColor(authViewConfig.allowButtonDarkConfig))
            finBtnAllow.background = getButtonBackground(authViewConfig.allowButtonDarkConfig)
        } else {
            finTvTitle.setTextColor(authViewConfig.appletNameLightColor)
            finTvApply.setTextColor(authViewConfig.appletNameLightColor)
            finTvDesc.setTextColor(authViewConfig.authorizeTitleLightColor)
            finTvAllowUsing.setTextColor(authViewConfig.authorizeTitleLightColor)
            finTvAllowBackground.setTextColor(authViewConfig.authorizeTitleLightColor)
            finTvDetail.setTextColor(authViewConfig.authorizeDescriptionLightColor)
            finTvAuthNoticeTitle.setTextColor(authViewConfig.agreementTitleLightColor)
            finTvAuthNotice.setTextColor(authViewConfig.agreementDescriptionLightColor)
            finIvAuthInfo.setImageResource(authViewConfig.agreementLightImage)
            finIvAllowUsing.setImageResource(authViewConfig.authorizeSelectedLightImage)
            finIvAllowBackground.setImageResource(authViewConfig.authorizeSelectedLightImage)
            finBtnDeny.setTextColor(getButtonTextColor(authViewConfig.rejectButtonLightConfig))
            finBtnDeny.background = getButtonBackground(authViewConfig.rejectButtonLightConfig)
            finBtnAllow.setTextColor(getButtonTextColor(authViewConfig.allowButtonLightConfig))
            finBtnAllow.background = getButtonBackground(authViewConfig.allowButtonLightConfig)
        }
        // An absent avatar URL is passed as an empty string.
        loadImage(context, finIvAvatar, appContext.finAppInfo.appAvatar ?: "")
        val appTitle = appContext.finAppInfo.appTitle.orEmptyString()
        // An empty app title is replaced by a fixed fallback label.
        if (appTitle.isEmpty()) {
            finTvTitle.text = "小程序".toDisplayText()
        } else {
            finTvTitle.text = appTitle
        }
        setAppType()
        setScopeInfo()
        setNotice()
        // Only background-location requests show the two-option row. It defaults to the background
        // option, and the two rows toggle mutually exclusive check icons that allow() later reads
        // to choose the status.
        if (scopeBean.isLocationBackgroundScope) {
            finLlLocationBackground.visibility = View.VISIBLE
            finIvAllowUsing.visibility = View.GONE
            finIvAllowBackground.visibility = View.VISIBLE
            finRlAllowUsing.setOnClickListener {
                finIvAllowUsing.visibility = View.VISIBLE
                finIvAllowBackground.visibility = View.GONE
            }
            finRlAllowBackground.setOnClickListener {
                finIvAllowUsing.visibility = View.GONE
                finIvAllowBackground.visibility = View.VISIBLE
            }
        }
        finBtnDeny.setOnClickListener {
            deny()
        }
        finBtnAllow.setOnClickListener {
            allow()
        }
        // The empty listener makes the notice row clickable, so taps on it are consumed instead of
        // reaching views behind it.
        finRlAuthNotice.setOnClickListener { }

        // Let the custom handler hide parts of the dialog
        val removeTitle = scopeDialogCustomHandler?.isHideTitleAndDescription(
            context,
            appContext.finAppInfo,
            scopeBean
        ) ?: false
        // Each hide query treats a missing handler as false, which keeps that section at its
        // default.
        val removeLocation = scopeDialogCustomHandler?.isHideLocationScopeOption(
            context,
            appContext.finAppInfo,
            scopeBean
        ) ?: false
        val removeButton = scopeDialogCustomHandler?.isHideButton(
            context,
            appContext.finAppInfo,
            scopeBean
        ) ?: false
        // This runs after setScopeInfo, so its visibility settings replace the ones setScopeInfo
        // chose for the detail view.
        if (removeTitle) {
            finTvDesc.visibility = View.GONE
            finTvDetail.visibility = View.GONE
        } else {
            finTvDesc.visibility = View.VISIBLE
            finTvDetail.visibility = View.VISIBLE
        }
        // This can only hide the location row; it never shows a row the scope type left hidden.
        if (removeLocation) {
            finLlLocationBackground.visibility = View.GONE
        }
        // When the buttons are hidden, the handler's allowInvoker and denyInvoker are the
        // remaining way to finish the request.
        if (removeButton) {
            finLlButton.visibility = View.GONE
        } else {
            finLlButton.visibility = View.VISIBLE
        }
        // Custom view supplied by the handler
        val customView =
            scopeDialogCustomHandler?.onCustomView(context, appContext.finAppInfo, scopeBean)
        // The handler's view is added to the custom container each time onCreate runs, and the
        // container is hidden when no view is supplied.
        if (customView != null) {
            finFlCustom.addView(customView)
            finFlCustom.visibility = View.VISIBLE
        } else {
            finFlCustom.visibility = View.GONE
        }
    }

    // An explicit status is saved as given. Without one, background-location scopes map the
    // visible check icon to ALLOW_WHEN_USING or ALLOW, and other scopes get ALLOW.
    private fun allow(status: AppletScopeBean.Status? = null) {
        if (status != null) {
            scopeBean.status = status
            appletScopeManager.updateAppletScope(scopeBean)
        } else {
            if (scopeBean.isLocationBackgroundScope) {
                // If neither icon reports visible, the status keeps its previous value but is
                // still saved.
                if (finIvAllowUsing.isVisible()) {
                    scopeBean.status = AppletScopeBean.Status.ALLOW_WHEN_USING
                } else if (finIvAllowBackground.isVisible()) {
                    scopeBean.status = AppletScopeBean.Status.ALLOW
                }
                appletScopeManager.updateAppletScope(scopeBean)
            } else {
                scopeBean.status = AppletScopeBean.Status.ALLOW
                appletScopeManager.updateAppletScope(scopeBean)
            }
        }
        // Every callback queued for this key receives the bean's isAllow result. The list is then
        // cleared so nobody is notified twice, and the entry itself is removed later in onStop.
        requestScopeMap[requestScopeKey]?.forEach {
            it?.allow(scopeBean.isAllow)
        }
        requestScopeMap[requestScopeKey]?.clear()
        dismiss()
    }

    // Always saves DISALLOW and answers each queued callback with false, then clears the list and
    // closes the dialog just as allow does.
    private fun deny() {
        scopeBean.status = AppletScopeBean.Status.DISALLOW
        appletScopeManager.updateAppletScope(scopeBean)
        requestScopeMap[requestScopeKey]?.forEach {
            it?.allow(false)
        }
        requestScopeMap[requestScopeKey]?.clear()
        dismiss()
    }

    // Pressed is listed first because a ColorStateList returns the first matching state set. The
    // negated attribute matches every unpressed state, so, for example, a released button gets
    // normalTextColor.
    private fun getButtonTextColor(config: FinAppConfig.UIConfig.AuthViewConfig.AuthButtonConfig): ColorStateList {
        return ColorStateList(
            arrayOf(
                intArrayOf(android.R.attr.state_pressed),
                intArrayOf(-android.R.attr.state_pressed)
            ),
            intArrayOf(config.pressedTextColor, config.normalTextColor)
        )
    }

    // The pressed and normal shapes share one stroke width and corner radius derived through dip.
    // StateListDrawable also picks the first matching entry, so the pressed state has to be added
    // before the unpressed one.
    private fun getButtonBackground(config: FinAppConfig.UIConfig.AuthViewConfig.AuthButtonConfig): Drawable {
        val background = StateListDrawable().apply {
            val strokeWidth = activity.dip(0.5f)
            val radius = activity.dip(config.cornerRadius).toFloat()
            val pressed = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(config.pressedBackgroundColor)
                setStroke(strokeWidth, config.pressedBorderColor)
                cornerRadius = radius
            }
            addState(intArrayOf(android.R.attr.state_pressed), pressed)
            val normal = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(config.normalBackgroundColor)
                setStroke(strokeWidth, config.normalBorderColor)
                cornerRadius = radius
            }
            addState(intArrayOf(-android.R.attr.state_pressed), normal)
        }
        return background
    }

    // In landscape, each button gets weight 0 and a fixed 200 dip width, so the buttons do not
    // stretch across a wide screen. In portrait, width 0 with weight 1 splits the row equally. The
    // casts require both buttons to sit in a LinearLayout.
    private fun onOrientationChanged(orientation: Int) {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape switches the window to full screen through system UI flags, and portrait
            // restores a transparent status bar.
            window?.fullScreenOnBySystemUiFlags(null, -1, false)
            (finBtnDeny.layoutParams as LinearLayout.LayoutParams).apply {
                weight = 0.0f
                width = context.dip(200)
            }
            // requestLayout is needed because changing layout params in place does not trigger a
            // new measure pass.
            finBtnDeny.requestLayout()
            (finBtnAllow.layoutParams as LinearLayout.LayoutParams).apply {
                weight = 0.0f
                width = context.dip(200)
            }
            finBtnAllow.requestLayout()
        } else {
            window?.setStatusBarTransparent(null, -1)
            (finBtnDeny.layoutParams as LinearLayout.LayoutParams).apply {
                weight = 1.0f
                width = 0
            }
            finBtnDeny.requestLayout()
            (finBtnAllow.layoutParams as LinearLayout.LayoutParams).apply {
                weight = 1.0f
                width = 0
            }
            finBtnAllow.requestLayout()
        }
    }

    // Release builds never show a type label. Other types show the text from getAppTypeText, and
    // the label is hidden when that text is null or blank.
    private fun setAppType() {
        if (appContext.finAppInfo.appType == "release") {
            finTvAppType.visibility = View.GONE
            finTvAppType.text = ""
        } else {
            val appType = appContext.finAppInfo.getAppTypeText(context)
            if (appType.isNullOrBlank()) {
                finTvAppType.visibility = View.GONE
                finTvAppType.text = ""
            } else {
                finTvAppType.visibility = View.VISIBLE
                finTvAppType.text = appType
            }
        }
    }

    // The description shows the scope's own text. The detail comes from the per-app privacy
    // setting store, keyed by the scope string. For example, "scope.userLocationBackground" uses
    // the same locationMes field as "scope.userLocation", while an unknown scope falls back to the
    // bean's customDetail.
    private fun setScopeInfo() {
        finTvDesc.text = scopeBean.getDesc(context)
        val application = context.applicationContext as Application
        val messageDialog = DomainCrtStoreManager.getInstance(application).privacySettingStore()
            .getPrivacySetting(appContext.appId.orEmptyString())
        val userMessageType = messageDialog?.userMessageType
        // 这里实现title、detail分离
        val descDetail = when (scopeBean.scope) {
            "scope.camera" -> userMessageType?.camera
            "scope.record" -> userMessageType?.microphone
            "scope.userLocation" -> userMessageType?.locationMes
            "scope.userLocationBackground" -> userMessageType?.locationMes
            "scope.userInfo" -> userMessageType?.userMes
            "scope.getPhoneNumber" -> userMessageType?.userMes
            "scope.addPhoneCalendar" -> userMessageType?.calendar
            "scope.bluetooth" -> userMessageType?.bluetooth
            "scope.addPhoneContact" -> userMessageType?.addressBook
            "scope.writePhotosAlbum" -> userMessageType?.photoAlbum
            else -> {
                scopeBean.customDetail
            }
        }
        finTvDetail.text = descDetail
        // A missing or empty detail hides the view, so no blank line is left under the title.
        if (descDetail.isNullOrEmpty()) {
            finTvDetail.visibility = View.GONE
        } else {
            finTvDetail.visibility = View.VISIBLE
        }
    }

    // Builds the notice text and its clickable spans. Supplying both a custom document name and a
    // URL wraps the name in 《》; otherwise the document name is a resource string formatted with
    // the app title.
    internal fun setAuthInfoWithDefault(customDocName: String?, customDocUrl: String?) {
        val appInfo = appContext.finAppInfo
        val isCustomAuthUrl =
            !customDocName.isNullOrEmpty() && !customDocUrl.isNullOrEmpty()
        val docName = if (isCustomAuthUrl) {
            "《${customDocName}》"
        } else {
            context.getString(
                R.string.fin_applet_privacy_protect_guide_title,
                appInfo.appTitle
            )
        }
        val complaintStr = context.getString(R.string.fin_applet_complaint)
        // Privacy setting type 2 uses the third-party notice, which embeds the document name, and
        // only this type gets a clickable document span. Every other type uses the default notice.
        val noticeStr = if (appContext.finAppInfo.privacySettingType == 2) {
            context.getString(
                R.string.fin_applet_third_userinfo_auth_notice,
                scopeBean.getDesc(activity),
                docName,
                complaintStr
            ).withDocName(docName)
        } else {
            context.getString(
                R.string.fin_applet_default_userinfo_auth_notice,
                scopeBean.getDesc(activity),
                complaintStr
            ).withDocName(docName)
        }
        val span = SpannableStringBuilder(noticeStr)
        if (appContext.finAppInfo.privacySettingType == 2) {
            // The span receives the dialog, the link choice and the app info, and it covers the
            // first occurrence of docName in the final text.
            val finOnClickableSpan =
                AppletScopeDialogPrivacySpan(this, isCustomAuthUrl, customDocUrl, docName, appInfo)
            span.setSpan(
                finOnClickableSpan,
                noticeStr.indexOf(docName),
                noticeStr.indexOf(docName) + docName.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        val uiConfig = activity.appContext.finAppConfig.uiConfig
        // The complaint link is added when there is no UI config or its
        // isHideFeedbackAndComplaints flag is not true. It opens the feedback page and takes the
        // dark or light link color.
        if (uiConfig == null || uiConfig.isHideFeedbackAndComplaints.isNotTrue()) {
            span.setSpan(
                object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        MoreMenuHelper.goToFeedbackPage(activity)
                    }

                    override fun updateDrawState(ds: TextPaint) {
                        ds.color = if (systemDarkMode) {
                            authViewConfig.linkDarkColor
                        } else {
                            authViewConfig.linkLightColor
                        }
                    }
                },
                noticeStr.indexOf(complaintStr),
                noticeStr.indexOf(complaintStr) + complaintStr.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        // Without LinkMovementMethod, the ClickableSpans would draw but never receive taps.
        finTvAuthNotice.movementMethod = LinkMovementMethod.getInstance()
        finTvAuthNotice.text = span
    }

    // The title is cleared and the notice content is delegated to the external handler. It gets a
    // callback that holds this dialog and the document name and URL, so it can later fill in the
    // text.
    private fun setAuthInfoWithCustom(
        authInfoHandler: IAuthInfoHandler,
        customDocName: String?,
        customDocUrl: String?
    ) {
        finTvAuthNoticeTitle.text = ""
        authInfoHandler.customizeAuthInfo(
            context,
            scopeBean.scope,
            appContext.finAppInfo,
            AppletScopeDialogAuthInfoCallback(this, customDocName, customDocUrl)
        )
    }

    // The notice icon is hidden when AppInfoTypeChecker reports auth info as unsupported or
    // disabled.
    private fun setNotice() {
        if (AppInfoTypeChecker.isAuthInfoUnsupported(appContext.finAppInfo)
            || AppInfoTypeChecker.isAuthInfoDisabled(appContext.finAppInfo)
        ) {
            finIvAuthInfo.visibility = View.GONE
        } else {
            finIvAuthInfo.visibility = View.VISIBLE
        }
        // Moves forward to the notice page with a slide in from the right. The text is built only
        // on the first open: once finTvAuthNotice has text, later opens just switch pages.
        finIvAuthInfo.setOnClickListener {
            if (isInAnimation) return@setOnClickListener
            finViewSwitcher.inAnimation = inAnimationFromRight
            finViewSwitcher.outAnimation = outAnimationToLeft
            isInAnimation = true
            finViewSwitcher.showNext()
            val noticeStr = finTvAuthNotice.text
            if (noticeStr.isNotEmpty()) return@setOnClickListener
            val application = context.applicationContext as Application
            // The privacy setting is read again from the store to get the custom document name and
            // URL for the notice link.
            val messageDialog = DomainCrtStoreManager.getInstance(application).privacySettingStore()
                .getPrivacySetting(appContext.appId.orEmptyString())
            val customDocName = messageDialog?.customDocName
            val customDocUrl = messageDialog?.customDocUrl
            val authInfoHandler =
                IAuthInfoHandler.getInstance(appContext.finAppConfig.authInfoHandlerClass)
            // A configured IAuthInfoHandler class takes over the notice content; when none is
            // available, the built-in text is used.
            if (authInfoHandler == null) {
                setAuthInfoWithDefault(customDocName, customDocUrl)
            } else {
                setAuthInfoWithCustom(authInfoHandler, customDocName, customDocUrl)
            }
        }
        // Returns to the prompt page. The lock is cleared when outAnimationToRight ends.
        finIvBack.setOnClickListener {
            if (isInAnimation) return@setOnClickListener
            finViewSwitcher.inAnimation = inAnimationFromLeft
            finViewSwitcher.outAnimation = outAnimationToRight
            isInAnimation = true
            finViewSwitcher.showPrevious()
        }
    }

    // The window is stretched to full width with content height and pinned to the bottom, so the
    // dialog appears as a bottom sheet.
    override fun onStart() {
        super.onStart()
        activity.lifecycleRegistry.addObserver(lifecycleObserver)
        window?.apply {
            setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            setGravity(Gravity.BOTTOM)
        }
    }

    // dismiss() leads here, so every close path detaches the observer and removes this request's
    // entry from the shared map.
    override fun onStop() {
        super.onStop()
        activity.lifecycleRegistry.removeObserver(lifecycleObserver)
        requestScopeMap.remove(requestScopeKey)
    }

    // Each time the dialog regains focus, the current configuration's orientation is reapplied, so
    // the button widths and window flags match the screen even without a change reported by the
    // layout.
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        if (hasFocus) {
            onOrientationChanged(context.resources.configuration.orientation)
        }
    }
}

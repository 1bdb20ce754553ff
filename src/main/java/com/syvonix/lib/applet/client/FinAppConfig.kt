/*
 * Gathers every setting the SDK reads. The Builder fixes the store identity, debug flags, UI
 * config and signing type as vals at build time; the many var fields are set on the built object
 * afterwards and start at the defaults shown. Property initializers run top to bottom, so
 * finStoreConfigs must stay below sdkKey, sdkSecret, apiUrl, apiPrefix, sdkFingerprint and
 * encryptionType, or it would read unset values. finStoreConfigs always holds exactly one store.
 * Most hooks are given as class names, and the @Transient fields hold objects that serialization
 * leaves out.
 */
package com.syvonix.lib.applet.client

import android.os.Build
import com.syvonix.lib.applet.sdk.api.IInitConfigVerifyHandler

/**
 * The SDK's settings, made with [Builder]: the store server and key, and the look of the applet
 * screens ([UIConfig]).
 */
class FinAppConfig private constructor(builder: Builder) {

    /**
     * Also returned by finkey and put first in the single FinStoreConfig; it is empty when the
     * Builder was never given one.
     */
    val sdkKey: String = builder.sdkKey
    /**
     * Passed unchanged to the store config; nothing here checks that it was set.
     */
    val sdkSecret: String = builder.sdkSecret
    /**
     * Fills both apiServer and apmServer of the store config, so that store's name is the MD5 of
     * this URL.
     */
    val apiUrl: String = builder.apiUrl
    /**
     * "/api/v1/mop/" unless the Builder changed it, which is the same default FinStoreConfig has.
     */
    val apiPrefix: String = builder.apiPrefix
    /**
     * Separate from appletDebugMode below, which governs the applets' own debug switch.
     */
    val isDebugMode: Boolean = builder.debugMode
    /** Whether applets may switch their own debugging (setEnableDebug), as the host decides. */
    val appletDebugMode: AppletDebugMode = builder.appletDebugMode
    /** The look of the applet screens; the defaults when the host sets none. */
    val uiConfig: UIConfig = builder.uiConfig ?: UIConfig()
    /**
     * Reaches FinStoreConfig as cryptType; it is "MD5" unless the Builder changed it.
     */
    val encryptionType: String = builder.encryptionType
    /**
     * The one identity value that can be set after build; it is not part of finStoreConfigs.
     */
    var userId: String? = null

    /** The fingerprint sent with store requests; the host sets none, so it is empty. */
    val sdkFingerprint: String = ""

    /** The SDK key as the key checks take it. */
    val finkey: String?
        get() = sdkKey

    /**
     * The store servers applets come from: the one that [apiUrl], [sdkKey] and [sdkSecret] name,
     * signed by [encryptionType].
     */
    val finStoreConfigs: List<FinStoreConfig> =
        listOf(FinStoreConfig(sdkKey, sdkSecret, apiUrl, apiUrl, apiPrefix, sdkFingerprint, encryptionType))

    /** The host's own word for "mini-app" in messages; null keeps the SDK's. */
    var appletText: String? = null

    /** The locale the SDK's texts (the pickers' units) show in; null: Chinese. */
    var locale: java.util.Locale? = null

    /**
     * The class (an ILocalInterfaceAppletHandler with a public no-argument constructor) that
     * supplies local-interface applets; empty: none, and such applets fail with 13021.
     */
    var localInterfaceAppletHandlerClass: String = ""

    /** At most this many used applets of a store are checked for updates in one periodic check. */
    var appletIntervalUpdateLimit: Int = 3

    /** Applets are refused on Android versions below this API level. */
    var minAndroidSdkVersion = Build.VERSION_CODES.LOLLIPOP

    /** Lets the host vouch for an offline SDK key; not sent to the applet process. */
    @Transient
    var initConfigVerifyHandler: IInitConfigVerifyHandler? = null

    /** True keeps applets on the system WebView even when the X5 (TBS) core is installed. */
    var isDisableTbs = false

    /** True installs the X5 core from [tbsCoreUrl] instead of Tencent's download. */
    var isUseLocalTbsCore = false

    /** Where a local X5 core is downloaded from: the file name for the device's ABI is appended. */
    var tbsCoreUrl: String = ""

    /** The cookies of these domains are removed from the web view when the X5 core is set up again. */
    var needToRemoveCookiesDomains: List<String>? = null

    /** The most pages an applet's page stack holds (its scripts get it); 0: the framework's own limit. */
    var pageCountLimit = 0

    /** Whether native views are drawn beneath a transparent web view (hole rendering). */
    var enableHoleRender = false

    /**
     * Returns enableHoleRender unchanged, as a plain method for callers that ask for it by this
     * name.
     */
    fun isEnableHoleRender() = enableHoleRender

    /** True when the applet screens show in a float window ([UIConfig.floatWindowConfig]). */
    val isFloatModel: Boolean
        get() = uiConfig.floatWindowConfig?.floatMode == true

    /**
     * True ties the applet process to the host's: an applet screen whose session the host no
     * longer knows is closed, with [killAppletProcessNotice] (null: the SDK's text) as its notice.
     */
    var isBindAppletWithMainProcess = false
    var killAppletProcessNotice: String? = null

    /** The IFinWatermarkFactory class (no-argument constructor) that makes applet watermarks; null: none. */
    var watermarkFactoryClass: String? = null

    /** The IAppJsonHandler class (no-argument constructor) told each applet's app.json; null: none. */
    var appJsonHandlerClass: String? = null

    /** True makes getSuperviseInfo fail as disabled instead of handing the applet the device's ids. */
    var isDisableGetSuperviseInfo = false

    /**
     * Whose say counts for screenshots: [FinAppConfigPriority.APPLET_FILE] lets the applet set its
     * capture effect whatever its app.json "enableScreenShot" says; [FinAppConfigPriority.GLOBAL]
     * lets it only when app.json allows screenshots.
     */
    var screenShotPriority = FinAppConfigPriority.GLOBAL

    /** The period of the applets' background fetch; 0 turns it off. */
    var backgroundFetchPeriod: Int = 0

    /** Headers added to every request, download and upload an applet makes (the call's own win). */
    var header: Map<String, String>? = null

    /**
     * The IAppletNetWorkRequestHandler class (no-argument constructor) that may take over the
     * applets' request, downloadFile and uploadFile; null: none.
     */
    var netWorkRequestHandlerClass: String? = null

    /** True: the applets' requests and sockets accept any server certificate chain. */
    var isIgnoreWebviewCertAuth = false
    /** The IAuthInfoHandler class (no-argument constructor) that writes the scope dialog's notice; null: the SDK's. */
    var authInfoHandlerClass: String? = null

    /** The ScopeDialogCustomHandler class (no-argument constructor) that adjusts the scope dialog; null: none. */
    var scopeDialogCustomHandlerClass: String? = null

    /** The IScopeSettingHandler class (no-argument constructor) that shows its own scope settings page; null: the SDK's. */
    var scopeSettingHandlerClass: String? = null

    /** The IUserProfileHandler class (no-argument constructor) that answers getUserProfile in the host; null: none. */
    var getUserProfileHandlerClass: String? = null

    /** The IScopeStatusChangeHandler class (no-argument constructor) told each scope change; null: none. */
    var scopeStatusChangeHandlerClass: String? = null

    /** The IAuthRequestHandler / IAuthResultHandler classes (no-argument constructors) asked before and told after a scope dialog; null: none. */
    var authRequestHandlerClass: String? = null
    var authResultHandlerClass: String? = null

    /** The same hooks as objects set in the applet process; not sent between processes. */
    @Transient
    var authRequestHandler: com.syvonix.lib.applet.sdk.api.IAuthRequestHandler? = null
    /**
     * Like authRequestHandler, marked transient so serialization leaves it out and it stays in the
     * process that set it.
     */
    @Transient
    var authResultHandler: com.syvonix.lib.applet.sdk.api.IAuthResultHandler? = null

    /**
     * The host's say over applets' own debugging: none (the applet decides), forced on, forced
     * off, or off for release builds.
     */
    enum class AppletDebugMode {
        /**
         * The Builder's default, so a config built without setAppletDebugMode lets each applet
         * decide.
         */
        appletDebugModeUndefined,
        appletDebugModeEnable,
        appletDebugModeForbidden,
        appletDebugModeForbiddenRelease
    }

    /**
     * Holds the values FinAppConfig copies into its vals. build can be called again and reads the
     * current values each time, but a UIConfig given here is shared by reference with every config
     * built from it.
     */
    class Builder {
        /**
         * The key, secret and URL start empty, and build does not reject them if they stay that
         * way.
         */
        internal var sdkKey = ""
        internal var sdkSecret = ""
        internal var apiUrl = ""
        /**
         * Matches FinStoreConfig's default prefix.
         */
        internal var apiPrefix = "/api/v1/mop/"
        internal var debugMode = false
        internal var appletDebugMode = AppletDebugMode.appletDebugModeUndefined
        /**
         * When this is null, build creates a fresh UIConfig with its defaults.
         */
        internal var uiConfig: UIConfig? = null
        internal var encryptionType = "MD5"

        /**
         * Each setter uses apply, so it returns this Builder and calls can chain up to build.
         */
        fun setSdkKey(sdkKey: String) = apply { this.sdkKey = sdkKey }
        fun setSdkSecret(sdkSecret: String) = apply { this.sdkSecret = sdkSecret }
        fun setApiUrl(apiUrl: String) = apply { this.apiUrl = apiUrl }
        fun setApiPrefix(apiPrefix: String) = apply { this.apiPrefix = apiPrefix }
        /**
         * Sets isDebugMode only; applet debugging goes through setAppletDebugMode.
         */
        fun setDebugMode(debugMode: Boolean) = apply { this.debugMode = debugMode }
        fun setAppletDebugMode(appletDebugMode: AppletDebugMode) = apply { this.appletDebugMode = appletDebugMode }
        /**
         * Null is accepted and becomes a default UIConfig at build time.
         */
        fun setUiConfig(uiConfig: UIConfig?) = apply { this.uiConfig = uiConfig }
        /**
         * Any string is taken as it is and becomes the store config's cryptType.
         */
        fun setEncryptionType(encryptionType: String) = apply { this.encryptionType = encryptionType }
        /**
         * Every call makes a new FinAppConfig whose var fields start at their defaults; only the
         * Builder's values carry over.
         */
        fun build() = FinAppConfig(this)
    }

    /**
     * What the applet screens show of the SDK's own controls.
     */
    class UIConfig {
        /** The navigation bar title's color on a dark bar (null: white) and on a light one (null: black). */
        var navigationBarTitleLightColor: Int? = null
        /**
         * Light and Dark in these names describe the colour, not the bar: the Light colour is the
         * one used on a dark bar.
         */
        var navigationBarTitleDarkColor: Int? = null

        /** The navigation bar back button's color on a dark bar (null: white) and on a light one (null: black). */
        var navigationBarBackBtnLightColor: Int? = null
        var navigationBarBackBtnDarkColor: Int? = null

        /** True leaves the back button of the default navigation bar as it is (not hidden on the first page). */
        var isAlwaysShowBackInDefaultNavigationBar = false

        /**
         * These hide flags all default to false, so a fresh UIConfig hides none of the SDK's
         * controls.
         */
        var isHideNavigationBarCloseButton = false
        var isHideBackHome = false
        var isHideForwardMenu = false
        var isHideFeedbackAndComplaints = false
        var isHideFavoriteMenu = false
        var moreMenuStyle = 0
        /** True when the SDK's screens follow the system's dark mode; false keeps them light. */
        var isAutoAdaptDarkMode = false
        /** True renders live-player/pusher components natively instead of in the web view. */
        var isUseNativeLiveComponent = false
        var capsuleConfig: CapsuleConfig? = null
        /** The IFinAppletLoadingPage class (public (Context) constructor) shown while loading; null: the SDK's. */
        var loadingLayoutCls: String? = null
        /** Set to show the applet screens in a float window instead of full screen. */
        var floatWindowConfig: FloatWindowConfig? = null
        /** The scope dialog's look; null: the defaults. */
        var authViewConfig: AuthViewConfig? = null

        /**
         * The scope dialog's text sizes (sp), colours and icons, for a light and a dark system theme.
         */
        class AuthViewConfig {
            /**
             * Each text has a size here and a light and a dark colour below.
             */
            var appletNameTextSize = 16f
            var authorizeTitleTextSize = 17f
            var authorizeDescriptionTextSize = 14f
            var agreementTitleTextSize = 16f
            var agreementDescriptionTextSize = 14f
            /**
             * Hex literals above 0x7fffffff are Long in Kotlin, so toInt() wraps them into the
             * signed Int that a colour is stored as.
             */
            var appletNameLightColor = 0xff222222.toInt()
            var appletNameDarkColor = 0xffd0d0d0.toInt()
            var authorizeTitleLightColor = 0xff222222.toInt()
            var authorizeTitleDarkColor = 0xffd0d0d0.toInt()
            var authorizeDescriptionLightColor = 0xff666666.toInt()
            var authorizeDescriptionDarkColor = 0xff8c8c8c.toInt()
            var agreementTitleLightColor = 0xff222222.toInt()
            var agreementTitleDarkColor = 0xffd0d0d0.toInt()
            var agreementDescriptionLightColor = 0xff222222.toInt()
            var agreementDescriptionDarkColor = 0xffd0d0d0.toInt()
            /**
             * Both themes share one link colour by default.
             */
            var linkLightColor = 0xff409eff.toInt()
            var linkDarkColor = 0xff409eff.toInt()
            /**
             * Drawable ids from this library's resources; each light and dark pair starts as the
             * same image.
             */
            var agreementLightImage = com.syvonix.lib.applet.R.drawable.fin_applet_scope_info
            var agreementDarkImage = com.syvonix.lib.applet.R.drawable.fin_applet_scope_info
            var authorizeSelectedLightImage = com.syvonix.lib.applet.R.drawable.fin_applet_scope_selected
            var authorizeSelectedDarkImage = com.syvonix.lib.applet.R.drawable.fin_applet_scope_selected
            /**
             * The arguments follow AuthButtonConfig's order: corner radius, normal and pressed
             * background, normal and pressed border, normal and pressed text.
             */
            var allowButtonLightConfig = AuthButtonConfig(4f, 0xff4285f4.toInt(), 0xff3b77db.toInt(), 0xff4285f4.toInt(), 0xff3b77db.toInt(), 0xffffffff.toInt(), 0xffffffff.toInt())
            /**
             * These are the same values as the light config, so the allow button looks the same in
             * both themes until one is changed.
             */
            var allowButtonDarkConfig = AuthButtonConfig(4f, 0xff4285f4.toInt(), 0xff3b77db.toInt(), 0xff4285f4.toInt(), 0xff3b77db.toInt(), 0xffffffff.toInt(), 0xffffffff.toInt())
            /**
             * Unlike the allow button's, the reject button's light and dark configs differ.
             */
            var rejectButtonLightConfig = AuthButtonConfig(4f, 0xffffffff.toInt(), 0xffd8d8d8.toInt(), 0xffe2e2e2.toInt(), 0xffd8d8d8.toInt(), 0xff222222.toInt(), 0xff222222.toInt())
            var rejectButtonDarkConfig = AuthButtonConfig(4f, 0xff2c2c2c.toInt(), 0xff1f1f1f.toInt(), 0xff2c2c2c.toInt(), 0xff1f1f1f.toInt(), 0xffd0d0d0.toInt(), 0xffd0d0d0.toInt())

            /** A button's corner radius (dp) and its normal and pressed colours. */
            class AuthButtonConfig(
                var cornerRadius: Float,
                var normalBackgroundColor: Int,
                var pressedBackgroundColor: Int,
                var normalBorderColor: Int,
                var pressedBorderColor: Int,
                var normalTextColor: Int,
                var pressedTextColor: Int
            )
        }


        /** The float window: on when [floatMode], at [x], [y] with [width] x [height] pixels. */
        class FloatWindowConfig(var floatMode: Boolean, var x: Int, var y: Int, var width: Int, var height: Int)

        /**
         * Size, colours and icons of the capsule (the "more" and "close" buttons), sizes in dp.
         */
        class CapsuleConfig {
            @JvmField var capsuleWidth = 88f
            @JvmField var capsuleHeight = 32f
            @JvmField var capsuleRightMargin = 7f
            /**
             * Half the 32 dp height, so the corners round into full semicircular ends.
             */
            @JvmField var capsuleCornerRadius = 16f
            /**
             * A width in dp, which may be fractional.
             */
            @JvmField var capsuleBorderWidth = 0.5f
            /**
             * A literal that fits in an Int needs no toInt(); a colour with the top bit set is
             * written either with toInt() or as a negative Int.
             */
            @JvmField var capsuleBgLightColor = 0x33000000
            @JvmField var capsuleBgDarkColor = -0x7f000001
            @JvmField var capsuleBorderLightColor = 0x80ffffff.toInt()
            @JvmField var capsuleBorderDarkColor = 0xa5a9b4
            /**
             * Resource ids; 0 is never a valid Android resource id, so the defaults name no image.
             */
            @JvmField var moreLightImage = 0
            @JvmField var moreDarkImage = 0
            /**
             * Widths and margins are in dp; the two 32 dp buttons with their 6 dp left margins
             * take 76 of the capsule's 88 dp width.
             */
            @JvmField var moreBtnWidth = 32f
            @JvmField var moreBtnLeftMargin = 6f
            @JvmField var closeLightImage = 0
            @JvmField var closeDarkImage = 0
            @JvmField var closeBtnWidth = 32f
            @JvmField var closeBtnLeftMargin = 6f
            /**
             * The divider colours start equal to the border colours above.
             */
            @JvmField var capsuleDividerLightColor = 0x80ffffff.toInt()
            @JvmField var capsuleDividerDarkColor = 0xa5a9b4
        }
    }
}

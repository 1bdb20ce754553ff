/*
 * Extension helpers on Context convert dp to pixels, read display and system bar sizes from
 * framework resources, classify the device by its UI mode type, and wrap toasts, string lookup,
 * receiver registration and WebView creation. Most helpers read the Context's resources or a
 * system service on every call. The exception is getDeviceType: it stores the first UiModeManager
 * result in a file-level variable, so isPhone, isCar, isTelevision and isTablet all share that one
 * value. createWebViewCompat builds the WebView inside createWithConfigurationRestore, which
 * reapplies the configuration snapshot taken before construction.
 */
@file:JvmName("ContextKt")

package com.syvonix.lib.applet.modules.ext

import android.app.Activity
import android.app.UiModeManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.Handler
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import androidx.annotation.StringRes

import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.LocalContextUtil
import com.syvonix.lib.applet.utils.ThemeModeUtil

/**
 * @param dp 待转换的值
 *
 * @return dp对应的像素值,Int类型
 */
fun Context.dp2pixels(dp: Number): Int {
    // The Float result is truncated toward zero: 1.5dp at density 2.75 gives 4.125, which becomes
    // 4.
    return dp2pixelsF(dp).toInt()
}

/**
 * @param dp 待转换的值
 *
 * @return dp对应的像素值,Float类型
 */
fun Context.dp2pixelsF(dp: Number): Float {
    // Scales linearly by density, so 16dp at density 3.0 gives 48f.
    return dp.toFloat() * resources.displayMetrics.density
}

/**
 * 返回: 屏幕密度
 *
 */
@Suppress("unused")
val Context.density: Float
    get() {
        return resources.displayMetrics.density
    }

/**
 * 返回: 窗口宽度（px）
 *
 */
val Context.windowWidth: Int
    get() {

        val outMetrics = DisplayMetrics()

        val wm = this.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // getRealMetrics reports the full display, including system bar areas, so the width is not
        // reduced by decorations.
        wm.defaultDisplay.getRealMetrics(outMetrics)

        return outMetrics.widthPixels
    }


/**
 * 返回: 窗口高度（px）
 *
 */
val Context.windowHeight: Int
    get() {
        val outMetrics = DisplayMetrics()

        val wm = this.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // Like windowWidth, this reads the full real display height rather than the usable area.
        wm.defaultDisplay.getRealMetrics(outMetrics)

        return outMetrics.heightPixels
    }

/**
 * 1.这个方法不推荐使用，实测发现 MeiZu 机锁屏的时候 UI Mode 变成 夜间模式
 * 2.解锁后就是 day 了，如果 App 当时在前台且 module 设置成 follow 系统，
 * 3.WebView 的配色会在解锁后变为深色（explicit night mode = "no"） 的环境下不生效。
 * 4.建议通过 App 内实际改变配置 AppConfig.finAppNightMode 的方式判断
 * 5.同时用这种方式或 uiModeNightMode 区分深浅模式来求 侧导航颜色
 *
 * 返回: 是夜间模式
 * @return 夜间模式
 */
@Deprecated(message = "这个方法不推荐使用，实测发现 MeiZu 机锁屏的时候 UI Mode 变成夜间模式，解锁后就是day了，如果 App 当时在前台且 module 设置成 follow 系统，WebView 的配色会在解锁后变为深色（explicit night mode = \"no\"） 的环境下不生效")
fun Context.isNightMode(): Boolean {
    // Only the night bits of uiMode are compared, so both UI_MODE_NIGHT_NO and
    // UI_MODE_NIGHT_UNDEFINED yield false.
    return resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
}

/**
 * 1.这个方法不推荐使用，实测发现 MeiZu 机锁屏的时候 UI Mode 变成 夜间模式
 * 2.解锁后就是 day 了，如果 App 当时在前台且 module 设置成 follow 系统，
 * 3.WebView 的配色会在解锁后变为深色（explicit night mode = "no"） 的环境下不生效。
 * 4.建议通过 App 内实际改变配置 AppConfig.finAppNightMode 的方式判断
 * 5.同时用这种方式或 uiModeNightMode 区分深浅模式来求 侧导航颜色
 *
 * 返回: 是否日间模式
 * @return 日间模式
 */
@Deprecated(message = "这个方法不推荐使用，实测发现 MeiZu 机锁屏的时候 UI Mode 变成 夜间模式，解锁后就是day了，如果 App 当时在前台且 module 设置成 follow 系统. " +
    "WebView 的配色会在解锁后变为深色（explicit night mode = \"no\"）的环境下不生效。 " +
    "建议通过 App 内实际改变配置 AppConfig.finAppNightMode 的方式判断，同时用这种方式或 uiModeNightMode 区分深浅模式来求 侧导航颜色")
fun Context.isDayMode(): Boolean {
    // Because it negates isNightMode, an undefined night mode counts as day.
    return !this.isNightMode()
}

/**
 * 1.这个方法不推荐使用，实测发现 MeiZu 机锁屏的时候 UI Mode 变成 夜间模式
 * 2.解锁后就是 day 了，如果 App 当时在前台且 module 设置成 follow 系统，
 * 3.WebView 的配色会在解锁后变为深色（explicit night mode = "no"） 的环境下不生效。
 * 4.建议通过 App 内实际改变配置 AppConfig.finAppNightMode 的方式判断
 * 5.同时用这种方式或 uiModeNightMode 区分深浅模式来求 侧导航颜色
 *
 * 返回: 夜间模式属性值名
 * @return 属性值
 */
@Deprecated(message = "这个方法不推荐使用，实测发现 MeiZu 机锁屏的时候 UI Mode 变成 夜间模式，解锁后就是day了，如果 App 当时在前台且 module 设置成 follow 系统. " +
    "WebView 的配色会在解锁后变为深色（explicit night mode = \"no\"）的环境下不生效。 " +
    "建议通过 App 内实际改变配置 AppConfig.finAppNightMode 的方式判断，同时用这种方式或 uiModeNightMode 区分深浅模式来求 侧导航颜色")
/**
 * The hash code prefix tells apart names produced by different Context instances; the mode text
 * comes from the Configuration extension at the end of the file.
 */
val Context.configNightModeName: String
    get() = "ctx(${this.hashCode()})-${this.resources.configuration.configNightModeName}"

/**
 * 返回: 是否 RTL 模式
 */
val Context.isRtlMode: Boolean
    get() = resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL

/**
 * 获取状态栏高度(px)
 */
fun Context.getStatusBarHeightInPixel(): Int {
    var result = 0
    val rs = this.resources
    // getIdentifier returns 0 when the framework has no such dimen, and then the function returns
    // 0.
    val resourceId = rs.getIdentifier("status_bar_height", "dimen", "android")
    if (resourceId > 0) {
        // This value comes from the Context's resources, whose density may differ from the
        // system's.
        result = rs.getDimensionPixelSize(resourceId)

        val deviceSystemResources = Resources.getSystem()
        // The same dimen is read again from the system resources, at the device density.
        var deviceResult = deviceSystemResources.getDimensionPixelSize(resourceId)

        val contextDensity = this.resources.displayMetrics.density
        val deviceDensity = deviceSystemResources.displayMetrics.density
        // 按系统密度换算当前资源中的高度
        if (contextDensity != deviceDensity) {
            // Converts to device density. Example: a value of 50 at context density 2.0 with
            // device density 3.0 gives 75. The ±0.5 rounds half away from zero.
            val scaled = result * deviceDensity / contextDensity
            result = (if (scaled >= 0) scaled + 0.5F else scaled - 0.5F).toInt()
        }

        // The threshold is 20dp in device pixels, which is 60 at density 3.0.
        val defaultPixelInPhone: Float = 20F * deviceDensity
        if (result >= defaultPixelInPhone) {
            // If the rescaled context value reaches the threshold, it replaces the system value.
            deviceResult = result
        }
        // 两者都过小时使用默认高度
        result = if (deviceResult < defaultPixelInPhone) {
            (deviceDensity * 25F + 0.5F).toInt()
        } else {
            // When both values stay below the threshold, 25dp rounded is used instead, which is 75
            // at density 3.0.
            deviceResult
        }
    }
    return result
}

/**
 * Returns the framework navigation_bar_height dimen, or 0 if it is absent; whether a bar is
 * actually shown is not checked.
 */
fun Context.getNavigationBarHeightInPixel(): Int {
    var result = 0
    val rs: Resources = this.resources
    val resourceId: Int = rs.getIdentifier("navigation_bar_height", "dimen", "android")
    if (resourceId > 0) {
        result = rs.getDimensionPixelSize(resourceId)
    }
    return result
}

val Context.navBarInteractionMode: Int
    get() {
        var result = 0
        val rs: Resources = this.resources
        // Reads the framework integer config_navBarInteractionMode from this Context's resources
        // and falls back to 0 when the resource is missing.
        val resourceId: Int = rs.getIdentifier("config_navBarInteractionMode", "integer", "android")
        if (resourceId > 0) {
            result = rs.getInteger(resourceId)
        }
        return result
    }

/**
 * 返回: 当前 Activity 对应的 AppId
 */
val Context.currentAppId: String
    get() {
        val context = this
        // Any other Context throws IllegalArgumentException, and a null appId throws
        // NullPointerException through the !! operator.
        require(context is FinAppHomeActivity) { "" }
        return context.getAppContext().appId!!
    }

@Suppress("unused")
fun Context.longToastOnUiThread(message: CharSequence) {
    // The four toast helpers differ only in the duration and in which ToastHelper overload they
    // pass the message or resource id to.
    runOnUiThread {
        ToastHelper.showLongToast(this, message)
    }
}

@Suppress("unused")
fun Context.longToastOnUiThread(@StringRes resId: Int) {
    runOnUiThread {
        ToastHelper.showLongToast(this, resId)
    }
}

fun Context.toastOnUiThread(@StringRes resId: Int) {
    runOnUiThread {
        ToastHelper.showToast(this, resId)
    }
}

@Suppress("unused")
fun Context.toastOnUiThread(message: CharSequence) {
    runOnUiThread {
        ToastHelper.showToast(this, message)
    }
}

@Suppress("unused")
fun Context.getLocalResString(resId: Int): String {
    // An Activity resolves the string itself. Other Contexts use LocalContextUtil's context, or
    // this one if that is null. Any exception is logged and an empty string is returned.
    return try {
        (if (this is Activity) {
            this
        } else {
            LocalContextUtil.getLocalContext()
        } ?: this).getString(resId)
    } catch (e: Exception) {
        FLog.d("getLocalResString", "getLocalResString exception, " + e.message)
        ""
    }
}

fun Context.screenOrientation(): Int {
    return if (this is FinAppHomeActivity) {
        // FinAppHomeActivity defers to its container. Other Contexts use the configuration
        // orientation, and portrait when that cannot be read.
        finAppletContainer.getScreenOrientation()
    } else {
        resources?.configuration?.orientation ?: Configuration.ORIENTATION_PORTRAIT
    }
}

/**
 * Has no effect when the Context is not an Activity.
 */
fun Context.overridePendingTransition(
    enterAnim: Int,
    exitAnim: Int
) {
    (this as? Activity)?.overridePendingTransition(enterAnim, exitAnim)
}

fun <T> Context.createWithConfigurationRestore(creator: (Context) -> T): T {
    // Configuration(old) takes a copy, so changes made to the configuration while creator runs do
    // not alter the values restored afterward.
    val old = resources.configuration
    // 拷贝 creator 执行前的配置
    val backup = Configuration(old)
    val result: T = creator(this)
    // 按备份的配置再更新一次全局配置
    resources.updateConfiguration(backup, null)
    return result
}

// region 车机适配
@Suppress("unused")
val Context.isPhone: Boolean
    get() {
        // A phone is anything that is neither car, television nor tablet, so unrecognised mode
        // types also count as phones.
        val deviceType: Int = getDeviceType(this)
        return !isCar(deviceType) && !isTelevision(deviceType) && !isTablet(this, deviceType)
    }

val Context.isCar: Boolean
    get() {
        return isCar(getDeviceType(this))
    }

@Suppress("unused")
val Context.isTelevision: Boolean
    get() {
        return isTelevision(getDeviceType(this))
    }

@Suppress("unused")
val Context.isTablet: Boolean
    get() {
        return isTablet(this, getDeviceType(this))
    }

/**
 * Set on the first getDeviceType call and never cleared, so later calls return that value
 * regardless of which Context they pass.
 */
private var deviceTypeInternal: Int? = null
fun getDeviceType(context: Context): Int {
    return deviceTypeInternal ?: run {
        (context.getSystemService(Context.UI_MODE_SERVICE)
            as UiModeManager)
            .currentModeType.apply {
                deviceTypeInternal = this
            }
    }
}

private fun isCar(deviceType: Int): Boolean {
    return deviceType == Configuration.UI_MODE_TYPE_CAR
}

private fun isTelevision(deviceType: Int): Boolean {
    return deviceType == Configuration.UI_MODE_TYPE_TELEVISION
}

private fun isTablet(context: Context, deviceType: Int): Boolean {
    // A tablet needs the normal UI mode type and a screen size bucket of LARGE or XLARGE; the
    // masked size is compared because the infix and binds tighter than >=.
    return deviceType == Configuration.UI_MODE_TYPE_NORMAL &&
        context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK >= Configuration.SCREENLAYOUT_SIZE_LARGE
}

@Suppress("DEPRECATION")
fun Context.createWebViewCompat(): WebView = createWithConfigurationRestore {
    // Construction is routed through createWithConfigurationRestore so the resources configuration
    // is reapplied after the WebView is built.
    WebView(it)
}

// endregion
fun Context.registerReceiverCompat(
    receiver: BroadcastReceiver,
    filter: IntentFilter,
    broadcastPermission: String?,
    scheduler: Handler?
): Intent? {
    // On API 33 and above the receiver is registered with RECEIVER_EXPORTED; older versions use
    // the four-argument overload. Either way the sticky Intent, if any, is returned.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        return registerReceiver(receiver, filter, broadcastPermission, scheduler, Context.RECEIVER_EXPORTED)
    }

    @Suppress("deprecation")
    return registerReceiver(receiver, filter, broadcastPermission, scheduler)
}

fun Context.isPermissionDeclared(permission: String): Boolean {
    val permissions =
        packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
    return permissions?.contains(permission) ?: false
}

/**
 * 系统以暗黑模式方式返回的是字符串
 */
val Configuration.configNightModeName: String
    get() {
        // Converts uiMode to its string form through ThemeModeUtil.
        return ThemeModeUtil.getNightModeString(this.uiMode)
    }

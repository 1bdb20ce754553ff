/*
 * Builds the JSON payloads that answer an applet's system queries from its host activity: app base
 * info, device facts, system and window metrics, on/off switches and permission states. The
 * constructor caches values that stay fixed for the handler's life, such as density, status bar
 * height in dp, brand, model, OS and app version. Each public getter reads live state, such as the
 * current page, configuration and framework version, at call time. Pixel sizes are turned into dp
 * by dividing by the cached density and rounding up, and shared helpers feed the size fields of
 * several results. Several getters turn a failure into a null return, so callers must handle null.
 */
package com.syvonix.lib.applet.api.system;

import android.Manifest;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;

import androidx.core.app.NotificationManagerCompat;

import com.syvonix.lib.applet.core.debug.AppletDebugUtil;
import com.syvonix.lib.applet.main.FinAppContext;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.modules.common.CommonKt;
import com.syvonix.lib.applet.modules.ext.ActivityKt;
import com.syvonix.lib.applet.modules.ext.ContextKt;
import com.syvonix.lib.applet.modules.log.FLog;
import com.syvonix.lib.applet.page.PageView;
import com.syvonix.lib.applet.utils.DeviceUtil;
import com.syvonix.lib.applet.utils.SoLibraryNames;
import com.syvonix.lib.applet.utils.ThemeModeUtil;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemInfoHandler {

    private static final String TAG = "SystemInfoHandler";

    /**
     * Host activity; every lookup of the current page, container bars, package name and system
     * services goes through it.
     */
    private final FinAppHomeActivity activity;
    private final Resources resources;
    /**
     * Taken from the activity once; supplies the framework version, app id, configs and dark-mode
     * flag on each call.
     */
    private FinAppContext appContext;

    /**
     * Display density cached at construction; every px-to-dp conversion divides by it and rounds
     * up, e.g. 1080 px at 2.75 gives ceil(392.7) = 393 dp.
     */
    private final float density;
    /**
     * Status bar height in dp, rounded up: 66 px at density 2.75 gives 24. It is fixed for the
     * handler's life, so the landscape and navigation-style decisions are made where it is read.
     */
    private final int statusBarHeight;

    private final String brand;
    private final String model;
    private final String systemVersion;
    private final String platform;
    private final String appVersion;
    /**
     * Not final: refreshed from the app context at the start of getAppBaseInfo, getSystemInfo and
     * getSystemInfoSync, so each result carries the current value.
     */
    private String frameworkVersion;
    private final String runtimeSdkVersion;


    public SystemInfoHandler(FinAppHomeActivity activity) {
        this.activity = activity;
        appContext = activity.getAppContext();
        resources = activity.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        density = metrics.density;
        statusBarHeight = (int) Math.ceil(ContextKt.getStatusBarHeightInPixel(activity) / density);
        brand = android.os.Build.BRAND;

        model = android.os.Build.MODEL;
        systemVersion = CommonKt.getAndroidSystemVersion();
        platform = "android";

        appVersion = DeviceUtil.getAppVersion(activity);
        // Fixed value reported as runtimeSDKVersion by getSystemInfo and getSystemInfoSync.
        runtimeSdkVersion = "2.43.9";
        // Built per instance; its keys match the result keys that getPermissionStatus fills.
        permissionMap = new HashMap<>();
        putPermissionMappings(permissionMap);
    }

    /**
     * Pairs each permission result key with the manifest permission it reflects; the same four
     * pairs appear inline in getPermissionStatus.
     */
    private void putPermissionMappings(HashMap<String, String> map) {
        map.put("cameraAuthorized", Manifest.permission.CAMERA);
        map.put("locationAuthorized", Manifest.permission.ACCESS_FINE_LOCATION);
        map.put("microphoneAuthorized", Manifest.permission.RECORD_AUDIO);
        map.put("phoneCalendarAuthorized", Manifest.permission.READ_CALENDAR);
    }

    private HashMap<String, String> permissionMap;

    /**
     * Returns the measured height of the current page's core layout in dp, rounded up, or
     * defaultValue when there is no page or no core. A layout not yet measured reports 0 px, so
     * the result is then 0 rather than the default. Example: 2200 px at density 2.75 gives 800.
     */
    private int getWindowHeight(final int defaultValue) {
        int windowHeight = defaultValue;
        final PageView pageView = activity.getCurrentPage();
        if (pageView != null) {
            final FrameLayout pageCore = pageView.getPageCore();
            if (pageCore != null) {
                windowHeight = (int) Math.ceil(pageCore.getMeasuredHeight() / density);
            }
        }
        return windowHeight;
    }

    /**
     * Reports the container's navigation bar height when there is no current page or the page uses
     * the default navigation style; any other style yields 0.
     */
    private int getNavBarHeight() {
        PageView pageView = activity.getCurrentPage();
        if (pageView == null) {
            return activity.finAppletContainer.getNavigationBarHeight();
        }

        if (pageView.isDefaultNavigationStyle()) {
            return activity.finAppletContainer.getNavigationBarHeight();
        } else {
            return 0;
        }
    }

    /**
     * Converts the current page's tab bar height to dp, rounding up; 0 when no page is shown.
     */
    private int getTabBarHeightDp() {
        int tabHeightPx = getTabBarHeightPx();
        return (int) (Math.ceil(tabHeightPx / density));
    }

    private int getTabBarHeightPx() {
        PageView pageView = activity.getCurrentPage();
        if (pageView == null) {
            return 0;
        }

        return pageView.getTabBarHeight();
    }

    /**
     * Returns the container's tab bar description as JSON; the horizontal and vertical blocks
     * store this object under tabBarHeight, whereas getSystemInfo stores a dp number there.
     */
    private JSONObject getTabBarInfo() {
        return activity.finAppletContainer.getTabBarJson();
    }


    /**
     * 获取appBase需要的字段信息
     *
     * @return JSONObject appBase需要的字段信息
     */
    public JSONObject getAppBaseInfo() {
        // Any exception raised while reading the context or building the JSON is logged and turns
        // into a null result.
        try {
            frameworkVersion = appContext.getFrameworkVersion();
            String appId = appContext.getAppId();

            //判断是否开启调试模式
            boolean enableDebug = AppletDebugUtil.enableAppletDebug(activity, appContext.getFinAppConfig(), appContext.getFinAppInfo());

            Configuration cfg = resources.getConfiguration();
            Locale locale = getLocale(cfg);
            // Language goes through formatLocale, so Chinese locales become zh_CN, zh_TW or zh_HK
            // and others keep only their language code, e.g. en_US gives en.
            String language = formatLocale(locale);

            // The app id is nested in a host object rather than placed at the top level.
            JSONObject host = new JSONObject();
            host.put("appId", appId);

            JSONObject appBaseResult = new JSONObject();
            appBaseResult.put("SDKVersion", frameworkVersion);
            appBaseResult.put("enableDebug", enableDebug);
            appBaseResult.put("host", host);
            appBaseResult.put("language", language);
            appBaseResult.put("version", appVersion);

            // theme is the live theme mode only when the applet enables dark mode; otherwise the
            // literal string undefined is sent.
            if (appContext.getAppConfig().getDarkMode()) {
                String theme = ThemeModeUtil.getCurrentThemeMode(activity);
                appBaseResult.put("theme", theme);
            } else {
                appBaseResult.put("theme", "undefined");
            }

            return appBaseResult;
        } catch (Exception e) {
            FLog.e(TAG, "appBaseInfo assemble result exception!");
        }
        return null;
    }


    /**
     * Assembles static device facts; any exception yields null without logging.
     */
    public JSONObject getDeviceInfo() {
        try {
            JSONObject deviceInfo = new JSONObject();

            String soDeviceAbi = SoLibraryNames.getDeviceAbi();
            ActivityManager.MemoryInfo mi = DeviceUtil.getMemoryInfo(activity);
            // Total RAM in MiB, truncated by long division: 8589934592 bytes gives 8192.
            long totalMem = mi.totalMem / 1048576;
            String abi = DeviceUtil.getAbi();
            String cpuType = SoLibraryNames.getCpuType();
            // A CPU type that is null, empty or a single character is replaced by undefined.
            if (TextUtils.isEmpty(cpuType) || cpuType.length() < 2) {
                cpuType = "undefined";
            }

            // abi comes from DeviceUtil and deviceAbi from SoLibraryNames; both are reported side
            // by side.
            deviceInfo.put("abi", abi);
            deviceInfo.put("deviceAbi", soDeviceAbi);
            deviceInfo.put("brand", brand);
            deviceInfo.put("model", model);
            deviceInfo.put("system", systemVersion);
            deviceInfo.put("platform", platform);
            deviceInfo.put("memorySize", totalMem);
            deviceInfo.put("cpuType", cpuType);
            return deviceInfo;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Delegates to the activity, which supplies the JSON for the current web view.
     */
    public JSONObject getWebViewUserAgent() {
        return activity.getCurrentWebViewUserAgent();
    }

    /**
     * Collects the full system snapshot. Only JSONException is caught here; other runtime
     * exceptions reach the caller.
     */
    public JSONObject getSystemInfo() {
        try {
            frameworkVersion = this.appContext.getFrameworkVersion();
            Configuration cfg = resources.getConfiguration();

            Locale locale = getLocale(cfg);
            String language = formatLocale(locale);
            // Font scale times 16, rounded up: a scale of 1.15 gives ceil(18.4) = 19, and the
            // default scale 1.0 gives 16.
            int fontScaleSetting = (int) Math.ceil(cfg.fontScale * 16);

            // Orientation drives the status bar offset, the screen sizes and deviceOrientation, so
            // it is read once and passed on.
            int orientation = ContextKt.screenOrientation(activity);
            // The offset is 0 in landscape or under a custom navigation style; otherwise it is the
            // cached status bar height.
            int statusHeight = getStatusBarOffset(orientation);
            int tabBarHeight = getTabBarHeightDp();
            int navBarHeight = getNavBarHeight();

            // Screen and window sizes come back in dp; window width always equals screen width.
            JSONObject screenObj = getScreenInfo(orientation);
            int screenWidth = screenObj.optInt("screenWidth");
            int screenHeight = screenObj.optInt("screenHeight");
            int windowWidth = screenObj.optInt("windowWidth");
            int windowHeight = screenObj.optInt("windowHeight");

            // The safe area spans the full screen width and starts below the status bar offset:
            // with screenHeight 800 and top 24, height is 776.
            JSONObject safeArea = new JSONObject();
            safeArea.put("left", 0);
            safeArea.put("right", screenWidth);
            safeArea.put("top", statusHeight);
            safeArea.put("bottom", screenHeight);
            safeArea.put("width", screenWidth);
            safeArea.put("height", screenHeight - statusHeight);


            JSONObject result = new JSONObject();
            result.put("bundleId", activity.getPackageName());
            // A new DeviceIdProvider is built on every call to supply the device id.
            result.put("deviceId", new com.syvonix.lib.applet.modules.common.DeviceIdProvider(activity).getDeviceId());
            result.put("brand", brand);
            result.put("model", model);
            result.put("pixelRatio", density);
            result.put("language", language);
            result.put("version", appVersion);
            // appVersion is sent under both version and appVersion.
            result.put("appVersion", appVersion);
            result.put("system", systemVersion);
            result.put("platform", platform);
            result.put("fontSizeSetting", fontScaleSetting);
            result.put("SDKVersion", frameworkVersion);
            result.put("runtimeSDKVersion", runtimeSdkVersion);
            result.put("inFinChat", true);

            result.put("windowHeight", windowHeight);
            result.put("windowWidth", windowWidth);
            result.put("safeArea", safeArea);
            result.put("screenHeight", screenHeight);
            result.put("screenWidth", screenWidth);
            result.put("tabBarHeight", tabBarHeight);
            // This check reads the resources' configuration directly, while the safe area uses the
            // orientation from ContextKt; both zero the status bar height in landscape.
            if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                result.put("statusBarHeight", 0);
            } else {
                result.put("statusBarHeight", statusBarHeight);
            }
            result.put("navBarHeight", navBarHeight);

            // Same theme rule as getAppBaseInfo: the live mode is sent only when dark mode is
            // enabled.
            if (appContext.getAppConfig().getDarkMode()) {
                String theme = ThemeModeUtil.getCurrentThemeMode(activity);
                result.put("theme", theme);
            } else {
                result.put("theme", "undefined");
            }
            result.put("deviceOrientation", getDeviceOrientation(orientation));

            String appId = appContext.getAppId();
            //判断是否开启调试模式
            boolean enableDebug = AppletDebugUtil.enableAppletDebug(activity, appContext.getFinAppConfig(), appContext.getFinAppInfo());
            // The debug flag is derived from the activity plus the applet's config and info, the
            // same check getAppBaseInfo uses.
            result.put("enableDebug", enableDebug);

            // The whole result is written to the debug log before it is returned.
            FLog.d(TAG, "getSystemInfo:" + result);
            return result;
        } catch (JSONException e) {
            FLog.e(TAG, "systemInfo assemble result exception!");
        }
        return null;
    }

    /**
     * Returns only the size-related subset of getSystemInfo. The sizes are read before the try
     * block, so failures there are not caught here.
     */
    public JSONObject getWindowInfo() { //FIXME 可不可以与getSystemInfo()合二为一？
        int orientation = ContextKt.screenOrientation(activity);
        int statusHeight = getStatusBarOffset(orientation);
        int navBarHeight = getNavBarHeight();

        JSONObject screenObj = getScreenInfo(orientation);
        int screenWidth = screenObj.optInt("screenWidth");
        int screenHeight = screenObj.optInt("screenHeight");
        int windowWidth = screenObj.optInt("windowWidth");
        int windowHeight = screenObj.optInt("windowHeight");

        try {
            JSONObject safeArea = new JSONObject();
            safeArea.put("left", 0);
            safeArea.put("right", screenWidth);
            safeArea.put("top", statusHeight);
            safeArea.put("bottom", screenHeight);
            safeArea.put("width", screenWidth);
            safeArea.put("height", screenHeight - statusHeight);

            JSONObject result = new JSONObject();
            result.put("pixelRatio", density);
            result.put("screenWidth", screenWidth);
            result.put("screenHeight", screenHeight);
            result.put("windowWidth", windowWidth);
            result.put("windowHeight", windowHeight);
            // Unlike the safe area, statusBarHeight here is the cached field in every orientation.
            result.put("statusBarHeight", statusBarHeight);
            result.put("safeArea", safeArea);
            // screenTop adds the navigation bar height to the cached status bar height, e.g. 24
            // and 44 give 68.
            result.put("screenTop", statusBarHeight + navBarHeight);

            return result;
        } catch (Exception e) {
            FLog.e(TAG, "windowInfo assemble result exception!");
        }
        return null;
    }

    /**
     * Builds a synchronous snapshot that carries separate horizontal and vertical size blocks
     * instead of flat sizes.
     */
    public JSONObject getSystemInfoSync() {
        try {
            frameworkVersion = appContext.getFrameworkVersion();
            Configuration cfg = resources.getConfiguration();

            // Falls back to zh-CN only when no locale is found; otherwise only the bare language
            // code is sent, so a zh_TW locale reports zh. This differs from the formatLocale
            // output used by the other getters.
            String language = "zh-CN";
            Locale locale;
            // Before API 24 only the single deprecated locale exists. From 24 on, the first entry
            // of the locale list is preferred, with the single locale as the fallback when the
            // list is empty.
            if (Build.VERSION.SDK_INT < 24) {
                locale = cfg.locale;
            } else {
                if (cfg.getLocales().isEmpty()) {
                    locale = cfg.locale;
                } else {
                    locale = cfg.getLocales().get(0);
                }
            }
            if (locale != null) {
                language = locale.getLanguage();
            }
            int fontScaleSetting = (int) Math.ceil(cfg.fontScale * 16);
            int orientation = ContextKt.screenOrientation(activity);

            JSONObject result = new JSONObject();
            result.put("bundleId", activity.getPackageName());
            result.put("deviceId", new com.syvonix.lib.applet.modules.common.DeviceIdProvider(activity).getDeviceId());
            result.put("brand", brand);
            result.put("model", model);
            result.put("pixelRatio", density);
            result.put("language", language);
            result.put("version", appVersion);
            result.put("system", systemVersion);
            result.put("platform", platform);
            result.put("fontSizeSetting", fontScaleSetting);
            result.put("SDKVersion", frameworkVersion);
            result.put("runtimeSDKVersion", runtimeSdkVersion);
            result.put("inFinChat", true);

            // Both blocks are always built, whatever the current orientation.
            result.put("horizontal", getHorizontalSizeInfo(orientation));
            result.put("vertical", getVerticalSizeInfo(orientation));

            // Without dark mode the theme key is left out entirely, whereas getSystemInfo sends
            // undefined.
            if (appContext.getAppConfig().getDarkMode()) {
                String theme = ThemeModeUtil.getCurrentThemeMode(activity);
                result.put("theme", theme);
            }
            result.put("deviceOrientation", getDeviceOrientation(orientation));

            String appId = appContext.getAppId();
            //判断是否开启调试模式
            boolean enableDebug = AppletDebugUtil.enableAppletDebug(activity, appContext.getFinAppConfig(), appContext.getFinAppInfo());
            result.put("enableDebug", enableDebug);

            FLog.d(TAG, "getSystemInfoSync:" + result);
            return result;
        } catch (JSONException e) {
            FLog.e(TAG, "systemInfo assemble result exception!");
        }
        return null;
    }

    /**
     * Describes the screen as seen in landscape. In landscape the current height and width are
     * used; in portrait the axes are swapped so height comes from the width. Example: a 1080x2400
     * px portrait screen at density 2.75 gives screenWidth ceil(872.7) = 873 and screenHeight
     * ceil(392.7) = 393.
     */
    private JSONObject getHorizontalSizeInfo(int orientation) {
        int screenHeight = 0;
        int screenWidth = 0;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            screenHeight = ActivityKt.floatAppScreenHeight(activity);
            screenWidth = (int) Math.ceil(ActivityKt.floatAppScreenWidth(activity) / density);
        } else {
            screenHeight = ActivityKt.floatAppScreenWidth(activity);
            screenWidth = (int) Math.ceil(ActivityKt.floatAppScreenHeight(activity) / density);
        }
        // Height is converted to dp only here, after the branch, while width was already converted
        // inside it.
        screenHeight = (int) Math.ceil(screenHeight / density);
        // Whenever a page core exists, window height comes from the measured page rather than from
        // the swapped axes.
        int windowHeight = getWindowHeight(screenHeight);
        JSONObject orientationInfo = new JSONObject();
        JSONObject safeArea = new JSONObject();

        // JSON errors are printed, and the partly filled object is still returned.
        try {
            safeArea.put("left", 0);
            safeArea.put("right", screenWidth);
            // In both blocks the safe area top uses the cached status bar height, without the
            // landscape or navigation-style offset.
            safeArea.put("top", statusBarHeight);
            safeArea.put("bottom", screenHeight);
            safeArea.put("width", screenWidth);
            safeArea.put("height", screenHeight - statusBarHeight);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        int navBarHeight = getNavBarHeight();

        try {
            orientationInfo.put("windowHeight", windowHeight);
            orientationInfo.put("windowWidth", screenWidth);
            orientationInfo.put("safeArea", safeArea);
            orientationInfo.put("screenHeight", screenHeight);
            orientationInfo.put("screenWidth", screenWidth);
            orientationInfo.put("tabBarHeight", getTabBarInfo());
            orientationInfo.put("statusBarHeight", statusBarHeight);
            orientationInfo.put("navBarHeight", navBarHeight);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return orientationInfo;
    }

    /**
     * A null configuration yields null, which formatLocale turns into zh_CN. Uses the same API 24
     * split as getSystemInfoSync.
     */
    private Locale getLocale(Configuration config) {
        if (config == null) {
            return null;
        }

        Locale locale = null;
        if (Build.VERSION.SDK_INT < 24) {
            locale = config.locale;
        } else {
            if (config.getLocales().isEmpty()) {
                locale = config.locale;
            } else {
                locale = config.getLocales().get(0);
            }
        }
        return locale;
    }


    /**
     * Reports the on/off state of Bluetooth, location and Wi-Fi, plus orientation; any Throwable
     * is logged and yields null.
     */
    public JSONObject getSystemSetting() {
        JSONObject systemSetting = new JSONObject();
        try {
            //蓝牙开关
            int hasBluetoothPermission = activity.getPackageManager().checkPermission("android.permission.BLUETOOTH", activity.getPackageName());
            // Bluetooth counts as enabled only when an adapter exists and the package holds the
            // BLUETOOTH permission; if either is missing, it stays false.
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            boolean bluetoothOpen = false;
            if (bluetoothAdapter != null && hasBluetoothPermission == PackageManager.PERMISSION_GRANTED) {
                bluetoothOpen = bluetoothAdapter.isEnabled();
            }

            int orientation = ContextKt.screenOrientation(activity);

            //WiFi开关
            WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // The Wi-Fi state is read from the application context's WifiManager.
            boolean wifiOpen = wifiManager.isWifiEnabled();

            //位置信息开关
            boolean locationOpen = isLocationEnabled(activity.getApplicationContext());

            systemSetting.put("bluetoothEnabled", bluetoothOpen);
            systemSetting.put("locationEnabled", locationOpen);
            systemSetting.put("wifiEnabled", wifiOpen);
            systemSetting.put("deviceOrientation", getDeviceOrientation(orientation));

            return systemSetting;
        } catch (Throwable e) {
            FLog.e(TAG, "assemble system setting info failed.");
            return null;
        }
    }

    /**
     * Maps a locale to the language tag sent to applets. Chinese splits by country: CN gives
     * zh_CN, TW gives zh_TW, and any other country, including none, gives zh_HK. Other languages
     * keep just the language code, and a null locale gives zh_CN.
     */
    private String formatLocale(Locale locale) {
        if (locale != null) {
            String localeLan = locale.getLanguage();
            if (localeLan.equals("zh")) {
                String country = locale.getCountry();
                if (country.equalsIgnoreCase("CN")) {
                    return "zh_CN";
                } else if (country.equalsIgnoreCase("TW")) {
                    return "zh_TW";
                } else {
                    return "zh_HK";
                }
            } else {
                return locale.getLanguage();
            }

        }
        return "zh_CN";
    }

    /**
     * Builds the permission map from the grant states of the host package; nothing is requested
     * from the user. Any Throwable is printed and yields null.
     */
    public JSONObject getPermissionStatus() {
        try {
            JSONObject permission = new JSONObject();
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(activity);
            boolean pushOpen = notificationManagerCompat.areNotificationsEnabled();
            // The notification state comes from the app-wide notification switch reported by
            // NotificationManagerCompat.
            if (pushOpen) {
                permission.put("notificationAuthorized", "authorized");
            } else {
                permission.put("notificationAuthorized", "denied");
            }

            // These six keys are not checked against Android and are always sent as undefined.
            permission.put("albumAuthorized", "undefined");
            permission.put("bluetoothAuthorized", "undefined");
            permission.put("locationReducedAccuracy", "undefined");
            permission.put("notificationAlertAuthorized", "undefined");
            permission.put("notificationBadgeAuthorized", "undefined");
            permission.put("notificationSoundAuthorized", "undefined");

            //摄像头
            putPermissionStatus("cameraAuthorized", Manifest.permission.CAMERA, permission);

            //位置信息
            putPermissionStatus("locationAuthorized", Manifest.permission.ACCESS_FINE_LOCATION, permission);

            //麦克风
            putPermissionStatus("microphoneAuthorized", Manifest.permission.RECORD_AUDIO, permission);

            //日历
            putPermissionStatus("phoneCalendarAuthorized", Manifest.permission.READ_CALENDAR, permission);

            return permission;
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns 0 in landscape. In portrait it returns the cached status bar height unless the
     * current page uses a custom navigation style, which gives 0; with no page, the cached height
     * applies.
     */
    private int getStatusBarOffset(int orientation) {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return 0;
        }

        final PageView pageView = activity.getCurrentPage();
        if (pageView == null) {
            return statusBarHeight;
        }

        if (pageView.isDefaultNavigationStyle()) {
            return statusBarHeight;
        } else {
            return 0;
        }

    }

    /**
     * checkPermission returns granted or denied, each mapped to its string; any other value falls
     * to the third string as written.
     */
    private void putPermissionStatus(String key, String permissionKey, JSONObject permission) {
        int check = activity.getPackageManager().checkPermission(permissionKey, activity.getPackageName());
        try {
            if (check == PackageManager.PERMISSION_GRANTED) {
                permission.put(key, "authorized");
            } else if (check == PackageManager.PERMISSION_DENIED) {
                permission.put(key, "denied");
            } else {
                permission.put(key, "not_determinded");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 屏幕大小信息
     */
    public JSONObject getScreenInfo(int orientation) {
        // Uses the activity's current width and height in their present orientation, so in
        // landscape screenWidth is the longer side. Window width is taken as equal to screen
        // width.
        int screenHeightPx = ActivityKt.floatAppScreenHeight(activity);
        int screenWidth = (int) Math.ceil(ActivityKt.floatAppScreenWidth(activity) / density);
        int screenHeight = (int) Math.ceil(screenHeightPx / density);
        int windowHeight = getWindowHeight(screenHeight);
        // Stays null only if building the JSON fails.
        JSONObject screenInfo = null;
        try {
            screenInfo = new JSONObject().put("screenWidth", screenWidth).put("screenHeight", screenHeight)
                    .put("windowWidth", screenWidth).put("windowHeight", windowHeight);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return screenInfo;
    }

    /**
     * 判断定位服务（GPS或网络定位）是否开启
     */
    public static boolean isLocationEnabled(Context context) {
        // Location counts as enabled when either the GPS or the network provider is on.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return gps || network;
    }

    /**
     * 纵向模式
     */
    private JSONObject getVerticalSizeInfo(int orientation) {
        // Mirror of getHorizontalSizeInfo for portrait: portrait keeps the current axes, while
        // landscape swaps them so height comes from the width. Example: a 2400x1080 px landscape
        // screen at density 2.75 gives screenHeight 873 and screenWidth 393.
        int windownWidth = 0;
        int screenHeight = 0;
        int screenWidth = 0;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            screenHeight = ActivityKt.floatAppScreenWidth(activity);
            screenWidth = (int) Math.ceil(ActivityKt.floatAppScreenHeight(activity) / density);
        } else {
            screenHeight = ActivityKt.floatAppScreenHeight(activity);
            screenWidth = (int) Math.ceil(ActivityKt.floatAppScreenWidth(activity) / density);
        }
        screenHeight = (int) Math.ceil(screenHeight / density);
        // Window width equals screen width, as in the other size blocks.
        windownWidth = screenWidth;
        int windowHeight = getWindowHeight(screenHeight);
        JSONObject orientationInfo = new JSONObject();
        JSONObject safeArea = new JSONObject();

        try {
            safeArea.put("left", 0);
            safeArea.put("right", screenWidth);
            safeArea.put("top", statusBarHeight);
            safeArea.put("bottom", screenHeight);
            safeArea.put("width", screenWidth);
            safeArea.put("height", screenHeight - statusBarHeight);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        int navBarHeight = getNavBarHeight();
        try {
            orientationInfo.put("windowHeight", windowHeight);
            orientationInfo.put("windowWidth", windownWidth);
            orientationInfo.put("safeArea", safeArea);
            orientationInfo.put("screenHeight", screenHeight);
            orientationInfo.put("screenWidth", screenWidth);
            orientationInfo.put("tabBarHeight", getTabBarInfo());
            orientationInfo.put("statusBarHeight", statusBarHeight);
            orientationInfo.put("navBarHeight", navBarHeight);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return orientationInfo;
    }

    /**
     * Every value other than landscape, including undefined, reports portrait.
     */
    private String getDeviceOrientation(int orientation) {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return "landscape";
        } else {
            return "portrait";
        }
    }

}

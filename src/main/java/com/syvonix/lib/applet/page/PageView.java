/*
 * Hosts one applet page: a swipe-back layout that wraps a PageView2 core (the page web view and
 * pull-down refresh) and drives the navigation bar, capsule buttons, tab bar, status bar,
 * orientation, more-menu and debug console around it. Styles are read from AppConfig for the
 * current page path. Runtime calls such as animateNavigationBarColor can override them, and once
 * cached, those colors win over the config. PageView2 reports DOM and page events back through
 * PageEventCallback, and subscribe events from the container are forwarded only when this page's
 * web view id is among the targets. The constructor must set every field and pagePath before
 * initView builds the views; launchPage or loadUrl2 then applies the page's configuration and
 * loads it.
 */
package com.syvonix.lib.applet.page;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.api.ApiHandler;
import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.client.FinAppProcessClient;
import com.syvonix.lib.applet.config.AppConfig;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.interfaces.OnEventListener;
import com.syvonix.lib.applet.main.AppletEventDispatcher;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.main.FinAppletContainer;
import com.syvonix.lib.applet.main.LaunchEvents.ApiEvent;
import com.syvonix.lib.applet.main.LaunchEvents.EventHandler;
import com.syvonix.lib.applet.model.TabItemInfo;
import com.syvonix.lib.applet.modules.ext.ActivityKt;
import com.syvonix.lib.applet.modules.ext.BitmapKt;
import com.syvonix.lib.applet.modules.ext.ContextKt;
import com.syvonix.lib.applet.modules.log.FLog;
import com.syvonix.lib.applet.page.view.CapsuleView;
import com.syvonix.lib.applet.page.view.NavigationBar;
import com.syvonix.lib.applet.page.view.NavigationBarColors;
import com.syvonix.lib.applet.page.view.TabBar;
import com.syvonix.lib.applet.page.view.TabItemView;
import com.syvonix.lib.applet.page.view.moremenu.MoreMenu;
import com.syvonix.lib.applet.page.view.refreshlayout.ChrysanthemumView;
import com.syvonix.lib.applet.page.view.refreshlayout.DefaultHeader;
import com.syvonix.lib.applet.page.view.refreshlayout.RefreshHeader;
import com.syvonix.lib.applet.page.view.vconsole.VConsole;
import com.syvonix.lib.applet.page.view.webview.FinWebView;
import com.syvonix.lib.applet.page.view.webview.IWebView;
import com.syvonix.lib.applet.page.view.webview.WebViewBridge;
import com.syvonix.lib.applet.sdk.api.CapsuleHandler;
import com.syvonix.lib.applet.sdk.api.IAppletProcessHandler;
import com.syvonix.lib.applet.service.AppService;
import com.syvonix.lib.applet.ui.swipeback.SwipeBackHelper;
import com.syvonix.lib.applet.ui.swipeback.SwipeBackLayout;
import com.syvonix.lib.applet.utils.AnimationUtil;
import com.syvonix.lib.applet.utils.ColorUtil;
import com.syvonix.lib.applet.utils.KeyboardUtil;
import com.syvonix.lib.applet.widget.ConfirmDialog;

import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 小程序 Page View
 */
public class PageView extends SwipeBackLayout implements IWebView.Host, TabBar.TabBarListener, PageView2.PageEventCallback {

    private PageReferrer referrer;
    /**
     * Colors stored by animateNavigationBarColor. When non-null, they replace the configured text
     * and background colors in the two navigation bar color getters. This class never sets the
     * field back to null.
     */
    private NavigationBarColors cachedColors;
    /**
     * True from onPageHide until onPageResume. While it is set, the color-animation callbacks
     * leave the status bar and capsule style alone.
     */
    private boolean paused = false;
    /**
     * Immersive flags stored by setImmersive. fullScreen forces the full-screen branch in
     * applyStatusBarColor, and animated is passed on to that call.
     */
    private boolean fullScreen = false;
    private boolean animated = false;
    /**
     * Set on the first switchToTabPage call and never cleared here. Once it is set, tab clicks go
     * through a queued switchTab navigation instead of only moving the selection.
     */
    private boolean tabSwitchPending;
    /**
     * Text for the confirmation dialog. Null means no dialog is shown, and setDialogMessage keeps
     * it null on the first page.
     */
    private String dialogMessage = null;
    /**
     * The running color animation. It is cancelled before a new one starts, so two animators never
     * write to the navigation bar at the same time.
     */
    private ValueAnimator colorAnimator;
    private AppletEventDispatcher pageManager;
    private RelativeLayout pageLayout;
    private NavigationBar navigationBar;
    private PageView2 pageCore;
    private FrameLayout bottomLayout;
    private FrameLayout topLayout;
    private final MoreMenu moreMenu;
    private TabBar tabBar;
    /**
     * Title set at runtime or received from the web view. When it is null, the configured title
     * for the path is used.
     */
    private String navigationTitle;
    /**
     * Kept so that refreshNavigationBarStyle can restore the loading indicator after restyling the
     * bar.
     */
    private boolean navigationLoading;
    private final boolean isPhone;

    private final FinAppHomeActivity activity;
    private final ApiHandler apiHandler;
    private final AppService appService;
    /**
     * Guards addMoreMenu so the menu view is added to pageLayout at most once. Until then,
     * setMoreMenuOrientation does nothing.
     */
    private boolean moreMenuAttached;
    private final OnEventListener eventListener;
    private final FinAppConfig finAppConfig;
    private final AppConfig appConfig;
    private SwipeBackHelper swipeBackHelper;

    private final CapsuleView capsuleView;
    private FrameLayout coverLayout;
    private FrameLayout webLayout;
    private final boolean vConsoleEnabled;
    /**
     * A non-empty value replaces the configured page orientation in setRequestedOrientation.
     */
    public String orientationOverride;
    /**
     * A non-empty value alone decides capsule visibility in updateCapsuleVisibility: "hide" hides
     * the capsule and anything else shows it.
     */
    public String capsuleStyleOverride;

    /**
     * Current route of this page. loadUrl2 and launchPage change it, and most refresh methods read
     * it.
     */
    private String pagePath;
    private ConfirmDialog dialog = null;

    public PageView(FinAppHomeActivity activity,
                    String path,
                    FinAppConfig finAppConfig,
                    AppConfig appConfig,
                    AppletEventDispatcher pageManager,
                    ApiHandler apiHandler,
                    AppService appService,
                    OnEventListener eventListener,
                    String openType) {
        super(activity);
        this.activity = activity;
        this.isPhone = ContextKt.isPhone(activity);
        capsuleView = activity.finAppletContainer.getCapsuleView();
        this.finAppConfig = finAppConfig;
        this.appConfig = appConfig;
        this.pageManager = pageManager;
        this.apiHandler = apiHandler;
        this.appService = appService;
        this.eventListener = eventListener;
        moreMenu = MoreMenu.Companion.obtain(activity);
        vConsoleEnabled = VConsole.Companion.isEnabled(activity);
        // pagePath and the fields above must be set before initView runs. initView builds the page
        // core from pagePath, checks pagePath for a tab bar and styles the capsule view fetched
        // from the container.
        this.pagePath = path;
        initView(activity, path, openType);
    }

    private void unregisterListener() {
        pageManager.removeEventListener(eventListener);
    }

    /**
     * Needs a tab bar. The flag is set before every other check, so the body runs at most once: a
     * hidden page, a missing current tab or a matching path still uses up that single call.
     */
    private void switchToTabPage() {
        if (tabBar == null) {
            return;
        }
        if (tabSwitchPending) {
            return;
        }
        tabSwitchPending = true;

        if (getVisibility() != View.VISIBLE) {
            return;
        }
        TabItemView currentTabItemView = tabBar.getCurrentTabItemView();
        if (currentTabItemView == null) {
            return;
        }
        String path = currentTabItemView.getPagePath();
        // Both paths are normalized with getPath(..., true) before comparing. Equal paths mean
        // this page already shows the selected tab, so nothing is queued.
        if (appConfig.getPath(path, true).equals(appConfig.getPath(this.pagePath, true))) {
            return;
        }

        // If a page for the tab already exists, its stored path becomes the target, so the
        // navigation uses that page's route.
        PageView tabPageView = pageManager.findPage(path);
        if (tabPageView != null) {
            path = tabPageView.getPagePath();
        }
        FinAppletContainer container = activity.finAppletContainer;
        String targetPath = path;
        // The navigate call appears in both the handler and the completion callback. The handler
        // navigates when the event is processed; the callback navigates only when the container
        // reports failure.
        container.addApiEvent(new ApiEvent("switchTab", path, false, false, new EventHandler() {
            @Override
            public EventHandler.EventResult handle(ApiEvent event) {
                pageManager.navigate(targetPath, container.finAppletLoader, "switchTab");
                return EventHandler.EventResult.WAIT_FOR_SIGNAL;
            }
        }), new Function1<Boolean, Unit>() {
            @Override
            public Unit invoke(Boolean success) {
                if (!success) {
                    pageManager.navigate(targetPath, container.finAppletLoader, "switchTab");
                }
                return null;
            }
        });
    }

    public void startNavigationLoading() {
        navigationLoading = true;
        navigationBar.showLoading();
    }

    /**
     * Starts a refresh only when the core is enabled and not already refreshing. It reports true
     * in every case.
     */
    public boolean startPullDownRefresh() {
        if (pageCore.isEnabled()) {
            if (!pageCore.finRefreshLayout.isRefreshing()) {
                pageCore.finRefreshLayout.startRefresh(true);
            }
        }
        return true;
    }

    /**
     * Returns true even when no refresh was running.
     */
    public boolean stopPullDownRefresh() {
        if (pageCore.finRefreshLayout.isRefreshing()) {
            pageCore.finRefreshLayout.stopRefresh();
        }
        return true;
    }

    /**
     * Uses the text color resolved for the current path. onPageShowEvent calls this when a
     * page-show event arrives.
     */
    public void resetNavigationBarButtons() {
        navigationBar.setButtonsState(false, null, getNavigationBarTextColor(pagePath));
    }

    private void disablePullDownRefresh() {
        pageCore.disablePullDownRefresh();
    }

    private void enablePullDownRefresh() {
        pageCore.enablePullDownRefresh();
    }

    /**
     * Attaches the menu obtained in the constructor on first use. It then wires the menu's
     * listener to this page and syncs the menu to the current screen orientation.
     */
    private void addMoreMenu() {
        if (!moreMenuAttached) {
            moreMenuAttached = true;
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-1, -1);
            layoutParams.addRule(12, -1);
            pageLayout.addView(moreMenu, layoutParams);
            moreMenu.setMoreMenuListener(new MoreMenu.MoreMenuListener() {

                @Override
                public String getCurrentUrl() {
                    // The menu gets a URL only while the HTML web layout is visible; otherwise it
                    // gets null.
                    WebViewBridge webLayout = pageCore.getHtmlWebLayout();
                    return webLayout.getVisibility() != View.VISIBLE ? null : webLayout.getUrl();
                }

                @Override
                public int getWebViewId() {
                    return PageView.this.getWebViewId();
                }

                @Override
                public String getPagePath() {
                    return PageView.this.getPagePath();
                }

                @Override
                public void onVisibilityChanged(boolean menuVisible) {
                }
            });
            setMoreMenuOrientation(ContextKt.screenOrientation(getContext()));
        }
    }

    private void setupContentView() {
        setContentView(pageLayout);
        // The helper is kept in swipeBackHelper so onDetachedFromWindow can remove the same
        // instance.
        addSwipeHelper(swipeBackHelper = new SwipeBackHelper(this));
    }

    private boolean isCustomTabBar() {
        return appConfig.isCustomTabBar();
    }

    /**
     * Lets the tab bar react once the page DOM is ready. onPageEvent calls it after the tab
     * switch.
     */
    private void showTabBarIfReady() {
        if (!hasTabBar()) {
            return;
        }
        tabBar.onPageReady();
    }

    /**
     * Clears this page as the tab bar's listener and detaches the bar. The bar comes from the
     * container, so another page's launchPage can then add it to its own layout.
     */
    private void resetTabBarListener() {
        if (tabBar == null) {
            return;
        }
        tabBar.setTabBarListener(null);
        removeTabBarFromParent(tabBar);
    }

    /**
     * The core fills webLayout, and pagePath must already be set.
     */
    private void addPageCore(String openType) {
        pageCore = createPageCore(pagePath, openType);
        webLayout.addView(pageCore, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        ));
    }

    private PageView2 createPageCore(String path, String openType) {
        // Builds the core with this view as host and as event callback. The bridge callback
        // refreshes the back button on web navigation and takes web page titles unless the path's
        // title is fixed.
        return new PageView2(activity, appConfig, appService, apiHandler, this, path, openType, eventListener, this, new WebViewBridge.Callback() {
            @Override
            public void onNavigationChanged() {
                updateNavigationBarBack(null);
            }

            @Override
            public void onReceivedTitle(String title) {
                if (!appConfig.isNavigationBarTitleFixed(path)) {
                    navigationTitle = title;
                    // The title is shown only while the page web view's tag equals this path.
                    // navigationTitle is stored either way, so later restyles use it.
                    if (Objects.equals(pageCore.getPageWebView().getTag(), path)) {
                        navigationBar.setTitle(title);
                    }
                }
            }
        });
    }

    private void initView(final Context context, String path, String openType) {
        // Inflates the page layout into this view. It then wires navigation bar insets, the
        // capsule, the page core, the tab bar containers and swipe-back, in that order. The core
        // must exist before initTabBarLayouts, whose setTopLayout resolves the navigation style
        // through it.
        FrameLayout.inflate(context, R.layout.fin_applet_page, this);

        pageLayout = findViewById(R.id.page_layout);
        navigationBar = findViewById(R.id.navigation_bar);

        navigationBar.setAdaptToCapsule(true);
        ViewCompat.setOnApplyWindowInsetsListener(navigationBar, new androidx.core.view.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                // The top system inset becomes the bar's top padding, except that orientation
                // value 2 from the container sets it to zero. The same insets object is returned,
                // so the insets are not consumed.
                int systemWindowInsetTop = insets.getSystemWindowInsetTop();

                if (activity.finAppletContainer.getScreenOrientation() == 2) {
                    systemWindowInsetTop = 0;
                }

                v.setPadding(v.getPaddingLeft(), systemWindowInsetTop, v.getPaddingRight(), v.getPaddingBottom());
                return insets;
            }
        });
        webLayout = findViewById(R.id.web_layout);
        // Children of webLayout are allowed to draw outside its bounds and padding.
        webLayout.setClipChildren(false);
        webLayout.setClipToPadding(false);
        coverLayout = findViewById(R.id.fl_cover);
        // The capsule's more and close buttons follow the path's hide flags.
        capsuleView.setButtonsVisible(!appConfig.isHideNavigationBarMoreButton(path),
                !appConfig.isHideNavigationBarCloseButton(path));
        navigationBar.setCapsuleView(capsuleView, null);

        addPageCore(openType);

        initTabBarLayouts(path);

        setupContentView();

        // While a page container is shown, a swipe-back gesture dismisses that container instead
        // of leaving the page.
        setSwipeBackInterceptCallback(new SwipeBackLayout.SwipeBackInterceptCallback() {
            @Override
            public void onIntercept() {
                pageCore.dismissPageContainer();
            }

            @Override
            public boolean shouldIntercept() {
                return pageCore.isPageContainerShown();
            }
        });
    }

    private void initTabBarLayouts(String path) {
        // Both tab containers are looked up for every page. The tab bar is taken from the
        // container only for tab bar pages; on other pages tabBar stays null and every tab method
        // returns early.
        topLayout = findViewById(R.id.top_layout);
        bottomLayout = findViewById(R.id.bottom_layout);

        if (!appConfig.isTabBarPage(pagePath)) {
            return;
        }

        tabBar = activity.finAppletContainer.getTabBar();
        // Top tab bar: the page background turns white, the bottom container is hidden and the top
        // container is positioned by setTopLayout. Otherwise the top container is hidden and the
        // bottom one is shown.
        if (isTopTabBarVisible()) {
            pageLayout.setBackgroundColor(Color.WHITE);
            bottomLayout.setVisibility(View.GONE);
            setTopLayout(path);
        } else {
            topLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A light text color selects "light" capsule buttons and any other color selects "dark", so
     * the capsule matches the bar text.
     */
    private void setCapsuleViewButtonStyle(int color) {
        if (ColorUtil.isLightColor(color)) {
            capsuleView.setButtonStyle("light");
        } else {
            capsuleView.setButtonStyle("dark");
        }
    }

    /**
     * Re-applies capsule style, button visibility and capsule visibility for the path, then
     * re-attaches the capsule to the bar.
     */
    private void refreshNavigationBarState(String path) {
        setCapsuleViewButtonStyle(getNavigationBarTextColor(path));
        capsuleView.setButtonsVisible(!appConfig.isHideNavigationBarMoreButton(path),
                !appConfig.isHideNavigationBarCloseButton(path));
        updateCapsuleVisibility(getNavigationStyle(path));
        navigationBar.setCapsuleView(capsuleView, null);
    }

    /**
     * Example: with an empty override and style "hide", the capsule is hidden. With override
     * "show" and style "hide", it is shown.
     */
    public void updateCapsuleVisibility(String navigationStyle) {
        if (!TextUtils.isEmpty(capsuleStyleOverride)) {
            if ("hide".equals(capsuleStyleOverride)) {
                capsuleView.setVisibility(View.GONE);
            } else {
                capsuleView.setVisibility(View.VISIBLE);
            }
            return;
        }

        if ("hide".equals(navigationStyle)) {
            capsuleView.setVisibility(View.GONE);
        } else {
            capsuleView.setVisibility(View.VISIBLE);
        }
    }

    private void setNavigationBarBackgroundColor(String path) {
        int color = getNavigationBarBackgroundColor(path);
        navigationBar.setBackgroundColor(color);
    }

    private void setNavigationBarLayout(String path) {
        // Returns early when the bar already has this same non-empty style, so repeated refreshes
        // do not toggle visibility.
        String oldStyle = navigationBar.getNavigationStyle();
        String newStyle = getNavigationStyle(path);
        if (!TextUtils.isEmpty(oldStyle) && oldStyle.equals(newStyle)) {
            return;
        }
        if ("custom".equals(newStyle) || "customV2".equals(newStyle)) {
            navigationBar.setNavigationStyle(newStyle);
            // INVISIBLE keeps the bar's layout space, which setTopLayout places the top container
            // below. GONE releases that space.
            if (isTopTabBarVisible()) {
                navigationBar.setVisibility(View.INVISIBLE);
            } else {
                navigationBar.setVisibility(View.GONE);
            }
        } else if ("default".equals(newStyle)) {
            navigationBar.setNavigationStyle("default");
            navigationBar.setVisibility(View.VISIBLE);
        } else {
            navigationBar.setNavigationStyle("hide");
            navigationBar.setVisibility(View.GONE);
            capsuleView.setVisibility(View.GONE);
        }
        // Re-shows the top container when a top tab bar exists and the container is hidden.
        if (topLayout.getVisibility() != View.VISIBLE && isTopTabBarVisible()) {
            topLayout.setVisibility(View.VISIBLE);
        }

        // The debug console follows the style only while it is hosted in this page's layout.
        if (vConsoleEnabled) {
            VConsole vConsole = activity.finAppletContainer.getVConsole();
            if (vConsole.getView().getParent() == pageLayout) {
                vConsole.setNavigationStyle(Objects.requireNonNull(navigationBar.getNavigationStyle()));
            }
        }
    }

    /**
     * Picks title and back-button colors from the lightness of the text color. Example: white text
     * counts as light, so the configured light colors are used, or white when none are configured.
     */
    private void setNavigationBarTextStyle(int color) {
        if (ColorUtil.isLightColor(color)) {
            navigationBar.setTitleTextColor(getNavigationBarTitleColor(true));
            navigationBar.setLeftBtnColor(getNavigationBarBackColor(true));
        } else {
            navigationBar.setTitleTextColor(getNavigationBarTitleColor(false));
            navigationBar.setLeftBtnColor(getNavigationBarBackColor(false));
        }
    }

    /**
     * Configured UI colors win. Otherwise light text gets white and dark text gets black;
     * getNavigationBarBackColor follows the same rule.
     */
    private int getNavigationBarTitleColor(boolean isLight) {
        FinAppConfig.UIConfig uiConfig = finAppConfig.getUiConfig();
        if (isLight) {
            Integer color = uiConfig.getNavigationBarTitleLightColor();
            if (color != null) {
                return color;
            }
            return Color.WHITE;
        }
        Integer color = uiConfig.getNavigationBarTitleDarkColor();
        if (color != null) {
            return color;
        }
        return Color.BLACK;
    }

    private int getNavigationBarBackColor(boolean isLight) {
        FinAppConfig.UIConfig uiConfig = finAppConfig.getUiConfig();
        if (isLight) {
            Integer color = uiConfig.getNavigationBarBackBtnLightColor();
            if (color != null) {
                return color;
            }
            return Color.WHITE;
        }
        Integer color = uiConfig.getNavigationBarBackBtnDarkColor();
        if (color != null) {
            return color;
        }
        return Color.BLACK;
    }

    /**
     * Applies only on phones and only while this is the top page. The override, when set, wins
     * over the page config.
     */
    private void setRequestedOrientation(String path) {
        if (appConfig == null) {
            return;
        }
        if (!isPhone) {
            return;
        }
        if (!pageManager.isTopPage(this)) {
            FLog.d("Page", "setRequestedOrientation isTopPage false");
            return;
        }
        String screenOrientation;
        if (TextUtils.isEmpty(orientationOverride)) {
            screenOrientation = appConfig.getPageOrientation(path);
        } else {
            screenOrientation = orientationOverride;
        }
        // Float mode is checked after the value is resolved, so it overrides both sources with
        // full user rotation.
        if (finAppConfig.isFloatModel()) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
            return;
        }
        // "auto" maps to user rotation and "landscape" to user landscape. Every other value, such
        // as "portrait", gives portrait.
        switch (screenOrientation) {
            case "auto":
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                break;
            case "landscape":
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
                break;
            default:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
        }
    }

    /**
     * Applies only to a top tab bar. The top container goes below the navigation bar unless the
     * resolved style is "hide"; then the rule is removed and the container moves to the top of its
     * parent.
     */
    private void setTopLayout(String path) {
        if (!appConfig.isTopTabBar()) {
            return;
        }
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) topLayout
                .getLayoutParams();
        if (!"hide".equals(getNavigationStyle(path))) {
            layoutParams.addRule(RelativeLayout.BELOW, R.id.navigation_bar);
        } else {
            layoutParams.removeRule(RelativeLayout.BELOW);
        }
        topLayout.setLayoutParams(layoutParams);
    }

    public void setCoverVisibility(boolean visible) {
        if (coverLayout == null) {
            return;
        }
        if (visible) {
            coverLayout.setVisibility(View.VISIBLE);
        } else {
            coverLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        FLog.d("Page", String.format("view@%s onAttachedToWindow()", getWebViewId()));
        // The first page has nothing to go back to. Its back button is hidden, and
        // updateGestureState turns swipe-back off for it.
        if (pageManager.isFirstPage(this)) {
            navigationBar.hideBackButton();
        }
        updateGestureState();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        FLog.d("Page", String.format("view@%s onDetachedFromWindow()", getWebViewId()));
        // Hides the soft keyboard for this window, removes the swipe helper added in
        // setupContentView and releases the shared tab bar.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        removeSwipeHelper(swipeBackHelper);
        resetTabBarListener();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // When focus returns, only the container's current page refreshes the status bar.
        if (hasFocus && activity.finAppletContainer.getCurrentPage() == this) {
            refreshNavigationBar();
        }
    }

    public int getNavigationBarBackgroundColor(String path) {
        // -2147483647 marks a color that has not been cached
        int theColor = -2147483647;
        if (cachedColors != null) {
            theColor = cachedColors.getBackgroundColor();
        }
        // Example: with no cache and config "white", the string becomes "#ffffff", is parsed, and
        // is then passed to composeColor together with white. Any name that is not "black",
        // "white" or "#"-prefixed is also treated as "#ffffff".
        if (theColor == -2147483647) {
            String color = appConfig.getNavigationBarBackgroundColor(getContext(), path);
            if ("black".equals(color)) {
                color = "#000000";
            } else if ("white".equals(color)) {
                color = "#ffffff";
            } else if (color != null && !color.startsWith("#")) {
                color = "#ffffff";
            }
            theColor = ColorUtil.parseRGBA(color);
            theColor = ColorUtil.composeColor(theColor, Color.WHITE);
        }
        return theColor;
    }

    public int getNavigationBarTextColor(String path) {
        // -2147483647 marks a color that has not been cached
        int theColor = -2147483647;
        if (cachedColors != null) {
            theColor = cachedColors.getTextColor();
        }
        // Unlike the background getter, only "black" and "white" are mapped here. Every other
        // string goes to parseColor unchanged.
        if (theColor == -2147483647) {
            String color = appConfig.getNavigationBarTextStyle(getContext(), path);
            if ("black".equals(color)) {
                color = "#000000";
            } else if ("white".equals(color)) {
                color = "#ffffff";
            }
            theColor = ColorUtil.parseColor(color);
        }
        return theColor;
    }

    /**
     * Maps the timing names to standard interpolators. Unknown names and null give a linear
     * interpolator.
     */
    private TimeInterpolator createInterpolator(String timingFunction) {
        TimeInterpolator interpolator;
        if ("easeInOut".equals(timingFunction)) {
            interpolator = new AccelerateDecelerateInterpolator();
        } else if ("easeIn".equals(timingFunction)) {
            interpolator = new AccelerateInterpolator();
        } else if ("easeOut".equals(timingFunction)) {
            interpolator = new DecelerateInterpolator();
        } else {
            interpolator = new LinearInterpolator();
        }
        return interpolator;
    }

    /**
     * With an HTML web view present, "custom" resolves to "default". Embedded full-screen video
     * resolves to "hide" whatever the config says.
     */
    private String getNavigationStyle(String path) {
        String navigationStyle = appConfig.getNavigationStyle(path);
        if (pageCore.hasHtmlWebView() && "custom".equals(navigationStyle)) {
            return "default";
        }

        if (pageCore.isVideoEmbeddedFullScreen()) {
            return "hide";
        }

        return navigationStyle;
    }

    private Boolean isDefaultNavigation(String path) {
        return "default".equals(getNavigationStyle(path));
    }

    public String getPagePath() {
        return pagePath;
    }

    public String getPageViewUserAgent() {
        return pageCore.getCurrentPageUserAgent();
    }

    public String getHtmlWebViewUrl() {
        return pageCore.getHtmlWebViewUrl();
    }

    public String getHtmlWebViewUserAgent() {
        return pageCore.getHtmlWebViewUserAgent();
    }

    /**
     * Enables refresh only when the data targets this page's web view id, or targets no id at all.
     */
    private void enablePullDownRefreshFor(String data) {
        runIfWebViewIdMatches(data, new Function0<Void>() {
            @Override
            public Void invoke() {
                enablePullDownRefresh();
                return null;
            }
        });
    }

    private void disablePullDownRefreshFor(String data) {
        runIfWebViewIdMatches(data, new Function0<Void>() {
            @Override
            public Void invoke() {
                disablePullDownRefresh();
                return null;
            }
        });
    }

    /**
     * Runs block when data is empty or unparseable, lacks "webviewIds", or lists no ids. Otherwise
     * block runs once for each entry equal to this page's id; non-integer entries read as -1.
     * Example: [3,5] runs it once on page 5 and never on page 4, while [5,5] runs it twice on page
     * 5.
     */
    private void runIfWebViewIdMatches(String data, Function0<Void> block) {
        if (TextUtils.isEmpty(data)) {
            block.invoke();
            return;
        }
        try {
            JSONArray webViewIds = new JSONObject(data).optJSONArray("webviewIds");
            if (webViewIds == null) {
                block.invoke();
                return;
            }

            int length = webViewIds.length();
            if (length < 1) {
                block.invoke();
                return;
            }

            for (int i = 0; i < length; i++) {
                int viewId = webViewIds.optInt(i, -1);
                if (viewId == getWebViewId()) {
                    block.invoke();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            block.invoke();
        }
    }

    public int getWebViewId() {
        // Id of the page web view, or 0 when the core has no page web view.
        return getWebViewIdOf(pageCore.getPageWebView());
    }

    private int getWebViewIdOf(IWebView view) {
        return view != null ? view.getViewId() : 0;
    }

    public PageView2 getPageCore() {
        return pageCore;
    }

    public AppConfig getAppConfig() {
        return appConfig;
    }

    public AppService getAppService() {
        return appService;
    }

    public void clearDialogMessage() {
        dialogMessage = null;
    }

    public void loadUrl2(String path, String openType) {
        FLog.d("Page", String.format("loadUrl(%s, %s) view@%s", path, openType,
                getWebViewId()));
        // Empty paths are ignored. pagePath is updated before applyPageConfig, so every refresh
        // reads the new route.
        if (TextUtils.isEmpty(path)) {
            return;
        }

        pagePath = path;
        applyPageConfig(path, openType);
    }

    public boolean isTopTabBarVisible() {
        // Requires both the top-tab-bar config and a tab bar on this page.
        return appConfig.isTopTabBar() && hasTabBar();
    }

    private void refreshPageUi(String path) {
        refreshNavigationBarStyle(path, true);
    }

    @Override
    public void onPageEvent(PageView2 pageView, String event, String data, String viewIds) {
        pageView.getPageWebView();
        // For appLaunch, orientation is applied when the DOM content has loaded, because
        // applyPageConfig skips it for that open type. Page events go to the private onPageEvent,
        // which parses them.
        if ("custom_event_DOMContentLoaded".equals(event)) {
            if ("appLaunch".equals(pageView.getOpenType())) {
                setRequestedOrientation(pagePath);
            }
        } else if ("custom_event_PAGE_EVENT".equals(event)) {
            onPageEvent(data);
        }
    }

    @Override
    public void onPageEventHandled(PageView2 pageView, String event, String data, String viewIds) {
        // Inserting an HTML web view changes the style getNavigationStyle resolves, so the status
        // bar, bar style, capsule and top container are re-applied. Passing false leaves the home
        // button as it is.
        if ("insertHTMLWebView".equals(event)) {
            refreshNavigationBar();
            refreshNavigationBarStyle(pagePath, false);
            refreshNavigationBarState(pagePath);
            setTopLayout(pagePath);
            if (vConsoleEnabled) {
                VConsole vConsole = activity.finAppletContainer.getVConsole();
                if (vConsole.getView().getParent() == pageLayout) {
                    vConsole.onHtmlWebViewInserted();
                }
            }
        } else if ("removeHTMLWebView".equals(event)) {
            // Removing the HTML web view re-applies only the layout, capsule visibility and top
            // container; the console is notified only if it lives in this layout.
            setNavigationBarLayout(pagePath);
            updateCapsuleVisibility(getNavigationStyle(pagePath));
            setTopLayout(pagePath);
            if (vConsoleEnabled) {
                VConsole vConsole = activity.finAppletContainer.getVConsole();
                if (vConsole.getView().getParent() == pageLayout) {
                    vConsole.onHtmlWebViewRemoved();
                }
            }
        } else if ("enablePullDownRefresh".equals(event)) {
            enablePullDownRefreshFor(data);
        } else if ("disablePullDownRefresh".equals(event)) {
            disablePullDownRefreshFor(data);
        }
    }

    /**
     * If the core holds a route event, it is replayed with open type "navigateBack". The status
     * bar and orientation are then refreshed for the current path.
     */
    public void onNavigateBack() {
        FLog.d("Page", String.format("Page route onNavigateBack view@%s", getWebViewId()));
        if (pageCore.getOnAppRouteEvent() != null) {
            pageCore.setOpenType("navigateBack");
            pageCore.onDomContentLoaded();
        }
        refreshNavigationBar();
        setRequestedOrientation(pagePath);
    }

    /**
     * Marks the page paused before pausing the core, so color-animation callbacks stop touching
     * the status bar.
     */
    public void onPageHide() {
        paused = true;
        pageCore.onPagePause();
    }

    /**
     * Colors the core and the refresh header when the header is a View. A parse failure is logged
     * and nothing is recolored.
     */
    public void setBackgroundColor(String colorString) {
        try {
            int color = ColorUtil.parseRGB(colorString);
            pageCore.setBackgroundColor(color);
            RefreshHeader header = pageCore.finRefreshLayout.getHeader();
            if (header instanceof View) {
                ((View) header).setBackgroundColor(color);
            }
        } catch (Exception e) {
            FLog.e("Page", null, e);
        }
    }

    /**
     * Update background text style
     *
     * @param style text color of the refresh header
     */
    public void setBackgroundTextStyle(String style) {
        // Only a DefaultHeader is restyled; other header types are left as they are.
        RefreshHeader header = pageCore.finRefreshLayout.getHeader();
        if (header instanceof DefaultHeader) {
            DefaultHeader defaultHeader = (DefaultHeader) header;
            defaultHeader.getTextView().setTextColor(ColorUtil.parseColor(style));
            ChrysanthemumView chrysanthemumView = defaultHeader.getChrysanthemumView();
            // Only an exact string match selects the first spinner color pair. Any other style,
            // including the same color spelled differently, gets the second pair.
            if (TextUtils.equals(style, "#99ffffff")) {
                chrysanthemumView.setColors(Color.parseColor("#1affffff"), Color.parseColor("#99ffffff"));
            } else {
                chrysanthemumView.setColors(Color.parseColor("#1a888888"), Color.parseColor("#cc888888"));
            }
        }
    }

    public void setHomeButtonVisible(int textColor) {
        navigationBar.setButtonsState(null, true, textColor);
    }

    public void hideNavigationBarButtons() {
        navigationBar.setButtonsState(null, false, null);
    }

    /**
     * On the first page the message is always dropped, so showDialog shows nothing there.
     */
    public void setDialogMessage(String dialogMessage) {
        if (pageManager.isFirstPage(this)) {
            this.dialogMessage = null;
        } else {
            this.dialogMessage = dialogMessage;
        }
    }

    /**
     * Shows a dialog only when a message is set.
     */
    public void showDialog(ConfirmDialog.WidgetListener callback) {
        showDialogWithListeners(callback, null, null);
    }

    public void showDialogWithListeners(ConfirmDialog.WidgetListener callback,
                                        View.OnClickListener cancelListener,
                                        DialogInterface.OnDismissListener dismissListener) {
        if (hasDialogMessage()) {
            // A dialog that is already showing is kept, and no second one is created.
            if (dialog != null && dialog.isShowing()) {
                return;
            }
            dialog = new ConfirmDialog(activity);
            dialog.setCancelable(false);
            dialog.setMessage(dialogMessage);
            dialog.setPositiveButton(android.R.string.ok, callback);
            dialog.setNegativeButton(android.R.string.cancel, cancelListener);
            dialog.setOnDismissListener(dismissListener);
            dialog.show();
        }
    }

    public boolean hasDialogMessage() {
        return dialogMessage != null;
    }

    public boolean hasTabBar() {
        return tabBar != null;
    }

    /**
     * Like the other tab bar setters below, this does nothing on pages without a tab bar.
     */
    public void setTabBarItemText(int tabIndex, String text) {
        if (tabBar == null) {
            return;
        }
        tabBar.setItemText(tabIndex, text);
    }

    public void setTabBarItemVisible(int tabIndex, boolean visible) {
        if (tabBar == null) {
            return;
        }
        tabBar.setItemVisible(tabIndex, visible);
    }

    public void setTabBarItemStyle(String color, String selectedColor, String backgroundColor,
                                   String borderStyle) {
        if (tabBar == null) {
            return;
        }
        tabBar.setStyle(color, selectedColor, backgroundColor, borderStyle);
    }

    public void setTabBarItemIcon(int tabIndex, String iconPath, String selectedIconPath,
                                  String iconData) {
        if (tabBar == null) {
            return;
        }
        tabBar.setItemIcon(tabIndex, iconPath, selectedIconPath, iconData);
    }

    /**
     * With animation, a top tab bar slides its top container vertically and a bottom bar uses
     * translate animations. Without animation, visibility is set directly.
     */
    public void setTabBarVisible(boolean visible, boolean animated) {
        if (tabBar == null) {
            return;
        }
        if (animated) {
            if (isTopTabBarVisible()) {
                animateTabBarVertical(visible);
            } else {
                animateTabBar(visible);
            }
        } else {
            tabBar.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    public void setNavigationBarTitle(String title) {
        FLog.d("Page", String.format("setNavigationBarTitle view@%s", getWebViewId()));
        // Stored so later restyles keep this title instead of the configured one.
        navigationTitle = title;
        navigationBar.setTitle(title);
    }

    public void stopNavigationLoading() {
        navigationLoading = false;
        navigationBar.hideLoading();
    }

    public String getNavigationBarTitle(String path) {
        FLog.d("Page", String.format("getNavigationBarTitle view@%s", getWebViewId()));
        // The runtime title comes first, with the configured title as fallback.
        String title = navigationTitle;
        if (title == null) {
            title = appConfig.getNavigationBarTitleText(path);
        }
        return title;
    }

    public void handleWebSubscribe(String eventName, String data, int[] webViewIds) {
        FLog.d("Page", String.format("webSubscribeHandler('%s',%s)", eventName, data));

        // Forwards only when this page's web view id is in the list; null or empty lists are
        // dropped. Example: ids {2,7} on page 7 dispatch once to the core's webSubscribeHandler.
        if (webViewIds == null || webViewIds.length == 0) {
            return;
        }

        FinWebView finWebView = pageCore.getPageWebView();
        final int webViewId = finWebView.getViewId();

        boolean shouldDispatch = false;

        for (int targetId : webViewIds) {
            if (targetId == webViewId) {
                shouldDispatch = true;
                break;
            }
        }

        if (shouldDispatch) {
            dispatchToPage(pageCore, eventName, data);
        }
    }

    private void dispatchToPage(PageView2 pageView, String event, String params) {
        if (pageView == null) {
            return;
        }
        pageView.webSubscribeHandler(event, params);
    }

    public void notifyPageEvent(PageView2 pageView, String event, String params) {
        if (pageView == null) {
            return;
        }
        pageView.subscribeHandler(event, params);
    }

    public void onMoreButtonClick() {
        // Hides the keyboard first. A capsule handler takes the click entirely. Otherwise a
        // process handler can claim it by returning true, and if it returns false or there is no
        // handler, the built-in menu toggles.
        KeyboardUtil.hideSoftInput(activity, null);

        final CapsuleHandler capsuleHandler = FinAppProcessClient.INSTANCE.getCapsuleHandler();
        if (capsuleHandler != null) {
            capsuleHandler.onMoreButtonClick(activity, appConfig.getAppId(),
                    new CapsuleHandler.MoreButtonClickHandler(activity));
        } else {
            IAppletProcessHandler appletProcessHandler = FinAppProcessClient.INSTANCE.getAppletProcessHandler();
            if (appletProcessHandler != null) {
                if (!appletProcessHandler
                        .onNavigationBarMoreButtonClicked(activity, appConfig.getAppId())) {
                    toggleMoreMenu();
                }
            } else {
                toggleMoreMenu();
            }
        }
    }

    public void toggleMoreMenu() {
        // addMoreMenu is a no-op after the first call, so repeated toggles reuse the same menu
        // view.
        addMoreMenu();
        moreMenu.toggle();
    }

    private void onPageEvent(String data) {
        // Acts only when attached, with data present and a tab bar. Example:
        // {"data":{"eventName":"__DOMReady"}} triggers the tab switch. Other event names are
        // ignored, and malformed JSON is logged.
        if (!isAttachedToWindow()) {
            return;
        }

        if (TextUtils.isEmpty(data)) {
            return;
        }

        if (!hasTabBar()) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(data);
            JSONObject dataJson = jsonObject.optJSONObject("data");
            if (dataJson != null && dataJson.optString("eventName").equals("__DOMReady")) {
                // Removes eventListener from pageManager, then switches tabs, then lets the tab
                // bar show itself.
                unregisterListener();
                switchToTabPage();
                showTabBarIfReady();
            }
        } catch (JSONException e) {
            FLog.e("Page", "", e);
        }
    }

    @Override
    public boolean isFirstPage() {
        return pageManager.isFirstPage(this);
    }

    public boolean handleHtmlBackPress() {
        // If the HTML layout does not handle back, the core is paused and false tells the caller
        // to handle it.
        boolean onBackPressed = pageCore.getHtmlWebLayout().onBackPressed();
        if (!onBackPressed) {
            pageCore.onPagePause();
        }
        return onBackPressed;
    }

    public Bitmap captureScreenshot(boolean adjust100Percent) {
        // Captures the HTML web view when one is present, otherwise the page web view.
        return BitmapKt.snapshot(pageCore.hasHtmlWebView() ? pageCore.getHtmlWebLayout().getWebView() : pageCore.getPageWebView(),
                adjust100Percent);
    }

    public boolean isPageLoaded() {
        return pageCore.isPageLoaded();
    }

    private void updateNavigationBarBack(Integer textColor) {
        FinAppConfig.UIConfig uiConfig = finAppConfig.getUiConfig();

        // When the config keeps the back button always shown, it is left untouched.
        if (uiConfig != null && uiConfig.isAlwaysShowBackInDefaultNavigationBar()) {
            return;
        }

        // The first page without a visible HTML layout hides the back button. Otherwise it is
        // shown, colored from textColor's lightness, or with a null color when textColor is null,
        // as onNavigationChanged passes.
        if (pageManager.isFirstPage(this) && !isHtmlWebLayoutVisible()) {
            navigationBar.hideBackButton();
        } else {
            Integer color = (textColor != null
                    ? Integer.valueOf(getNavigationBarBackColor(ColorUtil.isLightColor(textColor)))
                    : null);
            navigationBar.showBackButton(getContext(), color);
        }
    }

    public boolean handleBackPress() {
        // An open more-menu takes back presses first. Otherwise the core tries to close a page
        // container and returns the result.
        if (moreMenu.isShown()) {
            toggleMoreMenu();
            return true;
        }
        return pageCore.tryClosePageContainer();
    }

    public void navigateTo(String path) {
        FLog.d("Page", String.format("Page route onNavigateTo view@%s, url:%s", getWebViewId(), path));
        loadUrl2(path, "navigateTo");
    }

    public void onRedirectTo(String path) {
        FLog.d("Page", String.format("Page route onRedirectTo view@%s, url:%s", getWebViewId(), path));
        // Redirecting hides the tab bar before the new path loads.
        if (tabBar != null) {
            tabBar.setVisibility(View.GONE);
        }
        loadUrl2(path, "redirectTo");
    }

    public void onPageStopped() {
        pageCore.triggerPendingEvent();
    }

    public void updateGestureState() {
        // Swipe-back is off only for the first page.
        setEnableGesture(!pageManager.isFirstPage(this));
    }

    public void scrollWebView(int to, int duration, String scrollId) {
        // Animates scrollY of the inner page view to the target over duration milliseconds, and
        // schedules the core's scroll-done notice for scrollId.
        ObjectAnimator.ofInt(pageCore.getPageWebView().getInnerView(), "scrollY", to)
                .setDuration(duration).start();
        pageCore.scheduleScrollDone(scrollId);
    }

    public Boolean isDefaultNavigationStyle() {
        return isDefaultNavigation(pagePath);
    }

    /** True when the page's web page (its web-view) can go back. */
    public boolean canGoBack() {
        // Checks the HTML layout's web view, not the page web view; a missing web view counts as
        // false.
        FinWebView webView = pageCore.getHtmlWebLayout().getWebView();
        return webView != null && webView.canGoBack();
    }

    public boolean canNavigateBack() {
        return pageCore.handleBackPress();
    }

    public void launchPage(String path, String openType) {
        // Attaches the tab bar to this page, selects the tab for the normalized path and places
        // the bar in the top or bottom container.
        String tabPath = appConfig.getPath(path, true);
        if (tabBar != null) {
            tabBar.setTabBarListener(this);
            tabBar.selectTab(tabPath);
            removeTabBarFromParent(tabBar);
            if (isTopTabBarVisible()) {
                topLayout.addView(tabBar, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT));
                setTopLayout(path);
            } else {
                bottomLayout.addView(tabBar, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT));
            }
        }

        if (vConsoleEnabled) {
            applyVConsoleState(activity.finAppletContainer.getVConsole());
        }

        // If the web view has no URL yet, the page is loaded fresh. Otherwise the loaded page is
        // reused: path and open type are updated, styles re-applied, DOM content loaded replayed,
        // and the container told once the web view is ready.
        if (TextUtils.isEmpty(pageCore.pageWebView.getUrl())) {
            loadUrl2(path, openType);
        } else {
            pagePath = path;
            pageCore.setPath(path);
            pageCore.setOpenType(openType);
            setBackgroundColor(appConfig.getBackgroundColor(getContext(), path));
            setBackgroundTextStyle(appConfig.getBackgroundTextStyle(getContext(), path));
            refreshNavigationBar();
            refreshPageUi(path);
            refreshNavigationBarState(path);
            // Unlike applyPageConfig, this path applies orientation even for appLaunch.
            setRequestedOrientation(path);
            pageCore.onDomContentLoaded();
            if (pageCore.pageWebView.isPageReady()) {
                activity.finAppletContainer.onPageLaunched(path);
            }
        }
    }

    private void applyPageConfig(String path, String openType) {
        // Styles apply before loading: background, refresh header, status bar, bar style and
        // capsule, then orientation. Orientation is skipped for appLaunch, which onPageEvent
        // handles on DOM content loaded.
        setBackgroundColor(appConfig.getBackgroundColor(getContext(), path));
        setBackgroundTextStyle(appConfig.getBackgroundTextStyle(getContext(), path));
        refreshNavigationBar();
        refreshPageUi(path);
        refreshNavigationBarState(path);
        if (!"appLaunch".equals(openType)) {
            setRequestedOrientation(path);
        }
        pageCore.loadPage(openType);
    }

    private void applyVConsoleState(VConsole vConsole) {
        if (pageCore.hasHtmlWebView()) {
            vConsole.onHtmlWebViewInserted();
        } else {
            vConsole.onHtmlWebViewRemoved();
        }
    }

    public void applyPageStyle() {
        refreshNavigationBarState(pagePath);
    }

    private void refreshNavigationBarStyle(String path, boolean resetHomeButton) {
        // Layout is set first, so the style the later steps resolve is already on the bar. The
        // home button is updated only when resetHomeButton is true, and the runtime title wins
        // over the config title.
        setNavigationBarLayout(path);
        int textColor = getNavigationBarTextColor(path);
        setNavigationBarTextStyle(textColor);
        setNavigationBarBackgroundColor(path);
        if (resetHomeButton) {
            updateHomeButton(path);
        }
        updateNavigationBarBack(textColor);
        navigationBar.setTitle(navigationTitle != null ? navigationTitle
                : appConfig.getNavigationBarTitleText(path));
        if (navigationLoading) {
            navigationBar.showLoading();
        } else {
            navigationBar.hideLoading();
        }
    }

    private void removeTabBarFromParent(TabBar bar) {
        ViewParent parent = bar.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(tabBar);
        }
    }

    private void animateTabBar(final boolean show) {
        if (tabBar == null) {
            return;
        }
        // Returns when the bar is already in the requested state. Visibility switches at once
        // while the animation plays, and the hide animation's listener sets GONE when it ends. The
        // listener is attached to hideAnim even when showing, where it never fires.
        if (tabBar.getVisibility() == View.VISIBLE && show) {
            return;
        }
        if (tabBar.getVisibility() != View.VISIBLE && !show) {
            return;
        }

        long duration = 200;
        TranslateAnimation showAnim = AnimationUtil.Companion.createShowAnimation(duration);
        TranslateAnimation hideAnim = AnimationUtil.Companion.createHideAnimation(duration);
        tabBar.startAnimation(show ? showAnim : hideAnim);
        tabBar.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        hideAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                tabBar.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    private void animateTabBarVertical(final boolean show) {
        if (tabBar == null) {
            return;
        }
        if (tabBar.getVisibility() == View.VISIBLE && show) {
            return;
        }
        if (tabBar.getVisibility() != View.VISIBLE && !show) {
            return;
        }

        long duration = 200;

        // Example: a bar height of 120 gives -120. Showing sets the top container's top margin to
        // -120 and then animates it in. Hiding animates it out, then restores the margin to 0 and
        // sets the bar GONE.
        final int value = -tabBar.getHeight();
        if (show) {
            final ViewGroup.LayoutParams params = topLayout.getLayoutParams();
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) params).topMargin = value;
                topLayout.requestLayout();
            }
            AnimationUtil.Companion.animateShow(topLayout, value, duration, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    tabBar.setVisibility(View.VISIBLE);
                }
            });
        } else {
            AnimationUtil.Companion.animateHide(topLayout, value, duration, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    final ViewGroup.LayoutParams params = topLayout.getLayoutParams();
                    if (params instanceof ViewGroup.MarginLayoutParams) {
                        ((ViewGroup.MarginLayoutParams) params).topMargin = 0;
                        topLayout.requestLayout();
                    }
                    tabBar.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    public void onTabItemClick(int index, TabItemInfo info) {
        if (info == null) {
            return;
        }
        if (tabBar == null) {
            return;
        }
        TabItemView currentTabItemView = tabBar.getCurrentTabItemView();
        // A tap on the already selected tab only reports the tap. The check compares TabItemInfo
        // references, not paths.
        if (currentTabItemView != null && currentTabItemView.getInfo() == info) {
            dispatchTabItemTap(index, info);
            return;
        }

        String path = info.pagePath;
        // Before the first DOM-ready tab switch, a tap only moves the selection and reports it.
        // Afterwards it queues a switchTab event that navigates and reports either when handled or
        // when the container reports failure.
        if (!tabSwitchPending) {
            tabBar.selectTab(path);
            dispatchTabItemTap(index, info);
        } else {
            PageView tabPageView = pageManager.findPage(path);
            if (tabPageView != null) {
                path = tabPageView.getPagePath();
            }
            String targetPath = path;
            FinAppletContainer container = activity.finAppletContainer;
            container.addApiEvent(new ApiEvent("switchTab", targetPath, false, true, new EventHandler() {
                @Override
                public EventHandler.EventResult handle(ApiEvent event) {
                    pageManager.navigate(targetPath, container.finAppletLoader, "switchTab");
                    dispatchTabItemTap(index, info);
                    return EventHandler.EventResult.WAIT_FOR_SIGNAL;
                }
            }), new Function1<Boolean, Unit>() {
                @Override
                public Unit invoke(Boolean success) {
                    if (!success) {
                        pageManager.navigate(targetPath, container.finAppletLoader, "switchTab");
                        dispatchTabItemTap(index, info);
                    }
                    return null;
                }
            });
        }
    }

    private void dispatchTabItemTap(int index, TabItemInfo info) {
        JSONObject object = new JSONObject();
        String pagePath = info.pagePath;
        // Example: "pages/home/index.html" becomes "pages/home/index". A JSON failure is printed,
        // and the partly filled object is still sent with this page's web view id.
        pagePath = StringsKt.removeSuffix(pagePath, ".html");
        try {
            object.put("index", index);
            object.put("pagePath", pagePath);
            object.put("text", info.text);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        notifyServiceSubscribe("onTabItemTap", object.toString(), getWebViewId());
    }

    private void notifyServiceSubscribe(String event, String params, int webViewId) {
        eventListener.notifyServiceSubscribeHandler(event, params, webViewId);
    }

    private void setMoreMenuOrientation(int orientation) {
        if (!moreMenuAttached) {
            return;
        }
        moreMenu.onOrientationChanged(orientation);
    }

    public void setReferrer(PageReferrer referrer) {
        this.referrer = referrer;
    }

    public PageReferrer getReferrer() {
        return referrer;
    }

    public int getTabBarHeight() {
        if (tabBar == null) {
            return 0;
        }
        // Measured height, so it is 0 until the bar has been measured.
        return tabBar.getMeasuredHeight();
    }

    public int getRealTabBarHeight() {
        if (!hasTabBar()) {
            return 0;
        }

        // The height counts only when the container for the configured position and the bar itself
        // are both visible. Example: a visible bottom bar measured at 150 gives 150, while a top
        // config with a hidden top container gives 0.
        if (appConfig.isTopTabBar()) {
            if (topLayout.getVisibility() != View.VISIBLE) {
                return 0;
            }
        } else {
            if (bottomLayout.getVisibility() != View.VISIBLE) {
                return 0;
            }
        }
        if (tabBar.getVisibility() != View.VISIBLE) {
            return 0;
        }
        return this.getTabBarHeight();
    }

    public void onScreenOrientationChanged(int orientation) {
        // The console is told about the orientation change only if it is hosted in this page's
        // layout.
        setMoreMenuOrientation(orientation);
        if (vConsoleEnabled) {
            VConsole vConsole = activity.finAppletContainer.getVConsole();
            if (vConsole.getView().getParent() == pageLayout) {
                vConsole.onOrientationChanged(orientation);
            }
        }
    }

    public void onPageResume() {
        // Clears paused, resets the swipe state and re-applies the capsule for the current path.
        paused = false;
        resetSwipeState();
        refreshNavigationBarState(pagePath);

        if (vConsoleEnabled) {
            VConsole vConsole = activity.finAppletContainer.getVConsole();
            View vConsoleView = vConsole.getView();

            ViewParent parent = vConsoleView.getParent();
            // If the debug console lives elsewhere, its HTML state and navigation style are
            // synced, and its view moves into this page's layout below the navigation bar. The
            // core resumes last.
            if (parent != pageLayout) {
                applyVConsoleState(vConsole);

                if (parent != null) {
                    ((ViewGroup) parent).removeView(vConsoleView);
                }

                String navigationStyle = navigationBar.getNavigationStyle();
                if (navigationStyle != null) {
                    vConsole.setNavigationStyle(navigationStyle);
                }

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
                params.addRule(RelativeLayout.BELOW, R.id.navigation_bar);

                pageLayout.addView(vConsoleView, params);
            }
        }
        pageCore.onPageResume();
    }

    private void onPageShowEvent(String event) {
        // Reached through subscribeHandler2; a page-show event resets the navigation bar buttons.
        if (TextUtils.equals(event, "custom_event_pageonshow")) {
            resetNavigationBarButtons();
        }
    }

    @Override
    public boolean isSwipeBackEnabled() {
        // Swipe-back also stays off while the HTML layout is showing or the container's swipe
        // interceptor is active.
        return super.isSwipeBackEnabled() && !isHtmlWebLayoutVisible()
                && !activity.finAppletContainer.getSwipeBackInterceptor().isIntercepting();
    }

    public void setImmersive(boolean fullScreen, boolean animated) {
        // Full screen hides the tab bar. Leaving it shows the bar unless the app uses a custom tab
        // bar. The status bar is then refreshed with the new flags.
        this.fullScreen = fullScreen;
        this.animated = animated;
        if (hasTabBar()) {
            if (fullScreen) {
                setTabBarVisible(false, false);
            } else {
                setTabBarVisible(!isCustomTabBar(), false);
            }
        }
        refreshNavigationBar();
    }

    public void refreshNavigationBar() {
        String path = pagePath;
        applyStatusBarColor(path, getNavigationBarTextColor(path));
    }

    public void refreshCurrentPageUi() {
        refreshPageUi(pagePath);
    }

    private void applyStatusBarColor(String path, int foregroundColor) {
        // Skipped in float mode. Outside landscape and full screen, the status bar is made
        // transparent; otherwise full-screen system UI flags are applied with the animated flag.
        // Default navigation passes no background color, while other styles pass the page
        // background color.
        if (finAppConfig.isFloatModel()) {
            return;
        }
        boolean defaultNavigation = "default".equals(getNavigationStyle(path));
        boolean landscape = ContextKt.screenOrientation(activity) == Configuration.ORIENTATION_LANDSCAPE;
        if (defaultNavigation) {
            if (!landscape && !fullScreen) {
                ActivityKt.setStatusBarTransparent(activity,
                        foregroundColor, null);
            } else {
                ActivityKt.fullScreenOnBySystemUiFlags(activity, foregroundColor, null, animated);
            }
        } else {
            int backgroundColor = ColorUtil.parseRGBSafely(appConfig.getBackgroundColor(activity, path));
            if (!landscape && !fullScreen) {
                ActivityKt.setStatusBarTransparent(activity,
                        foregroundColor, backgroundColor);
            } else {
                ActivityKt.fullScreenOnBySystemUiFlags(activity, foregroundColor, backgroundColor, animated);
            }
        }
    }

    private void updateHomeButton(String path) {
        int textColor = getNavigationBarTextColor(path);
        // The home button shows only for a default-style bar on a non-root path without a tab bar,
        // and only on the first page or where the config enables it. Otherwise the bar buttons are
        // hidden.
        if (TextUtils.equals(getNavigationStyle(path), "default") && !appConfig.isRootPath(path) && tabBar == null
                && (pageManager.isFirstPage(this) || appConfig.isEnableHomeButton(path))) {
            setHomeButtonVisible(textColor);
        } else {
            hideNavigationBarButtons();
        }
    }

    public void invokeCallback(String result, ICallback callback) {
        pageCore.invokeCallback(result, callback);
    }

    public void invokeServiceCallback(String param, ICallback callback) {
        pageCore.invokeServiceCallback(param, callback);
    }

    public void invokeWebMethod(String param, ICallback callback) {
        pageCore.invokeWebMethod(param, callback);
    }

    public boolean invokeWebMethodOf(String param, String event) {
        // Delegates to hideToast on the core and always returns true.
        pageCore.hideToast(param, event);
        return true;
    }

    public boolean callWebHandler(boolean param, String event) {
        // Delegates to showToast on the core and always returns true.
        pageCore.showToast(param, event);
        return true;
    }

    public void subscribeHandler2(String eventName, String data, int[] webViewIds) {
        FLog.d("Page", String.format("subscribeHandler('%s',%s)", eventName, data));
        // Same id filter as handleWebSubscribe, but it goes through the core's subscribeHandler
        // and first checks for the page-show event.
        if (webViewIds == null || webViewIds.length == 0) {
            return;
        }
        FinWebView finWebView = pageCore.getPageWebView();
        final int webViewId = finWebView.getViewId();
        boolean shouldDispatch = false;
        for (int targetId : webViewIds) {
            if (targetId == webViewId) {
                shouldDispatch = true;
                break;
            }
        }
        if (shouldDispatch) {
            onPageShowEvent(eventName);
            notifyPageEvent(pageCore, eventName, data);
        }
    }

    public void evaluateSubscribeCallback(String eventName, String data, int webViewId,
                                          final ValueCallback<String> callback) {
        FLog.d("Page",
                String.format("page webSubscribeCallBackHandler('%s',%s,%s)", eventName, data, webViewId));
        // eventName is quoted, while data and webViewId are inserted as written, so data must
        // already be a JavaScript literal such as JSON. Example: ("tap", {"x":1}, 4) yields
        // subscribeHandler('tap',{"x":1},4), evaluated in the HTML web layout.
        String format = String.format("javascript:FinChatJSBridge.subscribeHandler('%s',%s,%s)", eventName,
                data, webViewId);
        pageCore.getHtmlWebLayout().evaluateJavascript(format, callback);
    }

    public void animateNavigationBarColor(String foregroundColor, String backgroundColor, int duration, String timingFunction) {
        // Cancels any running animation, then takes the target title and back colors from the new
        // foreground's lightness and the target background from backgroundColor. Animation runs
        // only for a default-style bar with a positive duration.
        if (colorAnimator != null) {
            colorAnimator.cancel();
        }

        int foreColor = ColorUtil.parseColor(foregroundColor);
        boolean isLight = ColorUtil.isLightColor(foreColor);
        int fromTextColor = getNavigationBarTitleColor(isLight);
        int fromTextColor2 = getNavigationBarBackColor(isLight);

        int toTextColor = getNavigationBarTitleColor(ColorUtil.isLightColor(foreColor));
        int toTextColor2 = getNavigationBarBackColor(ColorUtil.isLightColor(foreColor));

        int bgColor = ColorUtil.parseRGBA(backgroundColor);
        bgColor = ColorUtil.composeColor(bgColor, Color.WHITE);
        if (isDefaultNavigation(pagePath) && duration > 0) {
            int fromBgColor;
            NavigationBarColors colors = cachedColors;
            int toBgColor = bgColor;
            // The new colors are cached before animating, so the color getters return the targets
            // at once. The previous cache supplies the start colors.
            cachedColors = new NavigationBarColors(foreColor, toBgColor);
            if (colors != null) {
                foreColor = colors.getTextColor();
            } else {
                // With no cache, the start text color follows the configured style: "white" gives
                // white and anything else gives black.
                if (!"white".equals(appConfig.getNavigationBarTextStyle(getContext(), pagePath))) {
                    foreColor = Color.BLACK;
                } else {
                    foreColor = Color.WHITE;
                }
            }
            isLight = ColorUtil.isLightColor(foreColor);
            fromTextColor = getNavigationBarTitleColor(isLight);
            fromTextColor2 = getNavigationBarBackColor(isLight);

            PropertyValuesHolder textHolder = PropertyValuesHolder.ofInt("titleTextColor", fromTextColor, toTextColor);
            textHolder.setEvaluator(new ArgbEvaluator());

            PropertyValuesHolder textHolder2 = PropertyValuesHolder.ofInt("leftBtnColor", fromTextColor2, toTextColor2);
            textHolder2.setEvaluator(new ArgbEvaluator());

            PropertyValuesHolder bgHolder;
            if (colors != null) {
                fromBgColor = colors.getBackgroundColor();
            } else {
                fromBgColor = ColorUtil.parseRGBA(appConfig
                        .getNavigationBarBackgroundColor(getContext(), pagePath));
            }

            bgHolder = PropertyValuesHolder.ofInt("backgroundColor", fromBgColor, toBgColor);
            bgHolder.setEvaluator(new ArgbEvaluator());

            colorAnimator = ObjectAnimator.ofPropertyValuesHolder(navigationBar, textHolder, textHolder2, bgHolder);
            colorAnimator.setDuration(duration);
            colorAnimator.setInterpolator(createInterpolator(timingFunction));
            // Each frame pushes the current title color to the status bar, but only when the page
            // is not paused and the screen is in portrait.
            colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if (animation == null) {
                        return;
                    }
                    int nbTextColor = (Integer) animation.getAnimatedValue("titleTextColor");
                    int nbBackColor = (Integer) animation.getAnimatedValue("backgroundColor");

                    if (!paused) {
                        // 设置顶部状态栏颜色
                        if (ContextKt.screenOrientation(activity) == Configuration.ORIENTATION_PORTRAIT) {
                            ActivityKt.setStatusBarTransparent(activity, nbTextColor, null);
                        }
                    }
                }
            });
            colorAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                // When the animation ends, only an exact "#ffffff" gives light capsule buttons.
                // The status bar and home button are then refreshed.
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (!paused) {
                        if ("#ffffff".equals(foregroundColor)) {
                            capsuleView.setButtonStyle("light");
                        } else {
                            capsuleView.setButtonStyle("dark");
                        }
                        refreshNavigationBar();
                        updateHomeButton(pagePath);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            colorAnimator.start();
        } else {
            // Without animation, the colors apply at once and are cached so later refreshes keep
            // them.
            navigationBar.setTitleTextColor(toTextColor);
            navigationBar.setLeftBtnColor(toTextColor2);
            navigationBar.setBackgroundColor(bgColor);
            if ("#ffffff".equals(foregroundColor)) {
                capsuleView.setButtonStyle("light");
            } else {
                capsuleView.setButtonStyle("dark");
            }
            cachedColors = new NavigationBarColors(foreColor, bgColor);
            refreshNavigationBar();
        }
    }

    public String getPageOrientation() {
        return appConfig.getPageOrientation(pagePath);
    }

    public boolean isHtmlWebLayoutVisible() {
        // Visibility comes from whether the HTML layout is showing its web view.
        return pageCore.getHtmlWebLayout().isWebViewShowing();
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Activity results go only to the HTML web layout.
        pageCore.getHtmlWebLayout().onActivityResult(requestCode, resultCode, data);
    }
}

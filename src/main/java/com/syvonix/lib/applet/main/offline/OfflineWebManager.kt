/*
 * Shows a mini-app's offline web content inside the host activity. It inflates a layout holding a
 * navigation bar and a web container, wires the capsule buttons and back navigation, and then
 * loads an entry HTML file named in a local JSON config. initViews attaches the web layout and
 * sets the listeners, and loadContent then points the web view at the entry file. The more menu is
 * added only on the first tap, and from then on its position follows the orientation changes
 * reported by the web container.
 */
package com.syvonix.lib.applet.main.offline

import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.core.view.ViewCompat
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.ApisManager
import com.syvonix.lib.applet.cache.manager.AppletCacheManager
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.ext.fullScreenOnBySystemUiFlags
import com.syvonix.lib.applet.modules.ext.setStatusBarTransparent
import com.syvonix.lib.applet.modules.ext.snapshot
import com.syvonix.lib.applet.modules.ext.screenOrientation
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.view.CapsuleView
import com.syvonix.lib.applet.page.view.NavigationBar
import com.syvonix.lib.applet.page.view.moremenu.MoreMenu
import com.syvonix.lib.applet.page.view.webview.FinHTMLWebLayout
import com.syvonix.lib.applet.utils.AppFileUtils2
import com.syvonix.lib.applet.utils.FileUtils
import com.syvonix.lib.applet.widget.OrientationListenLayout
import org.json.JSONObject
import java.io.File

internal class OfflineWebManager(
    val activity: FinAppHomeActivity,
    private val apisManager: ApisManager
) : OrientationListenLayout.OrientationChangedListener {

    /**
     * Inflates with attachToRoot false, so the activity's container only supplies layout params.
     * The back button starts hidden because a fresh page has no history.
     */
    val container: ViewGroup by lazy {
        val container = activity.findViewById(R.id.container) as ViewGroup
        val container2 = activity.layoutInflater.inflate(
            R.layout.fin_applet_offline_web, container, false
        ) as ViewGroup
        val navigationBar = container2.findViewById<NavigationBar>(R.id.navigationBar)
        navigationBar.setAdaptToCapsule(true)
        navigationBar.setLeftButtonVisible(false)
        container2
    }
    /**
     * Looked up inside the inflated layout, so the first read also forces the container to
     * inflate.
     */
    private val navigationBar: NavigationBar by lazy {
        container.findViewById<NavigationBar>(R.id.navigationBar)
    }
    /**
     * Navigation events refresh the back button's visibility, and received page titles go straight
     * to the navigation bar.
     */
    private val webLayout: FinHTMLWebLayout by lazy {
        FinHTMLWebLayout(
            activity,
            activity.mAppConfig,
            apisManager,
            null,
            null,
            object : FinHTMLWebLayout.Listener {
                override fun onNavigationChanged() {
                    updateLeftButton()
                }

                override fun onReceivedTitle(title: String) {
                    navigationBar.setTitle(title)
                }
            }
        )
    }
    private val capsuleView: CapsuleView by lazy {
        activity.findViewById<CapsuleView>(R.id.capsuleView)
    }
    private val moreMenu: MoreMenu by lazy {
        MoreMenu.obtain(activity)
    }

    /**
     * Guards against adding the menu view twice. applyOrientation ignores calls until this is
     * true, because the menu has no RelativeLayout params before it is added.
     */
    private var moreMenuAdded = false

    private fun addMoreMenu() {
        if (moreMenuAdded) {
            return
        }
        moreMenuAdded = true
        val layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        )
        // The menu fills the container and is anchored to the bottom. applyOrientation may add a
        // top anchor to this.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE)
        container.addView(moreMenu, layoutParams)
        // The listener supplies an empty title and description and zero items.
        moreMenu.setMoreMenuListener(object : MoreMenu.MoreMenuListener {
            override fun getTitle(): String = ""
            override fun onToggle(flag: Boolean) {}
            override fun getItemCount(): Int = 0
            override fun getDescription(): String = ""
        })
        // Orientation changes reported before the menu existed were dropped, so the current
        // orientation is applied now.
        applyOrientation(activity.screenOrientation())
    }

    /**
     * The back button is shown only while the web view has history to go back to.
     */
    private fun updateLeftButton() {
        if (webLayout.canGoBack()) {
            navigationBar.setLeftButtonVisible(true)
        } else {
            navigationBar.setLeftButtonVisible(false)
        }
    }

    override fun onOrientationChanged(orientation: Int) {
        applyOrientation(orientation)
    }

    fun initViews() {
        val color = Color.BLACK
        // Both branches use black. Landscape hides system bars, while portrait keeps a transparent
        // status bar.
        if (activity.screenOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
            activity.fullScreenOnBySystemUiFlags(color, null)
        } else {
            activity.setStatusBarTransparent(color, null)
        }

        capsuleView.setButtonStyle("dark")
        capsuleView.setOnMoreButtonClickListener {
            addMoreMenu()
            moreMenu.show()
        }

        navigationBar.setTitleTextColor(Color.BLACK)
        navigationBar.setOnLeftButtonClickListener {
            webLayout.goBack()
        }

        // No top inset padding in landscape
        ViewCompat.setOnApplyWindowInsetsListener(navigationBar) { view, insets ->
            val top = if (activity.screenOrientation() == Configuration.ORIENTATION_LANDSCAPE) 0
            else insets.systemWindowInsetTop
            // Only the top padding changes, and the other sides keep their values. With a 63 px
            // status-bar inset, portrait gets 63 px of top padding and landscape gets 0.
            view.setPadding(view.paddingLeft, top, view.paddingRight, view.paddingBottom)
            insets
        }
        // Forces a fresh inset dispatch so the listener runs even if insets were already
        // delivered.
        ViewCompat.requestApplyInsets(navigationBar)

        // The web container reports orientation changes back to this class, which repositions the
        // more menu.
        container.findViewById<OrientationListenLayout>(R.id.webContainer)
            .setOnOrientationChangedListener(this)
        container.findViewById<OrientationListenLayout>(R.id.webContainer)
            .addView(webLayout, -1, -1)
    }

    /**
     * Set by the first load that finds its config, so later loadContent calls skip the success
     * transition and the cold-start record.
     */
    private var coldStarted = false

    fun loadContent() {
        val rootDir = activity.mAppConfig.getMiniAppSourcePath(activity)
        // For a cached applet, the config file is prepared into the source path before it is read
        // from rootDir.
        if (AppletCacheManager.isAppletCached(activity.getAppId())) {
            AppFileUtils2.prepareFile(activity, "packageExtConfig.json", activity.mAppConfig)
        }
        val configFile = File("$rootDir/packageExtConfig.json")
        if (configFile.exists()) {
            val configFileContent = configFile.readText()
            val json = JSONObject(configFileContent)
            // optString returns an empty string for a missing key, so the path then falls back to
            // rootDir itself or to the root folder.
            val miniprogramRoot = json.optString("miniprogramRoot")
            val entryFile = json.optString("entryFile")
            FLog.d(
                "OfflineWebManager",
                "loadContent miniprogramRoot:$miniprogramRoot entryFile:$entryFile"
            )

			if (AppletCacheManager.isAppletCached(activity.getAppId())) {
				AppFileUtils2.prepareFile(activity, miniprogramRoot, activity.mAppConfig)
			}
			// For example, miniprogramRoot "dist" and entryFile "index.html" give
			// rootDir/dist/index.html, which is turned into a file URL.
			val file = File("$rootDir/$miniprogramRoot", entryFile)
            val url = FileUtils.getFileUrl(file)
            val webView = webLayout.webView
            webView.loadUrl(url)

            val finAppConfig = activity.mAppConfig
            // The more and close buttons are shown unless the app config hides them.
            capsuleView.setButtonsVisible(
                !finAppConfig.isHideNavigationBarMoreButton(null),
                !finAppConfig.isHideNavigationBarCloseButton(null)
            )
            navigationBar.setCapsuleView(capsuleView, null)

            if(!coldStarted){
                FLog.d("OfflineWebManager", "transitionToSuccessState, cold start")
                coldStarted = true
                activity.finAppletContainer.transitionToSuccessState()
                activity.finAppletContainer.getMonitor().getStartupRecorder().record("cold_start", "")
            }
        } else {
            // A missing config is only logged. No URL is loaded, and the container is not moved to
            // the success state.
            FLog.e("OfflineWebManager", "loadContent config file not exists")
        }
    }

    private fun applyOrientation(orientation: Int) {
        if (!moreMenuAdded) {
            return
        }
        moreMenu.onOrientationChanged(orientation)
        val layoutParams = moreMenu.layoutParams as RelativeLayout.LayoutParams
        // Align the menu with the web container in portrait or float mode
        val usePortraitLayout =
            orientation == Configuration.ORIENTATION_PORTRAIT || activity.appContext.finAppConfig.isFloatModel
        // In portrait or float mode the menu's top is aligned with the web container. Otherwise
        // the anchor is removed, leaving only the bottom alignment.
        if (usePortraitLayout) {
            layoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.webContainer)
        } else {
            layoutParams.removeRule(RelativeLayout.ALIGN_TOP)
        }
        moreMenu.layoutParams = layoutParams
    }

    fun getSnapshot(full: Boolean): Bitmap {
        // The non-null assertion throws a NullPointerException if snapshot returns null.
        return webLayout.webView.snapshot(full)!!
    }

    companion object {

    }
}

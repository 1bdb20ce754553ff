/*
 * Shows a map screen in one of two modes set by intent extras. In select mode it uses
 * ChooseController to pick a location; otherwise ViewLocationController displays a given
 * LocationInfo. The controller supplies the layout and receives the lifecycle and back events,
 * while the "sdk" extra picks the map fragment placed in R.id.mapLayout. The companion factories
 * build the matching intents.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.modules.ext.setStatusBarTransparent
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.OrientationUtil
import com.syvonix.lib.applet.utils.ThemeModeUtil
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.base.BaseActivity2
import com.syvonix.mop.plugins.maps.location.chooseopen.amap.BaiduMapFragment
import com.syvonix.mop.plugins.maps.location.chooseopen.amap.DefaultMapFactory
import com.syvonix.mop.plugins.maps.location.chooseopen.amap.LocationAMapFragment
import com.syvonix.mop.plugins.maps.location.chooseopen.controller.ChooseController
import com.syvonix.mop.plugins.maps.location.chooseopen.controller.IController
import com.syvonix.mop.plugins.maps.location.chooseopen.controller.ViewLocationController
import com.syvonix.mop.plugins.maps.location.info.LocationInfo

class LocationActivity : BaseActivity2() {
    companion object {
        /**
         * Writes appId under both "appId" and "fin_app_id". The coordinates are added only when
         * non-null, so a missing value is absent from the intent rather than stored as a default.
         */
        fun createSelectIntent(
            context: Context,
            appId: String,
            sdk: String,
            latitude: Double?,
            longitude: Double?
        ): Intent {
            return Intent(context, LocationActivity::class.java).apply {
                putExtra("appId", appId)
                putExtra("fin_app_id", appId)
                putExtra("sdk", sdk)
                putExtra("is_select_mode", true)
                if (latitude != null) {
                    putExtra("latitude", latitude)
                }
                if (longitude != null) {
                    putExtra("longitude", longitude)
                }
            }
        }

        fun createLocationIntent(
            context: Context,
            appId: String,
            sdk: String,
            latitude: Double,
            longitude: Double,
            scale: Double,
            name: String,
            address: String
        ): Intent {
            // The Double scale is narrowed to Float to fit LocationInfo, which travels as a single
            // extra.
            val location = LocationInfo(latitude, longitude, scale.toFloat(), name, address)
            return Intent(context, LocationActivity::class.java)
                .putExtra("appId", appId)
                .putExtra("fin_app_id", appId)
                .putExtra("sdk", sdk)
                .putExtra("is_select_mode", false)
                .putExtra("location_info", location)
        }
    }

    internal val isSelectMode: Boolean by lazy {
        intent.getBooleanExtra("is_select_mode", false)
    }
    /**
     * Built on first access, which happens in onCreate through layoutId. A null sdk is passed on
     * as an empty string.
     */
    private val iController: IController by lazy {
        if (isSelectMode) {
            ChooseController(appId, sdk ?: "")
        } else {
            ViewLocationController(appId, sdk ?: "")
        }
    }
    /**
     * Force-unwrapped, so an intent without "appId" throws when the controller is first created.
     */
    private val appId: String by lazy { intent.getStringExtra("appId")!! }
    private val sdk: String? by lazy { intent.getStringExtra("sdk") }
    /**
     * Assigned only near the end of onCreate, so bindMapFragment throws
     * UninitializedPropertyAccessException if it is called before then.
     */
    private lateinit var mapFragment: BaseMapFragment<*>

    fun bindMapFragment() {
        iController.bindMapFragment(mapFragment)
    }

    override fun onBackPressed() {
        // When the controller returns true it has consumed back, and the activity is not finished.
        if (iController.onBackPressed()) {
            return
        }
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setStatusBarTransparent(null, getNightModeColor())
        ThemeModeUtil.configActivityDarkMode(this, FinAppEnv.finAppConfig.uiConfig)
        OrientationUtil.configOrientation(this)
        // The content view must be set before the fragment transaction, because R.id.mapLayout is
        // in the controller's layout.
        setContentView(iController.layoutId)
        iController.onCreate(this, savedInstanceState)
        FLog.d(
            "LocationActivity",
            "onCreate isNightMode=${resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES}"
        )
        // "baidu" and "amap" select a specific map implementation, and any other or null value
        // uses the default factory.
        mapFragment = when (sdk) {
            "baidu" -> BaiduMapFragment.newInstance(this)
            "amap" -> LocationAMapFragment.createFragment(this)
            else -> DefaultMapFactory.create(this)
        }
        // commitNow attaches the fragment synchronously, so it is in place when onCreate returns.
        supportFragmentManager.beginTransaction()
            .replace(R.id.mapLayout, mapFragment as Fragment)
            .commitNow()
    }

    override fun onDestroy() {
        super.onDestroy()
        iController.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        iController.onResume()
    }
}

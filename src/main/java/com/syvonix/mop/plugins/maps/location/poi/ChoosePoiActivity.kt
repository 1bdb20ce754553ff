/*
 * Lets the user pick a point of interest near the device's position, either from a paged nearby
 * list or from a paged keyword search, and returns the chosen item as the "poi" extra with
 * RESULT_OK. After the layout is built and the chosen map SDK's privacy flags are applied, the
 * activity asks for location permission, starts a location client, and on each location result
 * requests a nearby page through the searcher picked by the "sdk" extra. Two pipelines share that
 * one searcher: the nearby list keeps pageNum and poiLoading, while the search list keeps keyword,
 * searchPageNum and loadingMore. Each list loads its next page when scrolled to its last row, and
 * searching waits until a location is known.
 */
package com.syvonix.mop.plugins.maps.location.poi

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.amap.api.maps.MapsInitializer
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.lib.applet.page.view.NavigationBar
import com.syvonix.lib.applet.sdk.location.CoordType
import com.syvonix.lib.applet.sdk.location.ILocationClient
import com.syvonix.lib.applet.sdk.location.LocationCallback
import com.syvonix.lib.applet.sdk.location.model.Location
import com.syvonix.lib.applet.utils.OrientationUtil
import com.syvonix.lib.applet.utils.ThemeModeUtil
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.base.BaseActivity2
import com.syvonix.lib.applet.utils.KeyboardUtil as KeyboardUtils
import com.syvonix.mop.plugins.maps.location.client.tencent.AmapLocationClient
import com.syvonix.mop.plugins.maps.location.client.tencent.BaiduLocationClient
import com.syvonix.mop.plugins.maps.location.client.tencent.TencentLocationClient
import com.syvonix.mop.plugins.maps.location.info.PoiItem
import com.syvonix.mop.plugins.maps.location.poi.search.AbstractPoiSearcher
import com.syvonix.mop.plugins.maps.location.poi.search.AmapPoiSearcher
import com.syvonix.mop.plugins.maps.location.poi.search.BaiduPoiSearcher
import com.syvonix.mop.plugins.maps.location.poi.search.PoiSearchCallback
import com.syvonix.mop.plugins.maps.location.poi.search.TencentPoiSearcher
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.navigation.InitializerUtils
import com.tencent.tencentmap.mapsdk.maps.TencentMapInitializer

import java.util.Locale

class ChoosePoiActivity : BaseActivity2() {

    companion object {

        /**
         * Builds the launch intent; the "sdk" value later selects both the POI searcher and the
         * location client, and any value other than "baidu" or "amap" selects the Tencent classes.
         */
        fun createIntent(context: Context, sdk: String, appId: String): Intent {
            return Intent(context, ChoosePoiActivity::class.java).apply {
                putExtra("sdk", sdk)
                putExtra("fin_app_id", appId)
            }
        }

        /**
         * Reads back the item that setResultAndFinish puts under "poi"; gives null when the intent
         * is null or carries no such extra.
         */
        fun getPoiFromIntent(intent: Intent?): PoiItem? {
            return intent?.getParcelableExtra("poi")
        }
    }

    /**
     * Read lazily from the launch intent, so it is null when the caller left it out, which the
     * when branches below treat as the default case.
     */
    private val sdk by lazy { intent.getStringExtra("sdk") }
    /**
     * Built on first use, so it is not created while onCreate runs; the first use is normally
     * requestLocationPoi, after the privacy flags have been applied.
     */
    private val poiSearcher: AbstractPoiSearcher by lazy {
        when (sdk) {
            "baidu" -> BaiduPoiSearcher()
            "amap" -> AmapPoiSearcher(this)
            else -> TencentPoiSearcher(this)
        }
    }

    /**
     * Both adapters return the tapped item through setResultAndFinish; this one's reload action
     * retries the nearby page at the last known location.
     */
    private val locationAdapter by lazy {
        PoiAdapter(onItemClick = { setResultAndFinish(it) }, onReloadMoreClick = {
            requestLocationPoi(LatLng(location!!.latitude, location!!.longitude))
        })
    }
    private var locationClient: ILocationClient? = null
    /**
     * Last fix from the location client; searches and nearby page requests read their coordinates
     * from here.
     */
    private var location: Location? = null
    /**
     * Filled only from the first nearby page and shown in the city header row.
     */
    private var city = ""
    /**
     * Number of the last nearby page requested; 0 means none yet, and page 1 is the one that
     * replaces the list.
     */
    private var pageNum = 0
    /**
     * Guards against overlapping nearby requests; cleared only by the searcher's callback.
     */
    private var poiLoading = false

    private val searchAdapter by lazy {
        PoiAdapter(onItemClick = { setResultAndFinish(it) }, onReloadMoreClick = {
            searchNearPoi(true)
        })
    }
    private var keyword = ""
    /**
     * Restarted at 0 and then raised to 1 for every fresh keyword search.
     */
    private var searchPageNum = 0
    /**
     * True while a load-more search is in flight, which stops the search list's scroll listener
     * from asking again.
     */
    private var loadingMore = false

    /**
     * While the search panel is visible, Back returns to the nearby list instead of closing the
     * activity.
     */
    override fun onBackPressed() {
        if (findViewById<LinearLayout>(R.id.searchLayout).isVisible) {
            showLocationLayout()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyStatusBarStyle()
        ThemeModeUtil.configActivityDarkMode(this, FinAppEnv.finAppConfig.uiConfig)
        OrientationUtil.configOrientation(this)
        setContentView(R.layout.fin_mop_plugins_activity_choose_poi)
        initLocationList()
        initSearchView()
        // Privacy state is handed to the map SDK before requestPermissionAndLocate creates any
        // client; runCatching swallows any exception those SDK calls throw, so startup carries on.
        when (sdk) {
            "tencent" -> {
                val isAgreePrivacy = InitializerUtils.isMapPrivacyAgreed(this)
                runCatching { TencentMapInitializer.setAgreePrivacy(isAgreePrivacy) }
            }
            "amap" -> {
                val (hasShow, hasContainsPrivacy, hasAgree) = InitializerUtils.getPrivacyFlags(this)
                runCatching { MapsInitializer.updatePrivacyShow(this, hasShow, hasContainsPrivacy) }
                runCatching { MapsInitializer.updatePrivacyAgree(this, hasAgree) }
            }
        }
        requestPermissionAndLocate()
    }

    override fun onDestroy() {
        super.onDestroy()
        // locationClient stays null when permission was not granted, hence the safe call.
        locationClient?.destroy()
        poiSearcher.destroy()
    }

    private fun initLocationList() {
        findViewById<NavigationBar>(R.id.locationNavigationBar).setTitle(getString(R.string.fin_mop_plugins_choose_poi_title))
        findViewById<NavigationBar>(R.id.locationNavigationBar).setRightButtonIcon(R.drawable.fin_mop_plugins_nav_search)
        findViewById<NavigationBar>(R.id.locationNavigationBar).setOnRightButtonClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View) {
                showSearchLayout()
            }
        })
        // The divider drawable is asserted non-null; a missing resource would throw here.
        findViewById<RecyclerView>(R.id.locationRv).addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL).apply {
            setDrawable(ContextCompat.getDrawable(this@ChoosePoiActivity, R.drawable.fin_mop_plugins_divider)!!)
        })
        findViewById<RecyclerView>(R.id.locationRv).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.locationRv).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.locationRv).adapter = locationAdapter
        // Loads the next nearby page when the last row becomes visible and the adapter reports it
        // has items, unless a request is already running.
        findViewById<RecyclerView>(R.id.locationRv).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                if (poiLoading) {
                    return
                }
                if (layoutManager.findLastVisibleItemPosition() == locationAdapter.itemCount - 1 && locationAdapter.hasPoi()) {
                    requestLocationPoi(LatLng(location!!.latitude, location!!.longitude))
                }
            }
        })
    }

    /**
     * Wires the search panel: typing drives live keyword searches, Cancel and the clear icon empty
     * the field, and dragging the list hides the keyboard.
     */
    private fun initSearchView() {
        findViewById<TextView>(R.id.cancelTv).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                showLocationLayout()
                findViewById<EditText>(R.id.searchEdt).setText("")
            }
        })
        findViewById<EditText>(R.id.searchEdt).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            // The clear icon follows emptiness but the search follows blankness, so "  " shows the
            // icon while cancelling the pending search and clearing the results.
            override fun afterTextChanged(s: Editable?) {
                if (s.isNullOrEmpty()) {
                    findViewById<ImageView>(R.id.clearIv).visibility = View.GONE
                } else {
                    findViewById<ImageView>(R.id.clearIv).visibility = View.VISIBLE
                }
                if (s.isNullOrBlank()) {
                    keyword = ""
                    poiSearcher.cancel()
                    loadingMore = false
                    searchAdapter.replaceData(null, false)
                } else {
                    keyword = s.toString()
                    searchNearPoi(false)
                }
            }
        })
        findViewById<EditText>(R.id.searchEdt).setOnEditorActionListener(object : TextView.OnEditorActionListener {
            // Returning true consumes every editor action, not only the search action.
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchNearPoi(false)
                }
                return true
            }
        })
        findViewById<ImageView>(R.id.clearIv).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                findViewById<EditText>(R.id.searchEdt).setText("")
            }
        })
        findViewById<RecyclerView>(R.id.searchRv).addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL).apply {
            setDrawable(ContextCompat.getDrawable(this@ChoosePoiActivity, R.drawable.fin_mop_plugins_divider)!!)
        })
        findViewById<RecyclerView>(R.id.searchRv).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.searchRv).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.searchRv).adapter = searchAdapter
        findViewById<RecyclerView>(R.id.searchRv).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Hides the keyboard as soon as the user starts dragging the results.
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    KeyboardUtils.hideSoftInput(this@ChoosePoiActivity, null)
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                if (loadingMore) {
                    return
                }
                // Same last-row rule as the nearby list, guarded by loadingMore instead of
                // poiLoading.
                if (layoutManager.findLastVisibleItemPosition() == searchAdapter.itemCount - 1 && searchAdapter.hasPoi()) {
                    searchNearPoi(true)
                }
            }
        })
    }

    private fun showLocationLayout() {
        KeyboardUtils.hideSoftInput(this, null)
        findViewById<LinearLayout>(R.id.locationLayout).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.searchLayout).visibility = View.GONE
        supportActionBar?.show()
    }

    /**
     * Hides the nearby list, resets its scroll to the top and focuses the search field with the
     * keyboard shown.
     */
    private fun showSearchLayout() {
        findViewById<LinearLayout>(R.id.locationLayout).visibility = View.GONE
        findViewById<LinearLayout>(R.id.searchLayout).visibility = View.VISIBLE
        supportActionBar?.hide()
        findViewById<RecyclerView>(R.id.locationRv).scrollToPosition(0)
        findViewById<EditText>(R.id.searchEdt).run { KeyboardUtils.showSoftInput(this) }
    }

    /**
     * Each outcome that does not start locating hides the progress bar and shows its own message;
     * only onGranted creates and starts a client.
     */
    private fun requestPermissionAndLocate() {
        askForPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .onGranted {
                locationClient = createLocationClient(object : LocationCallback {
                    override fun onStartLocation() {}

                    // Stores the fix and requests a nearby page for it; later fixes pass through
                    // the same guard and page counter.
                    override fun onLocationResult(location: Location) {
                        this@ChoosePoiActivity.location = location
                        requestLocationPoi(LatLng(location.latitude, location.longitude))
                    }

                    override fun onFailure(error: String?) {
                        findViewById<ProgressBar>(R.id.locationPb).visibility = View.GONE
                        Toast.makeText(this@ChoosePoiActivity, R.string.fin_mop_plugins_msg_location_failure, Toast.LENGTH_SHORT)
                            .show()
                    }
                })
                locationClient!!.startLocation()
            }
            .onDenied {
                findViewById<ProgressBar>(R.id.locationPb).visibility = View.GONE
                Toast.makeText(
                    this@ChoosePoiActivity,
                    R.string.fin_mop_plugins_msg_location_failure_permission_denied,
                    Toast.LENGTH_SHORT
                ).show()
            }
            .onDisallowByApplet {
                findViewById<ProgressBar>(R.id.locationPb).visibility = View.GONE
                Toast.makeText(
                    this@ChoosePoiActivity,
                    R.string.fin_mop_plugins_msg_location_failure_permission_disallow_by_applet,
                    Toast.LENGTH_LONG
                ).show()
            }
            .go()
    }

    /**
     * All three clients get the same three boolean flags; only the coordinate type differs, with
     * baidu taking it from stored settings and the others fixed to GCJ02.
     */
    private fun createLocationClient(callback: LocationCallback): ILocationClient {
        return when (sdk) {
            "baidu" -> {
                // The stored coordinate string must match a CoordType constant once uppercased, or
                // valueOf throws IllegalArgumentException.
                BaiduLocationClient(
                    this, true, false, false,
                    CoordType.valueOf(InitializerUtils.getCoordType(this).uppercase(Locale.getDefault())), callback
                )
            }
            "amap" -> {
                AmapLocationClient(this, true, false, false, CoordType.GCJ02, callback)
            }
            else -> {
                TencentLocationClient(this, true, false, false, CoordType.GCJ02, callback)
            }
        }
    }

    /**
     * Raises pageNum before searching so the callback can tell a first load from a load-more: the
     * first call sends page 1, the next sends page 2.
     */
    private fun requestLocationPoi(location: LatLng) {
        if (poiLoading) {
            return
        }
        poiLoading = true
        pageNum++
        if (poiSearcher.getLocationPoiCallback() == null) {
            poiSearcher.setLocationPoiCallback(object : PoiSearchCallback {
                override fun onSuccess(pois: List<PoiItem>?, city: String?) {
                    // Results that arrive after the activity is finishing or destroyed are
                    // dropped, leaving the views untouched.
                    if (isFinishing || isDestroyed) {
                        return
                    }

                    FLog.d("ChoosePoiActivity", "getLocationPoi size=${pois?.size}")
                    val isLoadMore = pageNum != 1
                    if (!isLoadMore) {
                        // City falls back to the first result's city, then to "" when neither is
                        // available.
                        this@ChoosePoiActivity.city = city ?: pois?.firstOrNull()?.city ?: ""
                    }
                    showLocationResults(pois, isLoadMore)
                    findViewById<ProgressBar>(R.id.locationPb).visibility = View.GONE
                    poiLoading = false
                }

                override fun onFailure(error: String?) {
                    if (isFinishing || isDestroyed) {
                        return
                    }

                    FLog.d("ChoosePoiActivity", "getLocationPoi failed error $error")
                    // Rolls the counter back so a retry asks for the same page again; a failed
                    // page 2 leaves pageNum at 1 and the next request resends page 2.
                    pageNum--
                    locationAdapter.markLastLoaded()
                    findViewById<ProgressBar>(R.id.locationPb).visibility = View.GONE
                    poiLoading = false
                }
            })
        }
        FLog.d("ChoosePoiActivity", "getLocationPoi location=$location, pageNum=$pageNum")
        poiSearcher.searchLocationPoi(location, pageNum)
    }

    /**
     * The more-pages flag counts only returned results: 20 gives true, 19 gives false.
     */
    private fun showLocationResults(pois: List<PoiItem>?, loadMore: Boolean) {
        val size = pois?.size ?: 0
        if (loadMore) {
            locationAdapter.appendData(pois, size >= 20)
        } else {
            // An empty or null first page leaves the current list as it is, and the header rows
            // are not added.
            if (size > 0) {
                // Two header rows (current location, then city) precede the results
                val poiList = mutableListOf<PoiItem>()
                poiList.add(0, PoiItem(type = 0))
                poiList.add(1, PoiItem(city = city, type = 1))
                poiList.addAll(pois!!)
                locationAdapter.replaceData(poiList, size >= 20)
            }
        }
    }

    /**
     * Serves both fresh searches and load-more; it does nothing until a keyword and a location fix
     * both exist.
     */
    private fun searchNearPoi(loadMore: Boolean) {
        if (keyword.isBlank()) {
            return
        }
        location ?: return

        // Cancels any search in flight before replacing the callback, so only the newest request
        // should update the list.
        poiSearcher.cancel()
        loadingMore = loadMore
        if (!loadMore) {
            searchPageNum = 0
        }
        searchPageNum++
        poiSearcher.setSearchCallback(object : PoiSearchCallback {
            override fun onSuccess(pois: List<PoiItem>?, city: String?) {
                if (isFinishing || isDestroyed) {
                    return
                }

                FLog.d("ChoosePoiActivity", "searchNearPoi size=${pois?.size}")
                showSearchResults(pois, loadMore)
                loadingMore = false
            }

            override fun onFailure(error: String?) {
                if (isFinishing || isDestroyed) {
                    return
                }

                FLog.d("ChoosePoiActivity", "searchNearPoi failed error $error")
                // Undoes the increment so the next load-more repeats the failed page.
                searchPageNum--
                searchAdapter.markLastLoaded()
                loadingMore = false
            }
        })
        FLog.d(
            "ChoosePoiActivity",
            "searchNearPoi keyword=$keyword, location=${LatLng(location!!.latitude, location!!.longitude)}, " +
                    "city=$city, pageNum=$searchPageNum"
        )
        poiSearcher.searchKeywordPoi(keyword, LatLng(location!!.latitude, location!!.longitude), searchPageNum)
    }

    /**
     * Same 20-result rule as the nearby list; a fresh search replaces the list and scrolls back to
     * the top.
     */
    private fun showSearchResults(pois: List<PoiItem>?, loadMore: Boolean) {
        val size = pois?.size ?: 0
        if (loadMore) {
            searchAdapter.appendData(pois, size >= 20)
        } else {
            searchAdapter.replaceData(pois, size >= 20)
            findViewById<RecyclerView>(R.id.searchRv).scrollToPosition(0)
        }
    }

    /**
     * Hands the item back to the caller under "poi", the key getPoiFromIntent reads.
     */
    private fun setResultAndFinish(poi: PoiItem) {
        setResult(Activity.RESULT_OK, Intent().putExtra("poi", poi))
        finish()
    }

    override fun getNightModeColor(): Int {
        return Color.WHITE
    }
}

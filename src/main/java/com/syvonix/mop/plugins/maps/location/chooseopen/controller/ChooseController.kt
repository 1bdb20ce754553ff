/*
 * Holds the screen's state between callbacks. onCreate wires the views and the POI searcher's
 * callback, and bindMapFragment takes the map once it exists. moveTo, searchNearby and the
 * searcher's callback drive paging through center, pageNum and loading. select and confirm work
 * with the chosen place.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen.controller

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.listener.LoadMoreScrollListener
import com.syvonix.mop.plugins.maps.location.chooseopen.BaseMapFragment
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationActivity
import com.syvonix.mop.plugins.maps.location.info.LocationInfo
import com.syvonix.mop.plugins.maps.location.info.PoiItem
import com.syvonix.mop.plugins.maps.location.poi.PoiAdapter
import com.syvonix.mop.plugins.maps.location.poi.search.AbstractPoiSearcher
import com.syvonix.mop.plugins.maps.location.poi.search.AmapPoiSearcher
import com.syvonix.mop.plugins.maps.location.poi.search.BaiduPoiSearcher
import com.syvonix.mop.plugins.maps.location.poi.search.PoiSearchCallback
import com.syvonix.mop.plugins.maps.location.poi.search.TencentPoiSearcher
import com.syvonix.mop.plugins.maps.map.model.LatLng

/**
 * The location screen choosing a place (chooseLocation): the map starts at the position the applet
 * gave, else at the first own position; the places around it (the map SDK's POI search, a page of
 * 20 at a time, the next one when the list is scrolled to its end) are listed; a tap on the map lists the places around the tapped point; a tapped
 * place is marked and selected, and the confirm button hands it back ("location_info"). The cancel
 * button or back ends the screen with no place.
 */
class ChooseController(appId: String, private val sdk: String) : IController {

    override val layoutId: Int = R.layout.fin_mop_plugins_activity_choose_location

    /**
     * Set in onCreate; everything else here assumes onCreate ran first.
     */
    private lateinit var activity: LocationActivity
    /**
     * Null until the map fragment binds, so map calls made before then are skipped.
     */
    private var mapFragment: BaseMapFragment<*>? = null
    /**
     * Lazy because it needs activity, which is first read in onCreate after it is set. Any key
     * other than baidu or amap gets the Tencent searcher.
     */
    private val searcher: AbstractPoiSearcher by lazy {
        when (sdk) {
            "baidu" -> BaiduPoiSearcher()
            "amap" -> AmapPoiSearcher(activity)
            else -> TencentPoiSearcher(activity)
        }
    }
    /**
     * A row tap selects that place; the reload row asks for the next page again.
     */
    private val adapter = PoiAdapter(onItemClick = { select(it) }, onReloadMoreClick = { searchNearby() })
    /**
     * The point whose surroundings are listed; it stays null until the first moveTo, which lets
     * the first own position centre the map.
     */
    private var center: LatLng? = null
    /**
     * The last page requested: 0 before the first search, raised before each request and lowered
     * again on failure.
     */
    private var pageNum = 0
    /**
     * True while a request is out, so scrolling does not ask for the same page twice.
     */
    private var loading = false
    private var selected: PoiItem? = null

    override fun onCreate(activity: LocationActivity, savedInstanceState: Bundle?) {
        this.activity = activity
        activity.findViewById<View>(R.id.chooseCancelTv).setOnClickListener { activity.finish() }
        activity.findViewById<View>(R.id.chooseConfirmTv).setOnClickListener { confirm() }
        activity.findViewById<RecyclerView>(R.id.choosePoiRv).apply {
            layoutManager = LinearLayoutManager(activity)
            adapter = this@ChooseController.adapter
            addOnScrollListener(object : LoadMoreScrollListener() {
                override fun onLoadMore() {
                    if (!loading && this@ChooseController.adapter.hasPoi()) {
                        searchNearby()
                    }
                }
            })
        }
        searcher.setLocationPoiCallback(object : PoiSearchCallback {
            override fun onSuccess(pois: List<PoiItem>?, city: String?) {
                loading = false
                val places = pois.orEmpty()
                // Page 1 replaces the list and later pages add to it. A full page of 20 means more
                // may follow: 20 places keep paging on, while 7 end it.
                if (pageNum == 1) {
                    adapter.replaceData(places, places.size >= 20)
                } else {
                    adapter.appendData(places, places.size >= 20)
                }
                activity.findViewById<ProgressBar>(R.id.choosePb).visibility = View.GONE
            }

            override fun onFailure(error: String?) {
                loading = false
                // Stepping back lets the next request, from scrolling or the reload row, ask for
                // the same page again.
                pageNum--
                adapter.markLastLoaded()
                activity.findViewById<ProgressBar>(R.id.choosePb).visibility = View.GONE
            }
        })
    }

    override fun bindMapFragment(mapFragment: BaseMapFragment<*>) {
        this.mapFragment = mapFragment
        mapFragment.updateMyLocationStyle()
        mapFragment.setMapClickListener { latitude, longitude -> moveTo(latitude, longitude) }
        // Only the first own position moves the map, and only when no position has come from the
        // applet or a tap.
        mapFragment.setMyLocationChangeListener { latitude, longitude ->
            if (center == null) {
                moveTo(latitude, longitude)
            }
        }
        mapFragment.setLocationEnabled(true)
        val intent = activity.intent
        // Both extras must be present, so the 0.0 defaults are never used.
        if (intent.hasExtra("latitude") && intent.hasExtra("longitude")) {
            moveTo(intent.getDoubleExtra("latitude", 0.0), intent.getDoubleExtra("longitude", 0.0))
        }
    }

    /** Centres the map on the position and lists the places around it, with nothing selected. */
    private fun moveTo(latitude: Double, longitude: Double) {
        // Any earlier selection is dropped, so confirm does nothing until a new place is tapped.
        center = LatLng(latitude, longitude)
        selected = null
        activity.findViewById<TextView>(R.id.chooseConfirmTv).isEnabled = false
        mapFragment?.clearMarkers()
        mapFragment?.moveCamera(latitude, longitude, DEFAULT_ZOOM)
        // Resetting to 0 makes searchNearby ask for page 1, which the callback treats as a fresh
        // list.
        pageNum = 0
        searchNearby()
    }

    private fun searchNearby() {
        // Does nothing before a centre exists, so pageNum is not advanced then.
        val location = center ?: return
        pageNum++
        loading = true
        activity.findViewById<ProgressBar>(R.id.choosePb).visibility = View.VISIBLE
        searcher.searchLocationPoi(location, pageNum)
    }

    private fun select(poi: PoiItem) {
        selected = poi
        mapFragment?.setSelectedMarker(poi.latitude, poi.longitude, R.drawable.fin_mop_plugins_map_marker)
        // A null zoom keeps the current zoom while the map centres on the place.
        mapFragment?.moveCamera(poi.latitude, poi.longitude, null)
        activity.findViewById<TextView>(R.id.chooseConfirmTv).isEnabled = true
    }

    private fun confirm() {
        // Pressing confirm with no selection does nothing; the button is disabled in that state
        // anyway.
        val poi = selected ?: return
        val location = LocationInfo(poi.latitude, poi.longitude, null, poi.name, poi.address)
        activity.setResult(Activity.RESULT_OK, Intent().putExtra("location_info", location))
        activity.finish()
    }

    override fun onBackPressed(): Boolean = false

    /** Nothing to pick up again: the map keeps its own-position layer on. */
    override fun onResume() {
    }

    override fun onDestroy() {
        // Passes the end of the screen on to the searcher.
        searcher.destroy()
    }

    private companion object {
        /**
         * The zoom moveTo uses whenever it centres the map.
         */
        const val DEFAULT_ZOOM = 16f
    }
}

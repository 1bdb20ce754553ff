/*
 * Fills the show-place screen from the LocationInfo the activity was started with. Once
 * bindMapFragment hands over the map, it marks that place and turns the own-position layer on. The
 * map reference is kept from bindMapFragment until onDestroy so the my-position button can use it.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen.controller

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.location.chooseopen.BaseMapFragment
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationActivity
import com.syvonix.mop.plugins.maps.location.info.LocationInfo

/**
 * The location screen showing a place (openLocation): its name and address under the map, a
 * marker on it and the camera on it at the applet's scale; the own-position layer is on, and the
 * "my position" button moves the camera to the last own position.
 */
class ViewLocationController(appId: String, sdk: String) : IController {

    override val layoutId: Int = R.layout.fin_mop_plugins_activity_view_location

    private lateinit var activity: LocationActivity
    private var mapFragment: BaseMapFragment<*>? = null
    /**
     * Read from the intent on every access, so a missing extra leaves both labels empty and the
     * map with no marker and no camera move.
     */
    private val location: LocationInfo? get() = activity.intent.getParcelableExtra("location_info")

    override fun onCreate(activity: LocationActivity, savedInstanceState: Bundle?) {
        this.activity = activity
        activity.findViewById<TextView>(R.id.viewNameTv).text = location?.name
        activity.findViewById<TextView>(R.id.viewAddressTv).text = location?.address
        activity.findViewById<View>(R.id.viewBackTv).setOnClickListener { activity.finish() }
        activity.findViewById<View>(R.id.viewMyLocationTv).setOnClickListener {
            // Does nothing before bindMapFragment, after onDestroy, or while the map knows no own
            // position.
            mapFragment?.getMyLocation()?.let { mapFragment?.moveCamera(it.latitude, it.longitude, null) }
        }
    }

    override fun bindMapFragment(mapFragment: BaseMapFragment<*>) {
        this.mapFragment = mapFragment
        // The style is applied first; the own-position layer is only switched on at the end.
        mapFragment.updateMyLocationStyle()
        location?.let {
            mapFragment.addMarker(it.latitude, it.longitude)
            mapFragment.moveCamera(it.latitude, it.longitude, it.scale)
        }
        mapFragment.setLocationEnabled(true)
    }

    override fun onBackPressed(): Boolean = false

    /** Nothing to pick up again: the map keeps its own-position layer on. */
    override fun onResume() {
    }

    override fun onDestroy() {
        mapFragment = null
    }
}

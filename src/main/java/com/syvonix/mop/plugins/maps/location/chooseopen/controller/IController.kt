/*
 * Declares the hooks that LocationActivity calls on its current mode, so that one activity serves
 * both choosing a place and showing one. Each implementation brings its own screen through
 * layoutId.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen.controller

import android.os.Bundle
import com.syvonix.mop.plugins.maps.location.chooseopen.BaseMapFragment
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationActivity

/**
 * What the location screen does in one of its modes (choosing a place or showing one): its layout,
 * its views once made, the map once its view exists, the back press (true when taken) and the
 * screen's resume and end.
 */
interface IController {

    val layoutId: Int

    fun onCreate(activity: LocationActivity, savedInstanceState: Bundle?)

    /**
     * Called once the map fragment exists; an implementation keeps it for later taps.
     */
    fun bindMapFragment(mapFragment: BaseMapFragment<*>)

    fun onBackPressed(): Boolean

    fun onResume()

    fun onDestroy()
}

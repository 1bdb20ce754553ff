/*
 * Supplies an Android TypeEvaluator so that a ValueAnimator can animate a LatLng value.
 */
package com.syvonix.mop.plugins.maps.map.navigation

import android.animation.TypeEvaluator
import com.syvonix.mop.plugins.maps.map.model.LatLng

/** Moves a coordinate in a straight line from the start to the end value as an animation runs. */
class LatLngEvaluator : TypeEvaluator<LatLng> {

    override fun evaluate(fraction: Float, startValue: LatLng, endValue: LatLng): LatLng {
        // Each axis is interpolated on its own. For example, fraction 0.5 between latitudes 30 and
        // 32 gives 31.
        return LatLng(startValue.latitude + (endValue.latitude - startValue.latitude) * fraction,
                startValue.longitude + (endValue.longitude - startValue.longitude) * fraction)
    }
}

/*
 * Animation listeners that drive SDK markers. Two of them copy each animated value onto a marker
 * through MarkerUtils, one for position and one for rotation. The third answers the applet's
 * callback when the animation ends. All three work on an untyped SDK marker, so any provider's
 * marker can be animated through the same ValueAnimator plumbing.
 */
package com.syvonix.mop.plugins.maps.map

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.navigation.MarkerUtils

/** Moves an SDK marker to each point a position animation gives. */
internal class MarkerPositionUpdater(private val marker: Any) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        // The cast needs the animator to produce LatLng values, for example one built with
        // ofObject and a LatLng evaluator; any other value type makes this cast throw.
        MarkerUtils.setMarkerPosition(marker, animation.animatedValue as LatLng)
    }
}

/** Turns an SDK marker to each angle (degrees) a rotation animation gives. */
internal class MarkerRotationUpdater(private val marker: Any) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        // The value is read as a Float, which is what an animator built with ofFloat produces.
        MarkerUtils.setMarkerRotation(marker, animation.animatedValue as Float)
    }
}

/** Answers a marker's move (translateMarker, marker [markerId]) once its animation has ended. */
internal class MoveAnimationListener(private val callback: ICallback, private val markerId: Long?) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        // Android also calls onAnimationEnd after cancel(), so a cancelled move still reports
        // success.
        callback.onSuccess(null)
    }
}

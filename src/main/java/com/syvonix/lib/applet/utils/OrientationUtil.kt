/*
 * Locks an activity to portrait by setting its requested orientation, which the system keeps
 * across device rotations.
 */
package com.syvonix.lib.applet.utils

import android.app.Activity
import android.content.pm.ActivityInfo

/** The orientation of the SDK's own screens. */
object OrientationUtil {

    /** Keeps [activity] in portrait, as the SDK's own screens are laid out. */
    fun configOrientation(activity: Activity) {
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }
}

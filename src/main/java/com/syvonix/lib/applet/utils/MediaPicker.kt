/*
 * Builds one GET_CONTENT intent for the requested mime types and starts it for a result. It starts
 * from the fragment when one is given, so the result reaches that fragment. The three public
 * choosers differ only in the mime types they pass. A missing picker app is reported through
 * onFail instead of throwing.
 */
package com.syvonix.lib.applet.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import androidx.fragment.app.Fragment

/**
 * Opens the system's picker for images and videos from the device's albums; the picks come back
 * to the screen's onActivityResult under the request code given (one pick in the result's data,
 * several in its clip data).
 */
object MediaPicker {

    /** Picks images; [multiple] lets the user pick several. [onFail] runs when no picker is there. */
    fun chooseImage(activity: Activity, multiple: Boolean, requestCode: Int, fragment: Fragment?, onFail: () -> Unit) =
        pick(activity, arrayOf("image/*"), multiple, requestCode, fragment, onFail)

    /** Picks videos, as [chooseImage]. */
    fun chooseVideo(activity: Activity, multiple: Boolean, requestCode: Int, fragment: Fragment?, onFail: () -> Unit) =
        pick(activity, arrayOf("video/*"), multiple, requestCode, fragment, onFail)

    /** Picks images and videos together, as [chooseImage]. */
    fun chooseImageAndVideo(activity: Activity, multiple: Boolean, requestCode: Int, fragment: Fragment?, onFail: () -> Unit) =
        pick(activity, arrayOf("image/*", "video/*"), multiple, requestCode, fragment, onFail)

    /** Started from [fragment] when given (its onActivityResult gets the picks), else from [activity]. */
    private fun pick(
        activity: Activity,
        mimeTypes: Array<String>,
        multiple: Boolean,
        requestCode: Int,
        fragment: Fragment?,
        onFail: () -> Unit
    ) {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(if (mimeTypes.size == 1) mimeTypes[0] else "*/*")
            .putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple)
        // Only ActivityNotFoundException is caught, so onFail runs just when no app handles the
        // intent; other exceptions propagate.
        try {
            if (fragment != null) {
                // The fragment's own startActivityForResult routes the result to the fragment's
                // onActivityResult under the same request code.
                @Suppress("DEPRECATION")
                fragment.startActivityForResult(intent, requestCode)
            } else {
                activity.startActivityForResult(intent, requestCode)
            }
        } catch (e: ActivityNotFoundException) {
            onFail()
        }
    }
}

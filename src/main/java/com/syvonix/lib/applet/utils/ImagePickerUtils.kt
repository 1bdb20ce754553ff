/*
 * Gates the image picker behind the storage permission. The permission helper opens the picker on
 * grant, and every refusal path, including a request the system won't show, ends in the same
 * onFail.
 */
package com.syvonix.lib.applet.utils

import android.app.Activity
import androidx.fragment.app.Fragment
import com.syvonix.lib.applet.modules.ext.withWriteStoragePermissionsCompat

/** Picking images from the albums once the storage permission the system needs for it is held. */
object ImagePickerUtils {

    /**
     * Asks for the storage permission where the system needs it, then opens the image picker as
     * [MediaPicker.chooseImage] does; [onFail] runs when the permission is refused or no picker is
     * there.
     */
    fun runWithWriteStoragePermission(
        activity: Activity,
        multiple: Boolean,
        requestCode: Int,
        fragment: Fragment?,
        onFail: () -> Unit
    ) {
        // onFail is also handed to MediaPicker, so the same callback covers the case where no app
        // can handle the pick intent.
        activity.withWriteStoragePermissionsCompat(
            onGranted = { MediaPicker.chooseImage(activity, multiple, requestCode, fragment, onFail) },
            onDenied = { onFail() },
            onDisabledRequest = onFail
        )
    }
}

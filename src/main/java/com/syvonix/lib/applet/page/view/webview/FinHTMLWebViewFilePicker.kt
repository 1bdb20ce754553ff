/*
 * Keeps at most one waiting callback of each kind. A new request first answers any earlier one
 * with null and then starts the picker for a result. onActivityResult answers whichever callback
 * is waiting and clears both. Each callback is therefore answered once: with files, with null on
 * cancel, or with null when no picker app exists (except in onShowFileChooser, where a missing
 * picker gives false instead).
 */
package com.syvonix.lib.applet.page.view.webview

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient

/**
 * The file chooser of an H5 page's `<input type="file">`: opens the system's picker from
 * [activity] and hands the files chosen (none when cancelled) to the page's callback once the
 * activity's result comes back through [onActivityResult].
 */
class FinHTMLWebViewFilePicker(private val activity: Activity) {

    private var filesCallback: ValueCallback<Array<Uri>>? = null
    private var fileCallback: ValueCallback<Uri>? = null

    /** The page asks for files as [params] say; false when no picker could be opened. */
    fun onShowFileChooser(callback: ValueCallback<Array<Uri>>, params: WebChromeClient.FileChooserParams): Boolean {
        // An earlier request that is still waiting receives null, so it is not left unanswered.
        filesCallback?.onReceiveValue(null)
        filesCallback = callback
        return try {
            activity.startActivityForResult(params.createIntent(), REQUEST_CODE)
            true
        } catch (e: ActivityNotFoundException) {
            filesCallback = null
            // Returning false tells the web view the chooser did not open; the callback is dropped
            // without being called.
            false
        }
    }

    /** The older web views' form: one file of [acceptType] ("" or none: any). */
    fun openFileChooser(callback: ValueCallback<Uri>, acceptType: String?) {
        fileCallback?.onReceiveValue(null)
        fileCallback = callback
        val intent = Intent(Intent.ACTION_GET_CONTENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(acceptType?.takeIf { it.isNotEmpty() } ?: "*/*")
        try {
            activity.startActivityForResult(Intent.createChooser(intent, null), REQUEST_CODE)
        } catch (e: ActivityNotFoundException) {
            fileCallback = null
            callback.onReceiveValue(null)
        }
    }

    /** The picker's result: the files chosen go to the waiting callback; other requests are not ours. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_CODE) {
            return
        }
        // parseResult yields the chosen uris, or null when the picker was cancelled.
        filesCallback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data))
        // The older form gets its single uri only on RESULT_OK.
        fileCallback?.onReceiveValue(if (resultCode == Activity.RESULT_OK) data?.data else null)
        filesCallback = null
        fileCallback = null
    }

    private companion object {
        /**
         * Both forms share this code, and results with any other request code belong to other
         * callers of the activity.
         */
        const val REQUEST_CODE = 0x4f1c
    }
}

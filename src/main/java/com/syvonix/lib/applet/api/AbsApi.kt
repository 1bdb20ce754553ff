/*
 * Gives extension APIs an empty onActivityResult, so only an API that starts an activity needs to
 * override it.
 */
package com.syvonix.lib.applet.api

import android.content.Intent
import com.syvonix.lib.applet.interfaces.IApi
import com.syvonix.lib.applet.interfaces.ICallback

/**
 * Base of the host's extension APIs: subclasses name their APIs and serve them; activity results
 * are theirs to handle, ignored by default.
 */
abstract class AbsApi : IApi {

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {
    }
}

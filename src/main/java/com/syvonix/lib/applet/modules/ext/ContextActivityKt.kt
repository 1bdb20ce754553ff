/*
 * Finds the activity behind a possibly wrapped context, and the applet id of an activity.
 */
package com.syvonix.lib.applet.modules.ext

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import com.syvonix.lib.applet.main.FinAppHomeActivity

/*
 * The screen behind a context: views and dialogs get wrapped contexts, the APIs need their
 * activity.
 */

/** The activity this context is or wraps; null when it wraps none. */
fun Context.toActivity(): Activity? {
    var context: Context? = this
    // Peels ContextWrapper layers one at a time until an Activity turns up. A base context that is
    // not a wrapper ends the loop, giving null.
    while (context != null) {
        if (context is Activity) return context
        context = (context as? ContextWrapper)?.baseContext
    }
    return null
}

/** The id of the applet this screen runs; "" when it runs none. */
fun Activity.getCurrentAppId(): String = (this as? FinAppHomeActivity)?.getAppId().orEmpty()

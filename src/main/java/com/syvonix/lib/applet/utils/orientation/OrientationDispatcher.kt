/*
 * Base class for keyboard sources. It holds the observers plus the last orientation and keyboard
 * height, and dispatchChange notifies observers only of values that differ from those, orientation
 * first. The height starts at -1, so the first report of any height, including 0, is passed on.
 */
package com.syvonix.lib.applet.utils.orientation

import android.app.Activity
import com.syvonix.lib.applet.modules.ext.notifyObservers
import com.syvonix.lib.applet.page.ScrollListener
import java.util.LinkedList

@Suppress("unused")
internal abstract class OrientationDispatcher(activity: Activity) : OrientationSource {

    private val observers = LinkedList<ScrollListener>()

    private var orientation: Int = activity.resources.configuration.orientation

    private var keyboardHeight: Int = -1

    override fun addObserver(observer: ScrollListener) {
        // Duplicates are ignored, so each observer is notified at most once per change.
        if (!observers.contains(observer)) {
            observers.add(observer)
        }
    }

    override fun getKeyboardHeight(): Int = keyboardHeight

    override fun removeObserver(observer: ScrollListener) {
        if (observers.contains(observer)) {
            observers.remove(observer)
        }
    }

    open fun dispatchChange(keyboardHeight: Int, orientation: Int, isShow: Boolean) {
        if (orientation != this.orientation) {
            // onScroll gets the old orientation and then the new one, before the stored value is
            // updated.
            observers.notifyObservers {
                it.onScroll(this@OrientationDispatcher.orientation, orientation)
            }
            this.orientation = orientation
        }
        if (this.keyboardHeight != keyboardHeight) {
            observers.notifyObservers {
                it.onScrollWithFlag(keyboardHeight, orientation, isShow)
            }
            this.keyboardHeight = keyboardHeight
        }
    }

}

/*
 * Receives a surface to draw into, and later hears when that surface is destroyed.
 */
package com.syvonix.lib.applet.interfaces

import android.view.Surface

/** A view that can draw into a surface it is handed (an embedded widget's) instead of its own. */
interface IRendererView {

    fun setSurface(surface: Surface)

    fun destroySurface(surface: Surface)
}

/*
 * Gives each applet screen one canvas registry, obtained through InstanceCache by activity, and
 * every lookup locks on the map.
 */
package com.syvonix.lib.applet.page.components.canvas

import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.utils.InstanceCache

/** The canvas components of an applet screen's pages, by canvas id. */
class CanvasManager private constructor() {

    /**
     * The map is its own lock, and reads synchronize on it.
     */
    private val canvases = HashMap<String, ICanvas>()

    /** The canvas with [canvasId], null when no page has one. */
    fun getCanvas(canvasId: String): ICanvas? = synchronized(canvases) { canvases[canvasId] }

    companion object {
        /**
         * It holds one manager per screen, kept through InstanceCache.
         */
        private val managers = HashMap<String, CanvasManager>()

        /** The screen's manager. */
        fun obtain(activity: FinAppHomeActivity): CanvasManager = InstanceCache.getInstance(activity, managers) { CanvasManager() }
    }
}

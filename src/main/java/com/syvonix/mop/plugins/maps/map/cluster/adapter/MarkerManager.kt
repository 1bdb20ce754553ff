/*
 * Base for an SDK's marker bookkeeping in clustering. The cluster manager fills the two hooks, the
 * subclass's setupMapListeners forwards map taps into them, and each MarkerCollection created here
 * removes its markers through this manager's removeMarker. A collection holds only markers added
 * through it.
 */
package com.syvonix.mop.plugins.maps.map.cluster.adapter

/**
 * The map-side half of clustering for one map SDK ([M] its marker, [O] its marker options): it
 * listens to the map's marker and info-window taps and hands them to the cluster manager, and
 * keeps the markers it drew in collections.
 */
abstract class MarkerManager<M, O> {

    /** Set by the cluster manager: a marker tap; true when it was handled. */
    var onMarkerClick: ((M) -> Boolean)? = null

    /** Set by the cluster manager: a tap on a marker's info window. */
    var onInfoWindowClick: ((M) -> Unit)? = null

    /** Hooks the map's marker and info-window listeners to [handleMarkerClick]/[handleInfoWindowClick]. */
    abstract fun setupMapListeners()

    /**
     * Each call returns a new, empty collection bound to this manager as an inner class.
     */
    abstract fun newMarkerFactory(): MarkerCollection

    /** Takes [marker] off the map. */
    abstract fun removeMarker(marker: M)

    fun handleMarkerClick(marker: M): Boolean {
        // Returns false when no hook is set, which leaves the tap unhandled.
        return onMarkerClick?.invoke(marker) ?: false
    }

    fun handleInfoWindowClick(marker: M) {
        onInfoWindowClick?.invoke(marker)
    }

    /** Markers drawn from options (and the model marker they show, if any), kept until cleared. */
    abstract inner class MarkerCollection {
        /**
         * Not synchronized; markers hands out a copy, so callers can iterate it while the list
         * changes.
         */
        private val markerList = mutableListOf<M>()

        val markers: Collection<M>
            get() = markerList.toList()

        /** Draws [opts] (with the model [marker]'s own look, when given) and keeps the marker. */
        abstract fun addOrUpdateMarker(opts: O, marker: com.syvonix.mop.plugins.maps.map.model.Marker?): M

        /**
         * Open so SDK collections record the markers they create through super.add.
         */
        open fun add(marker: M) {
            markerList.add(marker)
        }

        fun contains(marker: M): Boolean = markerList.contains(marker)

        fun remove(marker: M) {
            // A marker is removed from the map only if this collection tracked it, so unknown or
            // already-removed markers are left alone.
            if (markerList.remove(marker)) {
                removeMarker(marker)
            }
        }

        fun clear() {
            // Every tracked marker is taken off the map first, then the list is emptied.
            markerList.forEach { removeMarker(it) }
            markerList.clear()
        }
    }
}

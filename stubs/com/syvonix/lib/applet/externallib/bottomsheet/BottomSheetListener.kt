// Stands in for the bottom-sheet library that the SDK bundles under its own package (an outside
// library that no registry serves): the listener of a sheet's life.
package com.syvonix.lib.applet.externallib.bottomsheet

import android.view.MenuItem

/** Told when a [BottomSheet] shows, when one of its items is picked, and when it goes away. */
interface BottomSheetListener {

    fun onSheetShown(bottomSheet: BottomSheet, `object`: Any?)

    fun onSheetItemSelected(bottomSheet: BottomSheet, menuItem: MenuItem, `object`: Any?)

    /** [dismissEvent]: [BottomSheet.DISMISS_EVENT_ITEM_SELECTED] after a pick, else [BottomSheet.DISMISS_EVENT_CANCELED]. */
    fun onSheetDismissed(bottomSheet: BottomSheet, `object`: Any?, dismissEvent: Int)
}

/*
 * Holds one POI row and routes taps on it: the bind methods record which entry the row shows, and
 * a single click listener reads that entry at tap time. Regular entries go to onItemClick; the
 * load-more entry calls onReloadMoreClick only once canReload is true.
 */
package com.syvonix.mop.plugins.maps.location.poi

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.location.info.PoiItem

class PoiViewHolder(
    itemView: View,
    private val onItemClick: (PoiItem) -> Unit,
    private val onReloadMoreClick: () -> Unit
) : RecyclerView.ViewHolder(itemView) {

    private val nameTextView: TextView = itemView.findViewById(R.id.nameTv)
    private val addressTextView: TextView = itemView.findViewById(R.id.addressTv)
    private val progressBar: ProgressBar = itemView.findViewById(R.id.progressBar)
    private val moreTextView: TextView = itemView.findViewById(R.id.textView)
    private var selectedPoi: PoiItem? = null

    init {
        itemView.setOnClickListener {
            // Taps before any bind are ignored; after rebinding, the same listener reports the new
            // entry.
            val p = selectedPoi ?: return@setOnClickListener
            if (p.itemType != PoiAdapter.ITEM_TYPE_LOAD_MORE) {
                onItemClick.invoke(p)
            } else {
                // While canReload is false the row shows a spinner, so taps do nothing.
                if (p.canReload) {
                    onReloadMoreClick.invoke()
                }
            }
        }
    }

    fun bindPoi(poi: PoiItem) {
        selectedPoi = poi
        nameTextView.setText(poi.name)
        addressTextView.setText(poi.address)
    }

    fun bindNameOnly(poi: PoiItem) {
        selectedPoi = poi
        // Name-only rows show title rather than name; the adapter has already hidden the address
        // view.
        nameTextView.setText(poi.title)
    }

    fun setSelectedPoi(poi: PoiItem) {
        selectedPoi = poi
    }

    fun bindLoadState(poi: PoiItem) {
        selectedPoi = poi
        if (poi.canReload) {
            progressBar.visibility = View.GONE
            moreTextView.setText(R.string.fin_mop_plugins_view_more_location)
        } else {
            progressBar.visibility = View.VISIBLE
            moreTextView.setText(R.string.fin_mop_plugins_searching_near_location)
        }
    }
}

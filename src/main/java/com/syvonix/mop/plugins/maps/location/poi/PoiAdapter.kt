/*
 * Shows POI entries in a RecyclerView, picking one of four view types from each entry's itemType
 * and leaving binding and clicks to PoiViewHolder. The adapter owns one mutable list. replaceData
 * rebuilds it and appendData extends it; each first drops the load-more entry and adds one back at
 * the end when hasMore is set. markLastLoaded sets that entry's canReload, and every change ends
 * in notifyDataSetChanged.
 */
package com.syvonix.mop.plugins.maps.location.poi

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.location.info.PoiItem
import com.syvonix.mop.plugins.maps.util.display.DensityUtils

class PoiAdapter(private val onItemClick: (PoiItem) -> Unit,
                 private val onReloadMoreClick: () -> Unit) : RecyclerView.Adapter<PoiViewHolder>() {

    companion object {
        // Item type of the trailing "load more" entry
        const val ITEM_TYPE_LOAD_MORE = -1

        // View types
        private const val VIEW_TYPE_POI = 0
        private const val VIEW_TYPE_NO_LOCATION = 1
        private const val VIEW_TYPE_NAME_ONLY = 2
        private const val VIEW_TYPE_LOAD_MORE = 3
    }

    private val data: MutableList<PoiItem> by lazy { mutableListOf<PoiItem>() }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun getItemViewType(position: Int): Int {
        val item = getItem(position)
        // itemType 0 maps to no-location, 1 to name-only and 2 to a full POI row;
        // ITEM_TYPE_LOAD_MORE and any other value give the load-more row.
        return when (item.itemType) {
            0 -> VIEW_TYPE_NO_LOCATION
            1 -> VIEW_TYPE_NAME_ONLY
            2 -> VIEW_TYPE_POI
            else -> VIEW_TYPE_LOAD_MORE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PoiViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view: View =
            if (viewType == VIEW_TYPE_POI || viewType == VIEW_TYPE_NO_LOCATION || viewType == VIEW_TYPE_NAME_ONLY) {
                inflater.inflate(R.layout.fin_mop_plugins_item_poi, parent, false)
            } else {
                inflater.inflate(R.layout.fin_mop_plugins_item_poi_load_more, parent, false)
            }
        // The view is styled once when it is created, not on each bind; this holds because
        // RecyclerView reuses a view only for the same view type.
        applyItemStyle(view, viewType)
        return PoiViewHolder(view, onItemClick, onReloadMoreClick)
    }

    override fun onBindViewHolder(holder: PoiViewHolder, position: Int) {
        val item = getItem(position)
        val type = getItemViewType(position)
        when (type) {
            VIEW_TYPE_POI -> {
                holder.bindPoi(item)
            }

            VIEW_TYPE_NAME_ONLY -> {
                holder.bindNameOnly(item)
            }

            // No binding is needed because applyItemStyle already set this row's label and colour;
            // the holder keeps the item only so a tap can report it.
            VIEW_TYPE_NO_LOCATION -> {
                holder.setSelectedPoi(item)
            }
            else -> {
                holder.bindLoadState(item)
            }
        }
    }

    private fun getItem(position: Int): PoiItem {
        return data[position]
    }

    /**
     * Null or empty data leaves the list empty with no load-more entry, even if hasMore is true.
     * Example: three items with hasMore true give four rows, the last being load-more.
     */
    fun replaceData(data: List<PoiItem>?, hasMore: Boolean) {
        removeLastLoadMore()
        this.data.clear()
        if (data?.isNotEmpty() == true) {
            this.data.addAll(data)
            if (hasMore) {
                this.data.add(
                    PoiItem(
                        itemType = ITEM_TYPE_LOAD_MORE
                    )
                )
            }
        }
        notifyDataSetChanged()
    }

    /**
     * True only while a load-more entry is present anywhere in the list.
     */
    fun hasPoi(): Boolean {
        return data.lastOrNull {
            it.itemType == ITEM_TYPE_LOAD_MORE
        } != null
    }

    /**
     * Unlike replaceData, an empty page with hasMore true still leaves a load-more entry. Example:
     * a, b, load-more plus c with hasMore false gives a, b, c.
     */
    fun appendData(data: List<PoiItem>?, hasMore: Boolean) {
        removeLastLoadMore()
        if (data?.isNotEmpty() == true) {
            this.data.addAll(data)
        }
        if (hasMore) {
            this.data.add(
                PoiItem(
                    itemType = ITEM_TYPE_LOAD_MORE
                )
            )
        }
        notifyDataSetChanged()
    }

    /**
     * Lets the holder show the view-more text and accept a reload tap; with no load-more entry
     * nothing changes and no refresh is sent.
     */
    fun markLastLoaded() {
        if (data.isNotEmpty()) {
            val lastItem = data.lastOrNull { it.itemType == ITEM_TYPE_LOAD_MORE }
            lastItem?.apply {
                canReload = true
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Keeps at most one load-more entry as pages arrive; the refresh is sent even if nothing was
     * removed.
     */
    private fun removeLastLoadMore() {
        if (data.isNotEmpty()) {
            val lastItem = data.lastOrNull { it.itemType == ITEM_TYPE_LOAD_MORE }
            lastItem?.apply {
                data.remove(lastItem)
            }
        }
        notifyDataSetChanged()
    }

    /**
     * Name-only and no-location rows lose the address line and get 6dp vertical margins on the
     * name; no-location also gets a fixed blue label. Other types keep the inflated layout.
     */
    private fun applyItemStyle(itemView: View, viewType: Int) {
        when (viewType) {
            VIEW_TYPE_NAME_ONLY, VIEW_TYPE_NO_LOCATION -> {
                val margin = DensityUtils.dpToPx(itemView.context, 6)
                itemView.findViewById<TextView>(R.id.nameTv).apply {
                    val params = layoutParams as LinearLayout.LayoutParams
                    params.topMargin = margin
                    params.bottomMargin = margin
                }
                itemView.findViewById<TextView>(R.id.addressTv).visibility = View.GONE
                if (viewType == VIEW_TYPE_NO_LOCATION) {
                    itemView.findViewById<TextView>(R.id.nameTv).setTextColor(ContextCompat.getColor(itemView.context, R.color.fin_mop_plugins_text_blue))
                    itemView.findViewById<TextView>(R.id.nameTv).setText(R.string.fin_mop_plugins_do_not_show_location)
                } else {
                    itemView.findViewById<TextView>(R.id.nameTv).setTextColor(ContextCompat.getColor(itemView.context, R.color.fin_mop_plugins_color_text_black))
                }
            }
        }
    }
}

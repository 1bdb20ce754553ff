/*
 * Two row binders for the cast popup's multitype list: one draws device rows with a check mark and
 * a tap handler, the other draws title rows with a loading spinner. Each holder finds its views
 * once when it is made. onCreateViewHolder inflates the row's layout, and onBindViewHolder fills
 * it from the item each time a row is reused.
 */
package com.syvonix.lib.applet.media.video.cast.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.widget.multitype.ItemViewBinder

/** Shows a [CastDeviceItem] (its name, checked when selected); a tap hands the item to [onClick]. */
class CastDeviceItemViewBinder(private val onClick: (CastDeviceItem) -> Unit) :
    ItemViewBinder<CastDeviceItem, CastDeviceItemViewBinder.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tv_fin_cast_device_name)
        val check: View = view.findViewById(R.id.iv_fin_cast_device_check)
    }

    /**
     * The row is not attached to the parent here (false), because the RecyclerView attaches it
     * itself.
     */
    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): Holder =
        Holder(inflater.inflate(R.layout.fin_applet_cast_item_device, parent, false))

    override fun onBindViewHolder(holder: Holder, item: CastDeviceItem) {
        holder.name.text = item.name
        // Visibility is set on every bind because holders are recycled, so a reused row can't keep
        // an earlier item's check mark.
        holder.check.visibility = if (item.isSelected) View.VISIBLE else View.GONE
        // The listener is replaced on each bind, so a recycled row hands over the item it shows
        // now.
        holder.itemView.setOnClickListener { onClick(item) }
    }
}

/** Shows a [CastTitleItem]: its title, and a spinner while it is loading. */
class CastTitleItemViewBinder : ItemViewBinder<CastTitleItem, CastTitleItemViewBinder.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.tv_fin_cast_title)
        val loading: View = view.findViewById(R.id.pb_fin_cast_title_loading)
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): Holder =
        Holder(inflater.inflate(R.layout.fin_applet_cast_item_title, parent, false))

    override fun onBindViewHolder(holder: Holder, item: CastTitleItem) {
        holder.title.text = item.title
        // As with device rows, the spinner is reset on every bind, so a recycled row doesn't keep
        // an earlier item's spinner.
        holder.loading.visibility = if (item.isLoading) View.VISIBLE else View.GONE
    }
}

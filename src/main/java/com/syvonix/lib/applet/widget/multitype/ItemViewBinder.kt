/*
 * A binder creates a holder once per view type, then fills it again for each item shown.
 */
package com.syvonix.lib.applet.widget.multitype

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/** Makes and fills the rows of one item type [T] of a [MultiTypeAdapter]. */
abstract class ItemViewBinder<T, VH : RecyclerView.ViewHolder> {

    abstract fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): VH

    abstract fun onBindViewHolder(holder: VH, item: T)
}

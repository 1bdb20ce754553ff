/*
 * Uses the index of a registration as the view type. An item's type is the first registered class
 * it is an instance of, and that index picks the binder that creates and binds its row.
 */
package com.syvonix.lib.applet.widget.multitype

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * A list adapter whose items may be of several classes: each class is [register]ed with the
 * [ItemViewBinder] that makes and fills its rows.
 */
class MultiTypeAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Kept parallel to binders: index i in each list belongs to the same registration.
     */
    private val classes = mutableListOf<Class<*>>()
    private val binders = mutableListOf<ItemViewBinder<*, *>>()
    private var items: List<Any> = emptyList()

    /** Rows for items of [cls] are made by [binder]. */
    fun <T> register(cls: Class<T>, binder: ItemViewBinder<T, *>) {
        classes.add(cls)
        binders.add(binder)
    }

    /** The items shown, in order (the list itself is kept, so changes to it show on a notify). */
    fun setItems(items: List<Any>) {
        this.items = items
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        // Order matters: a superclass registered before a subclass also claims the subclass's
        // items.
        val index = classes.indexOfFirst { it.isInstance(item) }
        // An item of an unregistered class throws IllegalStateException here.
        check(index >= 0) { "no binder registered for ${item.javaClass.name}" }
        return index
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        binders[viewType].onCreateViewHolder(LayoutInflater.from(parent.context), parent)

    /**
     * The cast holds because the binder at this index was registered for a class that the item is
     * an instance of.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (binders[getItemViewType(position)] as ItemViewBinder<Any, RecyclerView.ViewHolder>)
            .onBindViewHolder(holder, items[position])
    }
}

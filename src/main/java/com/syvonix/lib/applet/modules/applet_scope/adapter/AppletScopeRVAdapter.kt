/*
 * Shows a list of AppletScopeBean permission entries, using a location row layout for foreground
 * and background location scopes and a switch row for every other scope. A switch row writes its
 * new state into its bean as ALLOW or DISALLOW and then passes that bean to the callback. A
 * location row shows a short status label and sends taps to AppletScopeLocationClickListener,
 * along with this adapter and the row's position. The list field is a public var, and the count,
 * view type and bind calls all read it directly.
 */
package com.syvonix.lib.applet.modules.applet_scope.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.callback.AppletScopeCheckCallback
import com.syvonix.lib.applet.modules.ext.AppletTextUtils

/**
 * The callback receives each bean right after a switch row has changed that bean's status.
 */
class AppletScopeRVAdapter(
    private val appId: String,
    var list: List<AppletScopeBean>,
    val callback: AppletScopeCheckCallback
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * View type codes. getItemViewType returns them and onCreateViewHolder and onBindViewHolder
     * branch on them, so all three must agree.
     */
    companion object {
        private const val VIEW_TYPE_NORMAL = 0
        private const val VIEW_TYPE_LOCATION = 1
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * A bean for which either location check is true gets VIEW_TYPE_LOCATION (1). All other beans
     * get VIEW_TYPE_NORMAL (0).
     */
    override fun getItemViewType(position: Int): Int {
        val bean = list[position]
        if (bean.isLocationScope() || bean.isLocationBackgroundScope()) {
            return VIEW_TYPE_LOCATION
        }

        return VIEW_TYPE_NORMAL
    }

    /**
     * Rows are inflated with attachToRoot false, because RecyclerView attaches the item view
     * itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val holder: RecyclerView.ViewHolder
        if (viewType == VIEW_TYPE_NORMAL) {
            val itemView = inflater.inflate(
                R.layout.fin_applet_item_applet_scope,
                parent,
                false
            )

            holder = AppletScopeViewHolder(itemView)
        } else {
            val itemView = inflater.inflate(
                R.layout.fin_applet_item_applet_scope_location,
                parent,
                false
            )

            // The same inflated view is passed as both constructor arguments.
            holder = AppletScopeLocationViewHolder(itemView, itemView)
        }

        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The type is computed again from the list, so the cast below matches the holder that
        // onCreateViewHolder made for that type.
        when (getItemViewType(position)) {
            VIEW_TYPE_NORMAL -> {
                val scopeHolder = holder as AppletScopeViewHolder
                val bean = list[position]
                scopeHolder.tvDesc.text = bean.getScopeName(scopeHolder.itemView.context)

                // A recycled switch's old listener is cleared before the check state is set, so
                // changing isChecked here does not fire for the bean that row showed before.
                scopeHolder.scopeSwitch.setOnCheckedChangeListener(null)
                scopeHolder.scopeSwitch.isChecked = bean.isAllow()
                scopeHolder.scopeSwitch.setOnCheckedChangeListener(object :
                    CompoundButton.OnCheckedChangeListener {
                    // Reads list[position] when the switch changes, using the position captured at
                    // bind time.
                    override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
                        val bean = list[position]
                        if (isChecked) {
                            bean.setStatus(AppletScopeBean.Status.ALLOW)
                        } else {
                            bean.setStatus(AppletScopeBean.Status.DISALLOW)
                        }
                        callback.onCheckChanged(bean)
                    }
                })
            }
            VIEW_TYPE_LOCATION -> {
                val itemView = holder.itemView
                val bean = list[position]
                // Short label for the current location permission state
                val textId = when {
                    // The order of checks matters. Because isAllowWhenUsing is tested before
                    // isAllow, a bean for which both return true shows the when-using label, and
                    // any unmatched state also shows it.
                    bean.isDisallow() -> R.string.fin_applet_scope_location_disallow
                    bean.isAllowWhenUsing() -> R.string.fin_applet_scope_location_allow_using_short
                    bean.isAllow() -> R.string.fin_applet_scope_location_allow_short
                    else -> R.string.fin_applet_scope_location_allow_using_short
                }

                itemView.findViewById<TextView>(R.id.tvWhen).run {
                    text = AppletTextUtils.orDefault(itemView.context.getString(textId))
                }

                // A new listener is set on every bind, so a recycled row carries the position it
                // is now bound to.
                itemView.setOnClickListener(
                    AppletScopeLocationClickListener(
                        itemView,
                        this,
                        position
                    )
                )
            }
        }
    }
}

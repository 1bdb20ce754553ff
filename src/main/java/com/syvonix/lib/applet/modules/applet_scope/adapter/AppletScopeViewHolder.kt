/*
 * View holder for one ordinary scope row.
 */
package com.syvonix.lib.applet.modules.applet_scope.adapter

import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.lib.applet.R

/** A settings row of an ordinary scope: its name and its on/off switch. */
class AppletScopeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * Both views are looked up once, when the holder is created.
     */
    val tvDesc: TextView = itemView.findViewById(R.id.tvDesc)
    val scopeSwitch: CompoundButton = itemView.findViewById(R.id.scopeSwitch)
}

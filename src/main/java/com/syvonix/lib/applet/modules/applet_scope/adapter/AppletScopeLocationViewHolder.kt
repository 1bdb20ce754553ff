package com.syvonix.lib.applet.modules.applet_scope.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** The settings row of the location scopes; [rowView] is the part that is tapped to change them. */
class AppletScopeLocationViewHolder(itemView: View, val rowView: View) : RecyclerView.ViewHolder(itemView)

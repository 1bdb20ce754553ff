/*
 * Opens a picker with three location choices. The chosen status is written to the row's bean, the
 * row is redrawn, and the adapter's callback is told.
 */
package com.syvonix.lib.applet.modules.applet_scope.adapter

import android.app.AlertDialog
import android.view.View
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean

/**
 * A tap on the location row: the user picks "while in use", "always" or "don't allow", which
 * becomes the row's scope status and is handed to the adapter's callback.
 */
class AppletScopeLocationClickListener(
    private val itemView: View,
    private val adapter: AppletScopeRVAdapter,
    private val position: Int
) : View.OnClickListener {

    override fun onClick(v: View?) {
        val context = itemView.context
        // Kept in the same order as labels, so the picked index selects the status. For example,
        // which = 1 gives ALLOW.
        val statuses = arrayOf(
            AppletScopeBean.Status.ALLOW_WHEN_USING,
            AppletScopeBean.Status.ALLOW,
            AppletScopeBean.Status.DISALLOW
        )
        val labels = arrayOf<CharSequence>(
            context.getString(R.string.fin_applet_scope_location_allow_using_short),
            context.getString(R.string.fin_applet_scope_location_allow_short),
            context.getString(R.string.fin_applet_scope_location_disallow)
        )
        AlertDialog.Builder(context)
            .setItems(labels) { dialog, which ->
                val bean = adapter.list[position]
                bean.status = statuses[which]
                // The row is redrawn before the callback hears the change.
                adapter.notifyItemChanged(position)
                adapter.callback.onCheckChanged(bean)
                dialog.dismiss()
            }
            .show()
    }
}

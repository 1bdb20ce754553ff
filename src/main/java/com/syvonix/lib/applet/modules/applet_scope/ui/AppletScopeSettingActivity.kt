/*
 * Screen that lists an applet's decided scopes and saves each toggle straight away. onCreate reads
 * the applet id and title from the intent, builds an AppletScopeManager for that id and gives its
 * scope list to the adapter. Each change coming back from the adapter is written through the
 * manager, then reported to the host's status-change handler when there is one.
 */
package com.syvonix.lib.applet.modules.applet_scope.ui

import android.app.Activity
import android.os.Bundle
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.adapter.AppletScopeRVAdapter
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.callback.AppletScopeCheckCallback
import com.syvonix.lib.applet.sdk.api.IScopeStatusChangeHandler

/**
 * The applet's scope settings (openSetting): the scopes the user has decided, each turned on or
 * off here and stored at once; the host's [IScopeStatusChangeHandler] is told each change.
 */
class AppletScopeSettingActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fin_applet_activity_applet_scope_setting)
        // A missing appId extra becomes an empty string, not null.
        val appId = intent.getStringExtra("appId").orEmpty()
        findViewById<TextView>(R.id.finTvTitle).text = intent.getStringExtra("appTitle").orEmpty()
        val scopeManager = AppletScopeManager(this, appId)
        val recyclerView = findViewById<RecyclerView>(R.id.rvScope)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = AppletScopeRVAdapter(appId, scopeManager.getAppletScopeList(true),
            object : AppletScopeCheckCallback {
                override fun onCheckChanged(bean: AppletScopeBean) {
                    // The list shows location as one merged entry; deleting first stores it in
                    // that merged form, so the separate location records can't outvote it.
                    if (bean.isLocationBackgroundScope) {
                        scopeManager.deleteAppletScope(bean)
                    }
                    scopeManager.updateAppletScope(bean)
                    // The host is told only after the change is stored; getInstance may give null,
                    // in which case the change is only stored.
                    IScopeStatusChangeHandler.getInstance(this@AppletScopeSettingActivity)
                        ?.onScopeStatusChange(this@AppletScopeSettingActivity, appId, bean.scope, bean.status)
                }
            })
    }
}

/*
 * Holds one plugin manager and one UI manager for the whole process; each is built by a
 * synchronized lazy delegate on first access and reused afterwards.
 */
package com.syvonix.mop.plugins.client

import com.syvonix.mop.plugins.impl.UiManagerImpl
import com.syvonix.mop.plugins.sdk.api.IPluginManager
import com.syvonix.mop.plugins.sdk.api.IUIManager

/**
 * 小程序插件客户端
 * @property pluginManager 插件管理器
 * @property uiManager UI管理器
 */
object FinPluginClient {

    /**
     * 插件管理器
     */
    val pluginManager: IPluginManager by lazy {
        createPluginManager()
    }

    /**
     * UI管理器
     */
    val uiManager: IUIManager by lazy { UiManagerImpl() }

}

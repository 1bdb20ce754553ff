package com.syvonix.mop.plugins.client

import com.syvonix.mop.plugins.impl.PluginManagerImpl
import com.syvonix.mop.plugins.sdk.api.IPluginManager

/** The plug-in manager of this module: the one that hands out its location and recording APIs. */
internal fun createPluginManager(): IPluginManager = PluginManagerImpl()

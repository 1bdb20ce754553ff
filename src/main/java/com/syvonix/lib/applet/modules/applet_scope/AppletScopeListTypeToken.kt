package com.syvonix.lib.applet.modules.applet_scope

import com.google.gson.reflect.TypeToken
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean

/** The type of the stored scope list, for Gson. */
internal class AppletScopeListTypeToken : TypeToken<List<AppletScopeBean>>()

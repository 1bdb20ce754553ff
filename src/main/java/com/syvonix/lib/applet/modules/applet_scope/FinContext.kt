/*
 * Looks up the host's authorization handlers through the running applet's config.
 */
package com.syvonix.lib.applet.modules.applet_scope

import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.sdk.api.IAuthRequestHandler
import com.syvonix.lib.applet.sdk.api.IAuthResultHandler

/**
 * The host's scope hooks in the applet process: the handlers whose classes the running applet's
 * [FinAppConfig] names, and that config itself, which may carry handler objects set in this process.
 */
internal object FinContext {

    /**
     * With no config, the class name passed here is null.
     */
    fun getAuthRequestHandler(): IAuthRequestHandler? =
        IAuthRequestHandler.getInstance(getEngine()?.authRequestHandlerClass)

    fun getAuthResultHandler(): IAuthResultHandler? =
        IAuthResultHandler.getInstance(getEngine()?.authResultHandlerClass)

    /**
     * Null when there is no app context or it has no config.
     */
    fun getEngine(): FinAppConfig? = FinAppEnv.appContext?.finAppConfig
}

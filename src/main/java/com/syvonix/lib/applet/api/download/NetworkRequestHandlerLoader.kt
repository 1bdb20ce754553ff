/*
 * Holds one process-wide network request handler, created by class name through reflection.
 */
package com.syvonix.lib.applet.api.download

import com.syvonix.lib.applet.sdk.api.IAppletNetWorkRequestHandler

object NetworkRequestHandlerLoader {
    private var handler: IAppletNetWorkRequestHandler? = null

    // Instantiates the handler class reflectively once and caches the result
    fun loadHandler(className: String?): IAppletNetWorkRequestHandler? {
        if (handler == null) {
            var handler: IAppletNetWorkRequestHandler? = null
            if (!className.isNullOrEmpty()) {
                try {
                    // Needs a public no-argument constructor; any failure, including a wrong type,
                    // is printed and leaves the result null.
                    handler = Class.forName(className).newInstance() as IAppletNetWorkRequestHandler
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // A null result is stored too, but the check above sees null again, so the next call
            // retries; once set, later names are ignored.
            NetworkRequestHandlerLoader.handler = handler
        }
        return handler
    }
}

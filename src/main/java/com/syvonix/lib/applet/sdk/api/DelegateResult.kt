/*
 * Reports whether a host-handled network call succeeded or failed.
 */
package com.syvonix.lib.applet.sdk.api

/**
 * How a host's [IAppletNetWorkRequestHandler] ended a call it took over: [SUCCESS] hands its
 * answer to the applet; [FAILURE] fails the call with the handler's message.
 */
enum class DelegateResult {
    SUCCESS,
    FAILURE
}

package com.syvonix.lib.applet.sdk.api

/**
 * The host's answers to what the SDK asks about its applets.
 */
interface IAppletHandler

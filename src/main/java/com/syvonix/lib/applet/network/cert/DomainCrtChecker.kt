package com.syvonix.lib.applet.network.cert

/**
 * Checks a server's certificate against the applet's stored domain certificates.
 */
class DomainCrtChecker

package com.syvonix.lib.applet.rest.model

/**
 * Body of the domain-certificate request: the applet whose domain certificates are asked for.
 */
data class DomainCrtReq(val appId: String)

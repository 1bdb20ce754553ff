package com.syvonix.lib.applet.rest.model

/**
 * The decoded certificate list the store returns for an applet's domains; a blank certificate
 * means the domain's stored one is dropped.
 */
data class DomainCrtListResp(val domains: List<Item>?) {

    /**
     * One domain with its certificate and whether it has expired.
     */
    data class Item(val domain: String?, val crt: String?, val expired: Boolean?)
}

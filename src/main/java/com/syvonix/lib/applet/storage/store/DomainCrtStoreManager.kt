package com.syvonix.lib.applet.storage.store

/**
 * Keeps the domain certificates that the store server hands out for an applet.
 */
class DomainCrtStoreManager

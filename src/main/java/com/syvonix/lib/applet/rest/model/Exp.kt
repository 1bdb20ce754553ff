package com.syvonix.lib.applet.rest.model

/**
 * The extension block sent with a batch version request; the server reads nothing from it yet.
 */
class Exp

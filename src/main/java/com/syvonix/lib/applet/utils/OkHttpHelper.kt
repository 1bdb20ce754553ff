package com.syvonix.lib.applet.utils

/**
 * The HTTP client an applet's requests go through.
 */
class OkHttpHelper

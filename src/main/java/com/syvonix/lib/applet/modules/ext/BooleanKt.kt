package com.syvonix.lib.applet.modules.ext

/**
 * True only when this value is true; null counts as false.
 */
fun Boolean?.isTrue(): Boolean = this == true

/** False or null. */
fun Boolean?.isNotTrue(): Boolean = this != true

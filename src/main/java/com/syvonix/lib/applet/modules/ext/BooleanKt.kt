package com.syvonix.lib.applet.modules.ext

/**
 * True only when this value is true; null counts as false.
 */
fun Boolean?.isTrue(): Boolean = this == true

/** False or null. */
fun Boolean?.isNotTrue(): Boolean = this != true

/** True unless this is true: false and null say "no". */
fun Boolean?.no(): Boolean = this != true

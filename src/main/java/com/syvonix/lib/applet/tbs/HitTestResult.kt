/*
 * Pairs a hit-test type code with an optional extra string.
 */
package com.syvonix.lib.applet.tbs

data class HitTestResult(val type: Int, val extra: String?)

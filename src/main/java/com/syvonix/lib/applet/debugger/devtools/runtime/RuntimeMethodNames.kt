/*
 * ignoredMethod returns an empty string, so it equals no real method name.
 */
package com.syvonix.lib.applet.debugger.devtools.runtime

/**
 * Stand-in for the DevTools protocol `Runtime` method the J2V8 debugger drops. A DevTools protocol
 * implementation can't be rebuilt here: this is the plainest type that compiles, naming no method.
 */
object RuntimeMethodNames {
    fun ignoredMethod(): String = ""
}

/*
 * Names DevTools protocol methods: the four functions each return an empty string, while
 * SWITCH_MODE wraps "Debugger.switchMode" in a Method whose method() returns it.
 */
package com.syvonix.lib.applet.debugger.devtools

/**
 * Stand-in for the DevTools protocol method names J2V8DebuggerEngine singles out. A DevTools
 * protocol implementation can't be rebuilt here: this is the plainest type that compiles, and it
 * singles out no method (each name is empty).
 */
object CdpMethods {
    /**
     * An empty name equals no real protocol method.
     */
    fun directMethod(): String = ""
    fun mirroredMethod(): String = ""
    fun observedMethod(): String = ""
    fun trackedMethod(): String = ""

    /** The IDE's protocol method that switches the debugger's mode; the remote debugger hands it on too. */
    val SWITCH_MODE = Method("Debugger.switchMode")

    /** One protocol method by its name. */
    class Method(private val name: String) {
        fun method(): String = name
    }
}

/*
 * Wraps AppletState.getName so a state's name can be had through an object call.
 */
package com.syvonix.lib.applet.main.state

/**
 * Gives the stable log name of a launch state (the names AppletState.getName lists).
 */
object AppletStateNames {

    fun nameOf(state: AppletState): String = AppletState.getName(state)
}


/*
 * Lets auth code answer without knowing which engine asked.
 */
package com.syvonix.lib.applet.tbs

/**
 * Answers an HTTP authentication request from either engine.
 */
interface HttpAuthHandler {

    fun cancel()

    fun proceed(username: String, password: String)

    fun useHttpAuthUsernamePassword(): Boolean
}

/*
 * A bound, mutable property reference to a MediaPlayerProxy's playerEnv. get and set read and
 * write the property on the proxy the reference was built with. The owner, name and JVM getter
 * signature describe that property to Kotlin reflection.
 */
package com.syvonix.lib.applet.media.video.server

import com.syvonix.lib.applet.media.video.PlayerEnv
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.reflect.KDeclarationContainer

internal class MediaPlayerProxyPlayerEnvRef(proxy: MediaPlayerProxy) : MutablePropertyReference0(proxy) {

        override fun get(): Any? {
            return (receiver as MediaPlayerProxy).playerEnv
        }

        /**
         * A value that is neither null nor a PlayerEnv fails the cast with ClassCastException.
         */
        override fun set(value: Any?) {
            (receiver as MediaPlayerProxy).playerEnv = value as PlayerEnv?
        }

        override fun getOwner(): KDeclarationContainer {
            return MediaPlayerProxy::class
        }

        override val name: String
            get() = "playerEnv"

        override fun getSignature(): String {
            return "getPlayerEnv()Lcom/syvonix/lib/applet/media/video/PlayerEnv;"
        }
    }

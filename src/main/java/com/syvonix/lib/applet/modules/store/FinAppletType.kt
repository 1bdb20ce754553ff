/*
 * Lists the build kinds an applet record can hold, each paired with the lower-camel name used in
 * stored and served records.
 */
package com.syvonix.lib.applet.modules.store

/**
 * The kind of build an applet record holds; [value] is the name the store server and the records use.
 */
enum class FinAppletType(val value: String) {
    RELEASE("release"),
    TRIAL("trial"),
    TEMPORARY("temporary"),
    REVIEW("review"),
    DEVELOPMENT("development"),
    REMOTE_DEBUG("remoteDebug");

    /**
     * parse(null) matches no entry and gives RELEASE; "remotedebug" gives REMOTE_DEBUG.
     */
    companion object {
        /** The type named by [value] (case ignored); an unknown name is a release. */
        fun parse(value: String?): FinAppletType =
            values().firstOrNull { it.value.equals(value, ignoreCase = true) } ?: RELEASE
    }
}

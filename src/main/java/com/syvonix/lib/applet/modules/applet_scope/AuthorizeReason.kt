package com.syvonix.lib.applet.modules.applet_scope

/** Why a scope dialog ended as it did. */
enum class AuthorizeReason {
    /** The user pressed allow. */
    USER_ALLOW,
    /** The user pressed deny. */
    USER_DENY
}

package com.syvonix.lib.applet.main.state.result

import com.syvonix.lib.applet.main.state.AppletBase

/** The applet the result states report on: the one the screen runs. */
internal val AppletBase.appInfo
    get() = finAppInfo

package com.syvonix.lib.applet.modules.common

import android.os.Build

/** The device's system as applets are told it: "Android" and its release, e.g. "Android 15". */
fun getAndroidSystemVersion(): String = "Android " + Build.VERSION.RELEASE

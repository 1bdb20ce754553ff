package com.syvonix.lib.applet.api

/** The outcome of one step of an API: its [data] (the reason, when it failed) and whether it [success]ed. */
data class ApiResult(val data: String, val success: Boolean)

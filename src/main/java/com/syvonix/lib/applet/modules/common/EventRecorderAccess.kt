package com.syvonix.lib.applet.modules.common

/** The SDK's one event recorder. */
fun getEventRecorder(): LoadEventRecorder = eventRecorder

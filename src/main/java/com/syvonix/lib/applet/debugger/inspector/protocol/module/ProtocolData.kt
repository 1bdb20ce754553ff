package com.syvonix.lib.applet.debugger.inspector.protocol.module

/**
 * One DevTools protocol message: its [id] (none for an event), [method] and [params].
 */
class ProtocolData(val id: Long?, val method: String, val params: Any?)

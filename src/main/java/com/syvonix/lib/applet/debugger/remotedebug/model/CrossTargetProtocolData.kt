package com.syvonix.lib.applet.debugger.remotedebug.model

/**
 * A DevTools message ([data]) as the remote debugging server routes it: tagged with the [target]
 * it comes from or goes to ("network", "runtime" or "dom").
 */
class CrossTargetProtocolData(val target: String, val data: Any?)

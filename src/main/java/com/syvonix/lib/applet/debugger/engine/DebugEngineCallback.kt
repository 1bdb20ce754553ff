package com.syvonix.lib.applet.debugger.engine

import com.syvonix.lib.applet.service.j2v8.J2V8DebuggerEngine

/**
 * Stand-in for the callback through which the DevTools dispatcher reaches the J2V8 debugger
 * engine. A DevTools protocol implementation can't be rebuilt here: this is the plainest type that
 * compiles, holding the engine.
 */
class DebugEngineCallback(val engine: J2V8DebuggerEngine)

package com.syvonix.lib.applet.service.j2v8

import android.content.Context
import android.os.Process

/** The worker thread of a game's J2V8 engine, at display priority (a game's script drives its frames). */
abstract class J2V8GameExecutor(context: Context, messageHandler: String) :
    J2V8Executor(context, messageHandler, "J2V8GameThread", Process.THREAD_PRIORITY_DISPLAY)

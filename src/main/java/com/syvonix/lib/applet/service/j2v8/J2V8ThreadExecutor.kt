package com.syvonix.lib.applet.service.j2v8

import android.content.Context
import android.os.Process

/** The worker thread of an applet's J2V8 engine, at the default thread priority. */
abstract class J2V8ThreadExecutor(context: Context, messageHandler: String) :
    J2V8Executor(context, messageHandler, "J2V8Thread", Process.THREAD_PRIORITY_DEFAULT)

package com.syvonix.lib.applet.modules.ext

import java.lang.ref.WeakReference

/**
 * What a background task sees of the object it was started for; held weakly, so a queued task
 * does not keep it alive.
 */
class AsyncContext<T>(val weakRef: WeakReference<T>)

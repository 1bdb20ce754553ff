/*
 * Abstract base for the load states; it adds nothing to AppletBase beyond passing the activity.
 */
package com.syvonix.lib.applet.main.o.loadstate

import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.state.AppletBase

internal abstract class BaseState(activity: FinAppHomeActivity) : AppletBase(activity)

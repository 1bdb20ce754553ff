/*
 * Abstract base that adds no members to AppletBase; loaders extend it.
 */
package com.syvonix.lib.applet.main.checkupdate

import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.state.AppletBase

abstract class AppletLoader(activity: FinAppHomeActivity) : AppletBase(activity)

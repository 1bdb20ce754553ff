package com.syvonix.lib.applet.api.game

import com.syvonix.lib.applet.adaptive.ActivityHooker
import com.syvonix.lib.applet.main.FinAppHomeActivity

/** The game screen's [ActivityHooker], through which a game module hears of configuration changes. */
internal fun createHookFragment(activity: FinAppHomeActivity): ActivityHooker = ActivityHooker.of(activity)

package com.syvonix.lib.applet.media.video

import android.content.Context

/** What a player's media player works in: the [context] it opens sources with and its [settings]. */
class PlayerEnv(val context: Context, val settings: PlayerSettings)

package com.syvonix.lib.applet.model

/**
 * A mini-game's config (its game.json, or what its service sends): [deviceOrientation] is the
 * screen orientation it runs in ("portrait", "landscape"; none: as the screen is).
 */
data class GameConfig(val deviceOrientation: String? = null)

package com.syvonix.lib.applet.media.video;

/**
 * The binder of the video player service (media.video.server.PlayerService). The service runs in
 * the applet screens' process and its players are views of those screens, so they are handed out
 * through the local binder (PlayerService's getPlayer), not across processes: the interface
 * declares no remote call.
 */
interface IPlayerBinder {
}

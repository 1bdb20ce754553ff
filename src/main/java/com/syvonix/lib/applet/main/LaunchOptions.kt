package com.syvonix.lib.applet.main

/**
 * How a running applet's service is started: [isPreloadService] when its code is stream-loaded in
 * packages, with no service.html of its own, so the service starts from the framework's built-in
 * page (AppService.preLoadService) and the packages' scripts come into it afterwards.
 */
class LaunchOptions(val isPreloadService: Boolean)

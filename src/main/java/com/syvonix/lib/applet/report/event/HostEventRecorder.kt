package com.syvonix.lib.applet.report.event

/**
 * The host process's one [EventRecorder]: the applet screens' events (AppletEventReporter, over
 * AIDL) are recorded here, and each store's reporter registers on it.
 */
internal val hostEventRecorder: EventRecorder by lazy { EventRecorder() }

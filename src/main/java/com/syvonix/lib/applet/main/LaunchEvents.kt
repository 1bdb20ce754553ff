/*
 * Runs API events for a page one after another: a handler returns HANDLE_NEXT_EVENT to let the
 * queue go on at once, or WAIT_FOR_SIGNAL to hold it until signal() is called.
 */
package com.syvonix.lib.applet.main

/**
 * The launch and API events sent to an applet's page, handled in order: while one event's handler
 * waits for a signal, later events queue behind it.
 */
class LaunchEvents {

    /** An event for the page at [path]; [isLaunch] marks the applet's launch event. */
    class ApiEvent(
        val eventName: String,
        val path: String,
        val isLaunch: Boolean,
        val isWebEvent: Boolean,
        val handler: EventHandler
    )

    /** Handles one event and says whether the next runs at once or waits for a signal. */
    interface EventHandler {

        fun handle(finAppletApiEvent: ApiEvent): EventResult

        enum class EventResult { HANDLE_NEXT_EVENT, WAIT_FOR_SIGNAL }
    }

    /** One page's queue: the events waiting, and whether a handled event waits for a signal. */
    class EventState {
        private val events = ArrayDeque<ApiEvent>()
        private var waiting = false

        /** Queues [event] and handles what can run now. */
        fun add(event: ApiEvent) {
            events.addLast(event)
            handleNext()
        }

        /** The awaited event is done: the queue goes on. */
        fun signal() {
            waiting = false
            handleNext()
        }

        private fun handleNext() {
            while (!waiting) {
                val event = events.removeFirstOrNull() ?: return
                // Suppose A returns WAIT_FOR_SIGNAL and B is queued after it. A runs on add, and B
                // waits until signal(), which then runs it in this loop. A signal with nothing
                // queued only clears the flag.
                waiting = event.handler.handle(event) == EventHandler.EventResult.WAIT_FOR_SIGNAL
            }
        }
    }
}

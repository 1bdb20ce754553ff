/*
 * Stand-in for the framework's worker script (the maker's JS base library, which can't be had): the
 * bridge of a worker page (WorkerHost) and the `worker` object the applet's worker script uses.
 * - the native bridge is the web view's object FinJSCore: invokeHandlerSync('postWorkerMessage',
 *   messageJson) sends a message to the applet's service;
 * - WorkerBridge.subscribeHandler(event, message) is what the SDK calls: 'onWorkerMessage' hands a
 *   message from the service to the handler the script gave worker.onMessage.
 */
(function (global) {
    'use strict';

    var core = global.FinJSCore;
    var listeners = [];

    global.worker = {
        /** Sends [message] (an object) to the applet's service. */
        postMessage: function (message) {
            core.invokeHandlerSync('postWorkerMessage', JSON.stringify(message === undefined ? {} : message));
        },

        /** [listener](message) gets each message the service sends. */
        onMessage: function (listener) {
            listeners.push(listener);
        }
    };

    global.WorkerBridge = {
        subscribeHandler: function (event, message) {
            if (event === 'onWorkerMessage') {
                listeners.forEach(function (listener) {
                    listener(message);
                });
            }
        }
    };
})(window);

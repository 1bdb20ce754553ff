/*
 * Stand-in for the framework's page script (the maker's JS base library, which can't be had). It
 * does no more than a page web view needs to report its page and to call the bridge:
 * - the native bridge is the web view's object FinJSCore (FinWebView.JS_INTERFACE_NAME):
 *   invokeHandler(event, paramsJson, callbackId), publishHandler(event, paramsJson, viewIdsJson);
 * - FinChatJSBridge: invoke/publish/on for scripts, and the entries the SDK calls,
 *   invokeCallbackHandler(callbackId, result) and subscribeHandler(event, params, viewId)
 *   (PageView.java's "FinChatJSBridge.subscribeHandler");
 * - once the DOM is loaded: "custom_event_DOMContentLoaded" and the plain "DOMContentLoaded" (the
 *   one the SDK's loader ends a launch on), then "custom_event_PAGE_EVENT" with
 *   {"data": {"eventName": "__DOMReady"}} (the page's DOM is ready; nothing is rendered here).
 */
(function (global) {
    'use strict';

    var core = global.FinJSCore;
    var callbacks = {};
    var handlers = {};
    // Callback ids are numbers: the SDK writes them back into script text as they are.
    var nextCallbackId = 1;

    function toJson(value) {
        return typeof value === 'string' ? value : JSON.stringify(value === undefined ? {} : value);
    }

    var FinChatJSBridge = {
        /** Calls the SDK's API [event]; [callback] gets its result once it comes back. */
        invoke: function (event, params, callback) {
            var callbackId = nextCallbackId++;
            if (typeof callback === 'function') {
                callbacks[callbackId] = callback;
            }
            core.invokeHandler(event, toJson(params), String(callbackId));
            return callbackId;
        },

        /** Sends [event] (as "custom_event_<event>") to the service. */
        publish: function (event, params) {
            core.publishHandler('custom_event_' + event, toJson(params), '[]');
        },

        /** [handler](params, viewId) is called for each [event] the SDK sends. */
        on: function (event, handler) {
            (handlers[event] = handlers[event] || []).push(handler);
        },

        /** The SDK's answer to the call [callbackId]. */
        invokeCallbackHandler: function (callbackId, result) {
            var callback = callbacks[callbackId];
            delete callbacks[callbackId];
            if (callback) {
                callback(result);
            }
        },

        /** An event from the SDK or the service. */
        subscribeHandler: function (event, params, viewId) {
            var list = handlers[event] || [];
            for (var i = 0; i < list.length; i++) {
                list[i](params, viewId);
            }
        }
    };
    global.FinChatJSBridge = FinChatJSBridge;

    document.addEventListener('DOMContentLoaded', function () {
        FinChatJSBridge.publish('DOMContentLoaded', {});
        core.publishHandler('DOMContentLoaded', '{}', '[]');
        FinChatJSBridge.publish('PAGE_EVENT', { data: { eventName: '__DOMReady' } });
    });
})(window);

/*
 * Stand-in for the framework's service script (the maker's JS base library, which can't be had).
 * It does no more than the SDK's service engine needs to start and to call the bridge:
 * - the native bridge is the web view's object FinJSCore (FinWebView.JS_INTERFACE_NAME):
 *   invokeHandler(event, paramsJson, callbackId), invokeHandlerSync(event, paramsJson) and
 *   publishHandler(event, paramsJson, viewIdsJson);
 * - ServiceJSBridge: invoke/invokeSync/publish/on for scripts, and the two entries the SDK calls,
 *   invokeCallbackHandler(callbackId, result) (an API's answer, AbsJSEngine.callback) and
 *   subscribeHandler(event, params, viewId) (events, AppService.subscribeHandler);
 * - window.injectHtml(target, {content}, callbackId): adds the package scripts WebViewEngine hands
 *   over and, once they have loaded, answers with the "injectHtmlCallback" call;
 * - once the page has loaded: "custom_event_serviceStart", then "custom_event_serviceReady", each
 *   with the applet's config (its app-config.json, else app.json, beside the page; "{}" if none),
 *   which the SDK reads for the applet's pages.
 * No API, page logic or App()/Page() registration is here.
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

    var ServiceJSBridge = {
        /** Calls the SDK's API [event]; [callback] gets its result (an object) once it comes back. */
        invoke: function (event, params, callback) {
            var callbackId = nextCallbackId++;
            if (typeof callback === 'function') {
                callbacks[callbackId] = callback;
            }
            core.invokeHandler(event, toJson(params), String(callbackId));
            return callbackId;
        },

        /** Calls the SDK's API [event] synchronously and returns its result. */
        invokeSync: function (event, params) {
            var result = core.invokeHandlerSync(event, toJson(params));
            try {
                return JSON.parse(result);
            } catch (e) {
                return result;
            }
        },

        /** Sends [event] (as "custom_event_<event>") to the pages [viewIds] (all when none). */
        publish: function (event, params, viewIds) {
            core.publishHandler('custom_event_' + event, toJson(params), JSON.stringify(viewIds || []));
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

        /** An event from the SDK or a page. */
        subscribeHandler: function (event, params, viewId) {
            var list = handlers[event] || [];
            for (var i = 0; i < list.length; i++) {
                list[i](params, viewId);
            }
        }
    };
    global.ServiceJSBridge = ServiceJSBridge;

    /**
     * Adds the nodes of [html].content to [target]; scripts are made anew so that they run, in
     * order. When they have all loaded (or failed), the SDK is told with [callbackId].
     */
    global.injectHtml = function (target, html, callbackId) {
        var holder = document.createElement('div');
        holder.innerHTML = (html && html.content) || '';
        var pending = 1;
        function done() {
            pending--;
            if (pending === 0 && callbackId) {
                core.invokeHandler('injectHtmlCallback', JSON.stringify({ callbackId: callbackId }), '');
            }
        }
        var nodes = Array.prototype.slice.call(holder.childNodes);
        for (var i = 0; i < nodes.length; i++) {
            var node = nodes[i];
            if (node.nodeName === 'SCRIPT') {
                var script = document.createElement('script');
                for (var a = 0; a < node.attributes.length; a++) {
                    script.setAttribute(node.attributes[a].name, node.attributes[a].value);
                }
                script.async = false;
                if (script.src) {
                    pending++;
                    script.onload = done;
                    script.onerror = done;
                } else {
                    script.text = node.text;
                }
                target.appendChild(script);
            } else {
                target.appendChild(node);
            }
        }
        done();
    };

    /** The applet's config as text: app-config.json, else app.json, beside the page; "{}" if none. */
    function readAppConfig() {
        var names = ['app-config.json', 'app.json'];
        for (var i = 0; i < names.length; i++) {
            try {
                var request = new XMLHttpRequest();
                request.open('GET', names[i], false);
                request.send(null);
                if (request.responseText) {
                    JSON.parse(request.responseText);
                    return request.responseText;
                }
            } catch (e) {
                // Not there or not JSON: the next name.
            }
        }
        return '{}';
    }

    global.addEventListener('load', function () {
        var config = readAppConfig();
        core.publishHandler('custom_event_serviceStart', config, '[]');
        core.publishHandler('custom_event_serviceReady', config, '[]');
    });
})(window);

/*
 * ApisManager implements this interface by handing each call on to its FinAppHomeActivity. An API
 * class therefore reaches the applet context, the config and the host's AIDL server without
 * holding the activity's own type.
 */
package com.syvonix.lib.applet.api;

import com.syvonix.lib.applet.config.AppConfig;
import com.syvonix.lib.applet.ipc.AidlServer;
import com.syvonix.lib.applet.main.FinAppContext;

import kotlin.jvm.functions.Function1;

/**
 * What an API class asks of the screen that registered it: the running applet's context and
 * config, and calls into the host process through its AIDL server.
 */
public interface ApiListener {

    FinAppContext getAppContext();

    AppConfig getAppConfig();

    /** Runs [api] against the host's AIDL server once the screen is connected to it. */
    void invokeAidlServerApi(String apiName, Function1<? super AidlServer, ?> api);
}

/*
 * No-op FinCallback: success, error and progress are all ignored unless a subclass overrides them,
 * so a subclass can handle just the one result it needs.
 */
package com.syvonix.lib.applet.modules.callback;

import com.syvonix.lib.applet.interfaces.FinCallback;

/**
 * A {@link FinCallback} whose subclasses override only the results they need.
 */
public class FinSimpleCallback<T> implements FinCallback<T> {

    @Override
    public void onSuccess(T result) {
    }

    @Override
    public void onError(int code, String error) {
    }

    @Override
    public void onProgress(int status, String info) {
    }
}

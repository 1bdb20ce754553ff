/*
 * Receives the host's share outcome for one ShareAidlInvoker: every outcome moves the applet's
 * task back to the front, and only success also records a share event through the owning
 * ShareAppMessageApi.
 */
package com.syvonix.lib.applet.api.misc;

import com.syvonix.lib.applet.ipc.IpcCallback;

class ShareResultCallback extends IpcCallback.IpcCallbackListener {

    final ShareAidlInvoker invoker;

    ShareResultCallback(ShareAidlInvoker invoker) {
        this.invoker = invoker;
    }

    private void bringActivityToFront() {
        invoker.activity.moveTaskToFront();
    }

    @Override
    public void onFailure(int i, String msg) {
        bringActivityToFront();
    }

    @Override
    public void onCancel() {
        bringActivityToFront();
    }

    @Override
    public void onSuccess(String data) {
        // The event is recorded before the task is brought forward, and only here, so failed or
        // cancelled shares are never logged.
        invoker.owner.recordShareEvent(invoker.activity, invoker.info);
        bringActivityToFront();
    }
}

// Stand-in for the audio recorder library that the plug-ins import under their own package
// (externallibs.recorderlib), which no package registry serves: its listener of the recorder's state.
package com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener;

import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.RecordHelper;

/** Told of each state the recorder goes into, and of an error that ends a recording. */
public interface RecordStateListener {
    void onStateChange(RecordHelper.RecordState state);

    void onError(String error);
}

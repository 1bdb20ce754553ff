// Stand-in for the audio recorder library that the plug-ins import under their own package
// (externallibs.recorderlib), which no package registry serves: its listener of a finished recording.
package com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener;

import java.io.File;

/** Gets the file of a finished recording and its length in milliseconds. */
public interface RecordFinishListener {
    void onFinish(File file, long duration);
}

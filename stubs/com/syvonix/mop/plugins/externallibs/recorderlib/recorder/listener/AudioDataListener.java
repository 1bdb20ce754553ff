// Stand-in for the audio recorder library that the plug-ins import under their own package
// (externallibs.recorderlib), which no package registry serves: its listener of the recorded samples.
package com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener;

/** Gets the samples just recorded, 16-bit, [size] of them. */
public interface AudioDataListener {
    void onAudioData(short[] data, int size);
}

// Stand-in for the audio recorder library that the plug-ins import under their own package
// (externallibs.recorderlib), which no package registry serves: its listener of recorded frames.
package com.syvonix.mop.plugins.externallibs.recorderlib.recorder.listener;

/** Gets each piece of audio just recorded, as the bytes written to the file (16-bit PCM, or MP3 or AAC). */
public interface FrameListener {
    void onFrame(byte[] bs);
}

/*
 * Focus-change callback used by requestAudioFocus below API 26, stored so that abandonAudioFocus
 * can release the same object. It writes one debug line for each of four focus changes and does
 * nothing else.
 */
package com.syvonix.lib.applet.api.camera

import android.media.AudioManager
import com.syvonix.lib.applet.modules.log.FLog

internal object LegacyAudioFocusListener : AudioManager.OnAudioFocusChangeListener {
    private const val TAG = "InnerAudioContext"

    override fun onAudioFocusChange(focusChange: Int) {
        // Focus values outside these four cases pass through with no log line.
        when (focusChange) {
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK->{
                FLog.d(TAG, "requestAudioFocus focusChange:AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK")
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT->{
                FLog.d(TAG, "requestAudioFocus focusChange:AUDIOFOCUS_LOSS_TRANSIENT")
            }
            AudioManager.AUDIOFOCUS_LOSS->{
                FLog.d(TAG, "requestAudioFocus focusChange:AUDIOFOCUS_LOSS")
            }
            AudioManager.AUDIOFOCUS_GAIN->{
                FLog.d(TAG, "requestAudioFocus focusChange:AUDIOFOCUS_GAIN")
            }
        }
    }

}

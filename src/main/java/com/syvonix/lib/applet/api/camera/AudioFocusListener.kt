/*
 * Focus-change callback passed with the API 26+ focus request in InnerAudioContext. It writes one
 * debug line for each of four cases: transient loss with ducking, transient loss, permanent loss
 * and gain. It takes no other action.
 */
package com.syvonix.lib.applet.api.camera

import android.media.AudioManager
import com.syvonix.lib.applet.modules.log.FLog

internal object AudioFocusListener :
    AudioManager.OnAudioFocusChangeListener {

    private const val TAG = "InnerAudioContext"

    override fun onAudioFocusChange(focusChange: Int) {
        // Focus values other than these four fall through the when without any log line.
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

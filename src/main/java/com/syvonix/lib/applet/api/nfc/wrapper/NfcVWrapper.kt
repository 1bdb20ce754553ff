/*
 * Adapts an Android NfcV tag to the NfcWrapper callback interface. Each result goes to onSuccess,
 * and each thrown error goes to onFailure with SYSTEM_INTERNAL_ERROR and the error's message.
 */
package com.syvonix.lib.applet.api.nfc.wrapper

import android.nfc.Tag
import android.nfc.tech.NfcV
import com.syvonix.lib.applet.api.nfc.NfcErrorCode
import com.syvonix.lib.applet.api.nfc.wrapper.NfcTech.NfcCallback
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.TaskChain

/**
 * NfcV包装类
 */
internal class NfcVWrapper private constructor(private val tech: NfcV) : NfcWrapper<NfcV>() {

    companion object {
        /**
         * Returns null when the tag lacks NfcV support, so callers must check before use.
         */
        fun fromTag(tag: Tag): NfcVWrapper? {
            return NfcV.get(tag)?.let { NfcVWrapper(it) }
        }
    }

    override fun getTech(): NfcV {
        return tech
    }

    /**
     * Reports success at once without calling connect on the tag, whatever technology is
     * requested.
     */
    override fun connect(technology: Int, callback: NfcCallback<Unit>) {
        callback.onSuccess(Unit)
    }

    override fun getMaxTransceiveLength2(callback: NfcCallback<Int>) {
        try {
            callback.onSuccess(getTech().maxTransceiveLength)
        } catch (t: Throwable) {
            t.printStackTrace()
            FLog.w("NfcVWrapper", null, t)
            callback.onFailure(NfcErrorCode.SYSTEM_INTERNAL_ERROR, t.message)
        }
    }

    override fun transceive2(bytes: ByteArray, callback: NfcCallback<ByteArray>) {
        // The transceive call runs inside a TaskChain, and an exception it throws reaches onError
        // with its message.
        TaskChain.create { getTech().transceive(bytes) }
                .onSuccess { callback.onSuccess(it) }
                .onError { callback.onFailure(NfcErrorCode.SYSTEM_INTERNAL_ERROR, it.message) }
                .start()
    }

}

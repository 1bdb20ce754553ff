/*
 * A start request carrying encrypted start information: decryptWith opens it and keeps the
 * decryptor's data, which toFinAppInfo then reads, so decryptWith must come first.
 */
package com.syvonix.lib.applet.sdk.api.request

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.main.FinAppletInfoDecryptor
import com.syvonix.lib.applet.model.StartAppletDecryptInfo

/**
 * Starts the applet that encrypted start information [info] names (a trial, review or release
 * build on a store server).
 */
class DecryptFinAppletRequest(var info: String) : IFinAppletRequest() {

    /**
     * Null until decryptWith, or when the decryptor gives no data; toFinAppInfo then falls back to
     * an empty id, type release and sequence 0.
     */
    private var startInfo: StartAppletDecryptInfo? = null

    /** Opens [info]; what it names is kept for [toFinAppInfo]. */
    fun decryptWith(decryptor: FinAppletInfoDecryptor): FinAppletInfoDecryptor.Result<StartAppletDecryptInfo> =
        decryptor.decrypt(info).also { startInfo = it.getData() }

    /** The applet named by the information, once [decryptWith] has opened it. */
    fun toFinAppInfo(): FinAppInfo = FinAppInfo(
        appId = startInfo?.appId.orEmpty(),
        appType = startInfo?.type ?: "release",
        sequence = startInfo?.sequence ?: 0,
        codeId = startInfo?.codeId
    )
}

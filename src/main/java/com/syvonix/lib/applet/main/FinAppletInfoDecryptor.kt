/*
 * Turns an encrypted start payload, given directly or inside a QR code text, into a
 * StartAppletDecryptInfo wrapped in a Result that holds either the data or an error code with a
 * string resource. decryptQrCode pulls the payload out of the QR text, calls decrypt, then checks
 * the decoded apiServer against the known stores. The FinCallback overload turns that Result into
 * onSuccess or onError. Nothing is kept between calls, so the methods can be called in any order.
 */
package com.syvonix.lib.applet.main

import android.content.Context
import android.net.Uri
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.model.StartAppletDecryptInfo
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.SdkManagers

/**
 * Opens encrypted applet start information (from a start request or a QR code link). It is sealed
 * with the maker's key, so it is opened by the crypto core; the plain text is the JSON of a
 * [StartAppletDecryptInfo].
 */
class FinAppletInfoDecryptor(private val finAppConfig: FinAppConfig) {

    /** Opens [info]; a blank, undecodable or malformed text fails with code 12008. */
    fun decrypt(info: String?): Result<StartAppletDecryptInfo> {
        if (info.isNullOrBlank()) {
            return failure()
        }
        val core = SdkManagers.sdkManager
        // The SM decode runs first, and decodeKey is tried on the same input only when that gives
        // null or blank text; a blank result from both ends in the 12008 failure.
        var plain = core.decodeKeyBySM(info)
        if (plain.isNullOrBlank()) {
            plain = core.decodeKey(info)
        }
        if (plain.isNullOrBlank()) {
            FLog.w(TAG, "decrypt applet info failed")
            return failure()
        }
        // A parse exception and a null parse result both become the same 12008 failure, so a
        // caller cannot tell a bad key from bad JSON.
        val startInfo = try {
            gSon.fromJson(plain, StartAppletDecryptInfo::class.java)
        } catch (e: Exception) {
            null
        } ?: return failure()
        return Result(true, startInfo, null, null)
    }

    /**
     * Opens the start information a QR code carries (its "info" query parameter when the code is a
     * link, else the whole text); the applet's store must be one of [finStoreConfigs], else it
     * fails with 11002.
     */
    fun decryptQrCode(
        context: Context,
        qrCode: String?,
        finStoreConfigs: List<FinStoreConfig>?,
        callback: (Result<StartAppletDecryptInfo>) -> Unit
    ) {
        // For a link carrying ?info=ABC only ABC is decrypted; a text with no info parameter, or
        // one that fails to parse, is decrypted whole. A null qrCode stays null and fails in
        // decrypt with 12008.
        val info = qrCode?.let { code ->
            try {
                Uri.parse(code).takeIf { it.isHierarchical }?.getQueryParameter("info")
            } catch (e: Exception) {
                null
            } ?: code
        }
        val result = decrypt(info)
        val data = result.getData()
        // The store check runs only after a successful decrypt; a null or empty store list matches
        // nothing, so any decoded info then fails with 11002.
        if (result.isSuccess && data != null &&
            finStoreConfigs.orEmpty().none { it.apiServer == data.apiServer }) {
            callback(Result(false, null, 11002, R.string.fin_applet_applet_api_server_mismatched_message))
            return
        }
        callback(result)
    }

    /**
     * Opens the start information of the scanned link [qrCode] as [decryptQrCode] does, against
     * [config]'s stores; [callback] gets it, or the error's code and message.
     */
    fun decrypt(context: Context, config: FinAppConfig, qrCode: String?, callback: FinCallback<StartAppletDecryptInfo>) {
        decryptQrCode(context, qrCode, config.finStoreConfigs) { result ->
            val data = result.getData()
            if (result.isSuccess && data != null) {
                callback.onSuccess(data)
            } else {
                // When the Result has no code or message, 9000 and the unknown-error string are
                // passed instead.
                callback.onError(result.getCode() ?: 9000, context.getString(result.getMsgRes() ?: R.string.fin_applet_error_code_unknown))
            }
        }
    }

    /** Opening is done in place, in the caller's call: no work is left to end. */
    fun release() = Unit

    private fun <T> failure(): Result<T> =
        Result(false, null, 12008, R.string.fin_applet_data_decrypt_failure)

    /**
     * The outcome of opening start information: the information, or an error code and message.
     */
    class Result<T>(
        val isSuccess: Boolean,
        private val data: T?,
        private val code: Int?,
        private val msgRes: Int?
    ) {
        fun getData(): T? = data

        fun getCode(): Int? = code

        fun getMsgRes(): Int? = msgRes
    }

    private companion object {
        const val TAG = "FinAppletInfoDecryptor"
    }
}

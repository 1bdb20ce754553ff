package com.syvonix.lib.applet.modules.log

/**
 * Bridge: the download log lines of FLogExt.kt, which can't compile before main/state/AppletState
 * and its launch states do; delete this file when FLogExt.kt comes in.
 */
fun logDownloadRequest(appId: String?, url: String) {
    FLog.i("download", "[appId=$appId] will download url:$url")
}

fun logDownloadResponse(success: Boolean, appId: String?, url: String, fileName: String?, error: String?) {
    if (success) {
        FLog.i("download", "[appId=$appId] download success url:$url fileName:$fileName")
    } else {
        FLog.w("download", "[appId=$appId] download fail url:$url fileName:$fileName error:$error")
    }
}

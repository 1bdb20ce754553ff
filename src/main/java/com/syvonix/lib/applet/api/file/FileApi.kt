/*
 * Routes the applet's file events to two handlers: FileModuleHandler for path-based work such as
 * reading, writing, copying, directories, zips, saved files and file picking, and
 * FileDocumentHandler for descriptor-style open, close, stat, truncate, read and write. Event
 * names ending in Sync are answered by the String-returning invoke, and all other names go through
 * the callback form. Activity results are passed on to the module handler, which is the only
 * handler given this API object.
 */
package com.syvonix.lib.applet.api.file

import android.content.Context
import android.content.Intent
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

/**
 * Extends SyncApi, so a caller can take either the immediate string result or the callback path,
 * depending on the event name.
 */
class FileApi(
    context: Context,
    apiListener: ApiListener
) : SyncApi(context) {

    /**
     * Built with this API instance as well as the context and listener, unlike the document
     * handler.
     */
    private val fileSystemHandler = FileModuleHandler(context, this, apiListener)
    /**
     * Serves both the Sync and the async document events through overloaded methods; the callback
     * argument is what separates the two forms.
     */
    private val fileDocumentHandler = FileDocumentHandler(context, apiListener)

    /**
     * The event names this API answers; each name here is matched by exactly one of the two invoke
     * methods below.
     */
    override fun apis() = arrayOf(
        "saveFile",
        "removeSavedFile",
        "getFileInfo",
        "getSavedFileList",
        "getSavedFileInfo",
        "openDocument",

        "chooseFile",
        "fileToBase64",
        "writeFileSync",
        "writeFile",
        "readFileSync",
        "readFile",
        "access",
        "accessSync",
        "appendFile",
        "appendFileSync",
        "mkdir",
        "mkdirSync",
        "rmdir",
        "rmdirSync",
        "rename",
        "renameSync",
        "copyFile",
        "copyFileSync",
        "readdir",
        "readdirSync",
        "readZipEntry",
        "saveFileSync",
        "unlink",
        "unlinkSync",
        "unzip",

        "open",
        "openSync",
        "close",
        "closeSync",
        "stat",
        "statSync",
        "fstat",
        "fstatSync",
        "truncate",
        "truncateSync",
        "ftruncate",
        "ftruncateSync",
        "write",
        "writeSync",
        "read",
        "readSync"
    )

    /**
     * The handler builds and returns the JSON result string; an unknown event yields an empty
     * string rather than an error object.
     */
    override fun invoke(event: String, param: JSONObject): String {
        FLog.d("FileModule", "invoke(sync) event=$event param=$param")
        // The event string is passed through unchanged so the handlers can tag their responses
        // with the name the caller used.
        return when (event) {
            "unlinkSync" -> fileSystemHandler.removeFileSync(event, param)
            "mkdirSync" -> fileSystemHandler.mkdirSync(event, param)
            "openSync" -> fileDocumentHandler.open(event, param)
            "closeSync" -> fileDocumentHandler.close(event, param)
            "fstatSync" -> fileDocumentHandler.fstat(event, param)
            "statSync" -> fileDocumentHandler.stat(event, param)
            "truncateSync" -> fileDocumentHandler.truncate(event, param)
            "ftruncateSync" -> fileDocumentHandler.ftruncate(event, param)
            "writeSync" -> fileDocumentHandler.write(event, param)
            "readSync" -> fileDocumentHandler.read(event, param)
            "accessSync" -> fileSystemHandler.accessFileSync(event, param)
            "saveFileSync" -> fileSystemHandler.saveTempFileSync(event, param)
            "writeFileSync" -> fileSystemHandler.writeFileSync(event, param)
            "appendFileSync" -> fileSystemHandler.appendFileSync(event, param)
            "readFileSync" -> fileSystemHandler.readFileSync(event, param).also {
                // also returns the handler's string unchanged, so logging does not alter what the
                // caller receives.
                FLog.d("FileModule", "readFileSync result=${it}")
            }
            "copyFileSync" -> fileSystemHandler.copyFileSync(event, param)
            "rmdirSync" -> fileSystemHandler.removeDirSync(event, param)
            "renameSync" -> fileSystemHandler.renameFileSync(event, param)
            "readdirSync" -> fileSystemHandler.listDirSync(event, param)
            else -> ""
        }
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
        callback: ICallback
    ) {
        // The base class sees the result first, then the module handler receives the same request
        // code, data and callback.
        super.onActivityResult(requestCode, resultCode, data, callback)
        fileSystemHandler.onActivityResult(requestCode, resultCode, data, callback)
    }

    /**
     * Async form: every listed event hands its callback to a handler, and an unknown event fails
     * at once with onFail().
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FLog.d("FileModule", "invoke(async) event=$event param=$param")
        // Some events map to differently named handler methods (readFile to chooseMessageFile,
        // fileToBase64 to readFileContent, readZipEntry to readZip), and getSavedFileInfo,
        // getSavedFileList and openDocument are not given the event name.
        when (event) {
            "open" -> fileDocumentHandler.open(event, param, callback)
            "close" -> fileDocumentHandler.close(event, param, callback)
            "fstat" -> fileDocumentHandler.fstat(event, param, callback)
            "stat" -> fileDocumentHandler.stat(event, param, callback)
            "truncate" -> fileDocumentHandler.truncate(event, param, callback)
            "ftruncate" -> fileDocumentHandler.ftruncate(event, param, callback)
            "write" -> fileDocumentHandler.write(event, param, callback)
            "read" -> fileDocumentHandler.read(event, param, callback)
            "unlink" -> fileSystemHandler.removeFile(event, param, callback)
            "mkdir" -> fileSystemHandler.mkdirAsync(event, param, callback)
            "access" -> fileSystemHandler.accessFileAsync(event, param, callback)
            "rename" -> fileSystemHandler.renameFile(event, param, callback)
            "copyFile" -> fileSystemHandler.copyFile(event, param, callback)
            "writeFile" -> fileSystemHandler.writeFile(event, param, callback)
            "appendFile" -> fileSystemHandler.appendFile(event, param, callback)
            "getFileInfo" -> fileSystemHandler.getFileInfo(event, param, callback)
            "readdir" -> fileSystemHandler.listDir(event, param, callback)
            "readFile" -> fileSystemHandler.chooseMessageFile(event, param, callback)
            "saveFile" -> fileSystemHandler.saveFile(event, param, callback)
            "removeSavedFile" -> fileSystemHandler.removeSavedFile(event, param, callback)
            "getSavedFileInfo" -> fileSystemHandler.getSavedFileInfo(param, callback)
            "getSavedFileList" -> fileSystemHandler.getSavedFileList(callback)
            "openDocument" -> fileSystemHandler.openDocument(param, callback)
            "chooseFile" -> fileSystemHandler.chooseFile(event, param, callback)
            "fileToBase64" -> fileSystemHandler.readFileContent(param, callback)
            "readZipEntry" -> fileSystemHandler.readZip(event, param, callback)
            "unzip" -> fileSystemHandler.unzip(event, param, callback)
            "rmdir" -> fileSystemHandler.removeDir(event, param, callback)
            else -> callback.onFail()
        }
    }

}

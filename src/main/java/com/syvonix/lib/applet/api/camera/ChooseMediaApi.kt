/*
 * Serves the "chooseMedia" call: it reads the JSON options and then opens a system picker, opens
 * the camera after scope and permission checks, or shows a bottom sheet to choose between those
 * sources. The picker or camera answers through onActivityResult, which turns the returned Uris
 * into FileInfo entries and passes them to assembleResult on a single-thread executor.
 * assembleResult copies each entry into the applet temp directory, optionally compresses it,
 * builds one JSON object per image or video, and reports to the callback while a waiting dialog is
 * shown. maxCount and compress are fields set by chooseMedia and read later during assembly, so a
 * new call before assembly ends changes the settings that assembly uses.
 */
package com.syvonix.lib.applet.api.camera

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.MenuItem

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.api.cancelAsFail
import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheet
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheetListener
import com.syvonix.lib.applet.externallib.bottomsheet.menu.BottomSheetMenuItem
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.media.camera.capture.CameraLauncher
import com.syvonix.lib.applet.media.camera.capture.result.CaptureResultParser
import com.syvonix.lib.applet.model.FileInfo
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.ext.compressImageToTargetSize
import com.syvonix.lib.applet.modules.ext.extensionOf
import com.syvonix.lib.applet.modules.ext.mkdirsIfAbsent
import com.syvonix.lib.applet.modules.ext.toIntOrZero
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.lib.applet.utils.FileUtils
import com.syvonix.lib.applet.utils.MD5Utils
import com.syvonix.lib.applet.utils.MediaPicker
import com.syvonix.lib.applet.utils.TaskChain
import com.syvonix.lib.applet.utils.ThemeModeUtil
import com.syvonix.lib.applet.media.compress.VideoCompressRequest
import com.syvonix.lib.applet.media.compress.VideoCompressor

import java.io.File
import java.util.concurrent.Executors

import org.json.JSONArray
import org.json.JSONObject

/**
 * mActivity is cast to FinAppHomeActivity in assembleResult and buildVideoResult, so passing any
 * other Activity type makes those casts throw ClassCastException.
 */
class ChooseMediaApi(
    private val mActivity: Activity,
    private val mApiListener: ApiListener
) : BaseApi(mActivity) {

    companion object {
        private const val TAG = "MediaModule"
        /**
         * Album picks use this code for images, videos and mixed selections alike, so
         * onActivityResult handles every picker result in one branch.
         */
        private const val REQUEST_CODE_CHOOSE_VIDEO = 1021
        /**
         * Only the camera launch uses this code, and its result is read through
         * CaptureResultParser rather than from Intent data or clipData.
         */
        private const val REQUEST_CODE_CHOOSE_PHOTO = 1022
    }

    /**
     * assembleResult is started on this executor, so two results that arrive close together begin
     * assembly one after the other.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val contentResolver by lazy { mActivity.contentResolver }
    /**
     * One retriever is shared by every video result, and each buildVideoResult call points it at a
     * new data source before reading it.
     */
    private val retriever = MediaMetadataRetriever()

    private val appContext = mApiListener.appContext

    private val tempDirProvider by lazy {
        AppletTempDirProvider.createByAppConfig(mActivity, mApiListener.appConfig)
    }

    /**
     * Set from "count" (default 9). assembleResult truncates the list only when this value is
     * positive, so 0 or a negative value keeps every selected item.
     */
    private var maxCount: Int = 0

    /**
     * Holds the most recent camera result. It is assigned just before being wrapped in a list for
     * assembleResult.
     */
    private var lastFile: FileInfo? = null

    /**
     * Read by buildImageResult, buildVideoResult and the waiting-dialog text, so it must be set
     * before the picker or camera is launched.
     */
    private var compress: Boolean = false

    override fun apis(): Array<String> {
        return arrayOf("chooseMedia")
    }

    /**
     * Any event other than "chooseMedia" fails right away with no error detail.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FLog.d(TAG, "invoke event=$event param=$param callback=$callback")
        when (event) {
            "chooseMedia" -> {
                chooseMedia(event, param, callback)
            }
            else -> callback.onFail()
        }
    }

    /**
     * A canceled or failed activity is reported as a cancel before the request code is checked, so
     * neither branch below ever sees a non-OK result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {
        if (resultCode != Activity.RESULT_OK) {
            callback.cancelAsFail()
            return
        }

        when (requestCode) {
            REQUEST_CODE_CHOOSE_VIDEO -> {
                // A picker result needs Intent data; a camera result does not, because the parser
                // is handed data even when it is null.
                if (data == null) {
                    callback.onFail()
                    return
                }
                val clipData = data.clipData
                // A single pick comes back in data.data with clipData null; a multi-select comes
                // back in clipData.
                val fileList: List<FileInfo?> = if (clipData == null) {
                    val uri = data.data
                    val path = FileUtils.getRealPath(mActivity, uri)
                    // When the resolved path has no dot, the Uri's extension is appended, e.g.
                    // "/x/123" with extension "jpg" becomes "/x/123.jpg". Multi-select paths below
                    // do not get this suffix.
                    listOf(FileInfo(data.data, if (!path.contains('.')) {
                        "$path.${FileUtils.getUriExtension(mActivity, uri)}"
                    } else path))
                } else {
                    val fileArray = ArrayList<FileInfo?>(clipData.itemCount)
                    for (i in 0 until clipData.itemCount) {
                        val item = clipData.getItemAt(i)
                        val uri = item.uri
                        // A path that cannot be resolved makes buildImageResult or
                        // buildVideoResult drop that item later.
                        fileArray.add(FileInfo(uri, FileUtils.getRealPath(mActivity, uri)))
                    }
                    fileArray
                }
                executor.execute {
                    assembleResult(fileList, callback)
                }
            }
            REQUEST_CODE_CHOOSE_PHOTO -> {
                val photo = CaptureResultParser.parsePhoto(data)
                if (photo == null) {
                    callback.onFail()
                    return
                }
                val file = File(photo.path)
                val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    FileUtils.getUriForFile(mActivity, file)
                } else {
                    Uri.fromFile(file)
                }
                lastFile = FileInfo(uri, file.absolutePath)
                executor.execute {
                    assembleResult(listOf(lastFile), callback)
                }
            }
            else -> {
                callback.cancelAsFail()
            }
        }
    }


    /**
     * Parses the options and picks the source: with one source it launches that source directly,
     * and otherwise it asks the user through a bottom sheet.
     */
    private fun chooseMedia(event: String, param: JSONObject, callback: ICallback) {
        FLog.d(TAG, "chooseMedia event=$event param=$param")

        // mix: 图片和视频混合
        // image: 图片
        // video: 视频
        // 默认值：["image", "video"]
        maxCount = param.optInt("count", 9)
        // Entries other than "mix", "image" and "video" are kept here but ignored by both launch
        // paths.
        val mediaTypeJsonArray = param.optJSONArray("mediaType")
        val mediaType: List<String> = if (mediaTypeJsonArray != null) {
            val list = ArrayList<String>(mediaTypeJsonArray.length())
            for (i in 0 until mediaTypeJsonArray.length()) {
                list.add(mediaTypeJsonArray.optString(i))
            }
            list
        } else {
            listOf("image", "video")
        }
        val sourceTypeJsonArray = param.optJSONArray("sourceType")
        val sourceType = if (sourceTypeJsonArray != null) {
            val list = ArrayList<String>(sourceTypeJsonArray.length())
            for (i in 0 until sourceTypeJsonArray.length()) {
                list.add(sourceTypeJsonArray.optString(i))
            }
            list
        } else {
            listOf(
                "album", "camera"
            )
        }
        // Given in seconds. openCamera multiplies it by 1000, so the default 10 becomes 10000.
        val maxDuration = param.optInt("maxDuration", 10)
        // Stays null when "sizeType" is absent, and a null value turns compression on.
        val sizeTypeJson = param.optJSONArray("sizeType")
        val sizeType = if (sizeTypeJson != null) {
            ArrayList<String>(sizeTypeJson.length()).apply {
                for (i in 0 until sizeTypeJson.length()) {
                    this.add(sizeTypeJson.optString(i))
                }
            }
        } else {
            null
        }
        // Compress unless exactly ["original"] was requested
        compress = sizeType == null || sizeType.size != 1 || sizeType[0] != "original"
        // Only the exact string "front" selects the front camera; every other value falls back to
        // the back camera.
        val camera = param.optString("camera", "back")
        // With exactly one source, "album" opens the picker and any other value, unknown strings
        // included, opens the camera. An empty list goes to the bottom sheet, which then holds
        // only Cancel.
        if (sourceType.size == 1) {
            if (sourceType[0] == "album") {
                pickFromAlbumOrCamera(event, mediaType, maxCount, callback)
            } else {
                openCamera(event, mediaType, maxDuration, camera, callback)
            }
        } else {
            // Item ids follow the sourceType index, and unknown entries add no item but still use
            // up an index. For ["album","camera"] the ids are 0 and 1, and Cancel below gets 2.
            val menuItemList = ArrayList<MenuItem>()
            sourceType.forEachIndexed { index, it ->
                if (it == "album") {
                    menuItemList.add(
                        BottomSheetMenuItem(
                            mActivity,
                            index,
                            mActivity.getString(R.string.fin_applet_album),
                            null
                        )
                    )
                } else if (it == "camera") {
                    menuItemList.add(
                        BottomSheetMenuItem(
                            mActivity,
                            index,
                            mActivity.getString(R.string.fin_applet_camera),
                            null
                        )
                    )
                }
            }
            // Cancel takes sourceType.size as its id, so it cannot share an id with any source
            // item.
            menuItemList.add(
                BottomSheetMenuItem(
                    mActivity,
                    sourceType.size,
                    mActivity.getString(R.string.fin_applet_cancel),
                    null
                )
            )
            val sheetConfig = appContext.finAppConfig.uiConfig
            val isAutoAdapt = sheetConfig?.isAutoAdaptDarkMode ?: false
            val isDarkMode = ThemeModeUtil.getCurrentThemeMode(mActivity) == "dark"
            // The dark sheet style is used only when the config enables auto-adapt and the current
            // theme mode is "dark".
            val sheetStyle = if (isAutoAdapt && isDarkMode)
                R.style.FinAppletTheme_BottomSheet_Dark else R.style.FinAppletTheme_BottomSheet
            val listener = object : BottomSheetListener {
                // Set once a selection has been handled. It blocks repeated selections and stops
                // the later dismissal from also reporting a cancel.
                private var handled = false

                override fun onSheetShown(sheet: BottomSheet, tag: Any?) {

                }

                override fun onSheetItemSelected(sheet: BottomSheet, item: MenuItem, tag: Any?) {
                    if (handled) {
                        return
                    }

                    // Items are matched by their localized title text, not by id, so Cancel and
                    // any other title fall through to the cancel branch.
                    val title = item.title.toString()
                    when (title) {
                        mActivity.getString(R.string.fin_applet_album) -> {
                            pickFromAlbumOrCamera(event, mediaType, maxCount, callback)
                        }
                        mActivity.getString(R.string.fin_applet_camera) -> {
                            openCamera(event, mediaType, maxDuration, camera, callback)
                        }
                        else -> {
                            callback.cancelAsFail()
                        }
                    }
                    handled = true
                }

                // A dismissal with no selection reports a cancel, so the callback is still
                // answered when the user closes the sheet.
                override fun onSheetDismissed(sheet: BottomSheet, tag: Any?, dismissEvent: Int) {
                    if (!handled) {
                        callback.cancelAsFail()
                    }
                }
            }
            BottomSheet.Builder(mActivity, sheetStyle)
                .setMenuItems(menuItemList)
                .setListener(listener)
                .show()
        }
    }

    /**
     * Maps media types to MIME wildcards in insertion order with duplicates removed, then launches
     * the matching picker. A count above 1 allows multi-select, and the trailing lambda reports
     * apiFail when MediaPicker calls it.
     */
    private fun pickFromAlbumOrCamera(
        event: String,
        list: List<String>,
        count: Int,
        callback: ICallback
    ) {
        val set = LinkedHashSet<String>()
        list.forEach {
            when (it) {
                "mix" -> {
                    set.addAll(listOf("image/*", "video/*"))
                }
                "image" -> {
                    set.add("image/*")
                }
                "video" -> {
                    set.add("video/*")
                }
            }
        }
        // Two MIME types, from "mix" or from both "image" and "video", open the combined picker.
        if (set.size > 1) {
            MediaPicker.chooseImageAndVideo(mActivity, count > 1, REQUEST_CODE_CHOOSE_VIDEO, null) {
                callback.onFail(apiFail(event))
            }
        } else {
            // An empty set, where no known type was given, yields null and falls through to the
            // video picker, so ["foo"] opens the video picker.
            val mimetype = set.firstOrNull()
            if (mimetype == "image/*") {
                MediaPicker.chooseImage(
                    mActivity, count > 1, REQUEST_CODE_CHOOSE_VIDEO, null
                ) {
                    callback.onFail(apiFail(event))
                }
            } else {
                MediaPicker.chooseVideo(mActivity, count > 1, REQUEST_CODE_CHOOSE_VIDEO, null) {
                    callback.onFail(apiFail(event))
                }
            }
        }
    }

    /**
     * Runs in stages: an applet scope request, then the CAMERA and RECORD_AUDIO runtime
     * permissions, then the camera launch. Every outcome reports the final scope result to the
     * scope manager.
     */
    private fun openCamera(
        event: String,
        mediaType: List<String>,
        maxDuration: Int,
        camera: String,
        callback: ICallback
    ) {
        val appId = appContext.appId ?: ""
        val appletScopeManager = AppletScopeManager(context, appId)
        val scopeRequest = ScopeRequest()
        scopeRequest.addScope("scope.camera")
        val requestScopeCallback: (Boolean) -> Unit = { result ->
            if (result) {
                askForPermissions(
                    mActivity, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO
                )
                    .onGranted {
                        appletScopeManager.authResultCallback("scope.camera", true)

                        val intent = CameraLauncher(mActivity)
                        // && binds tighter than ||, so ALL is chosen for image plus video or for
                        // "mix". Video alone gives VIDEO, and anything else, empty or unknown
                        // lists included, gives IMAGE.
                        if (mediaType.contains("image") && mediaType.contains("video") || mediaType.contains(
                                "mix"
                            )
                        ) {
                            intent.setCaptureMode("ALL")
                        } else if (mediaType.contains("video")) {
                            intent.setCaptureMode("VIDEO")
                        } else {
                            intent.setCaptureMode("IMAGE")
                        }
                        intent.setMaxDuration(maxDuration * 1000)
                        intent.setFrontCamera(camera == "front")

                        // The capture is written to the same temp directory that the copies and
                        // thumbnails use later.
                        val dir = tempDirProvider.dirForWrite.absolutePath
                        intent.setOutputDir(dir)
                        intent.start(REQUEST_CODE_CHOOSE_PHOTO)
                    }
                    .onDenied { permissions ->
                        appletScopeManager.authResultCallback("scope.camera", false)
                        callback.unauthorized(event, permissions)
                    }
                    .onDisallowByApplet {
                        appletScopeManager.authResultCallback("scope.camera", false)
                        callback.disableAuthorized(event)
                    }
                    .go()
            } else {
                appletScopeManager.authResultCallback("scope.camera", false)
                callback.authDeny(event)
            }
        }
        appletScopeManager.requestScope(scopeRequest, requestScopeCallback)
    }

    /**
     * Builds the tempFiles array and the overall "type", then reports success or failure to the
     * callback. Dialog show and dismiss are posted to HANDLER because this code runs off the
     * thread that received onActivityResult.
     */
    private fun assembleResult(fileList: List<FileInfo?>, callback: ICallback) {
        val resultArray = JSONArray()

        var list = fileList
        // Truncates to the first maxCount items, so 12 picked items with count 9 keep only the
        // first 9.
        if (maxCount > 0) {
            list = list.take(maxCount)
        }

        // Collects the kinds seen across the list, in the order first met, to produce "image",
        // "video" or "mix".
        val types = LinkedHashSet<String>()
        TaskChain.create {
            list.forEach {
                if (it == null) {
                    return@forEach
                }

                // An item counts as a video if its path ends in "mp4" (case-sensitive) or if the
                // resolver reports a MIME type starting with "video"; anything else is treated as
                // an image.
                val isVideo = it.path?.endsWith("mp4") ?: false || contentResolver.getType(it.uri!!)?.startsWith("video") ?: false
                if (isVideo) {
                    types.add("video")
                    val obj = buildVideoResult(it)
                    // Items with no Uri or no usable path return null and are left out of the
                    // array without any error.
                    if (obj != null) {
                        resultArray.put(obj)
                    }
                } else {
                    types.add("image")
                    val obj = buildImageResult(it)
                    if (obj != null) {
                        resultArray.put(obj)
                    }
                }
            }
            resultArray
        }.onStart {
            // The compress tip is shown whenever compress is true, even when only images are
            // selected.
            HANDLER.post {
                (mActivity as FinAppHomeActivity).showStickyWaitingDialog(
                    if (compress) {
                        R.string.fin_applet_compress_video_tip
                    } else {
                        R.string.fin_applet_loading_tip
                    }
                )
            }
        }.onSuccess { result ->
            FLog.d(TAG, "handleResult onSuccess thread=${Thread.currentThread().name}")
            val resultData = JSONObject()
            resultData.put("tempFiles", result)
            // More than one kind gives "mix"; otherwise the single recorded kind is used.
            resultData.put(
                "type",
                if (types.size > 1) "mix"
                else {
                    types.elementAt(0)
                }
            )
            Log.v(TAG, "resultData=${resultData}")
            callback.onSuccess(resultData)
        }.onError {
            FLog.d(TAG, "handleResult onError thread=${Thread.currentThread().name}")
            it.printStackTrace()
            FLog.e(TAG, "chooseMedia assemble result exception!")
            callback.onFail()
        }.onFinally {
            // Runs after either success or error, so the dialog shown in onStart is dismissed in
            // both cases.
            HANDLER.post {
                (mActivity as FinAppHomeActivity).dismissStickyWaitingDialog()
            }
        }.execute()
    }

    /**
     * Copies the image into the temp directory under "tmp_" plus the MD5 of "chooseImage_" and the
     * source path. The same source therefore always maps to the same temp name, and a repeat pick
     * overwrites it.
     */
    private fun buildImageResult(it: FileInfo): JSONObject? {
        val uri = it.uri ?: return null
        val path = it.path
        if (path.isNullOrBlank()) {
            return null
        }
        val itemJsonObj = JSONObject()
        val fileNamePrefix = "chooseImage_"
        val fileName = "tmp_${MD5Utils.md5(fileNamePrefix + path)}"
        val extension = FileUtils.getExtension(path)
        val file = File(tempDirProvider.dirForWrite, fileName + extension)
        val copySuccess = FileUtils.copyStreamToFile(
            contentResolver.openInputStream(uri), file.absolutePath
        )
        // When the copy fails, the entry points at the original path with a "file:" prefix and
        // compression is skipped.
        if (copySuccess.not()) {
            itemJsonObj.put("tempFilePath", "file:$path")
            itemJsonObj.put("size", FileUtils.getFileSize(path))
            itemJsonObj.put("fileType", "image")
        } else {
            file.length()
            var resultFile = file
            // Compression rewrites the copied file in place, so the reported name stays the same
            // and only the size changes.
            if (compress) {
                resultFile = compressImage(file)
            }
            resultFile.length()

            itemJsonObj.put("tempFilePath", "finfile://${resultFile.name}")
            itemJsonObj.put("size", FileUtils.getFileSize(resultFile.absolutePath))
            itemJsonObj.put("fileType", "image")
        }
        return itemJsonObj
    }

    /**
     * Writes the video into the temp directory, either through VideoCompressor or as a plain copy,
     * then derives a thumbnail, the duration, the size and the dimensions. Exceptions are logged
     * and rethrown so the assembly task fails as a whole.
     */
    private fun buildVideoResult(it: FileInfo): JSONObject? {
        val uri = it.uri ?: return null
        val path = it.path
        if (path.isNullOrEmpty()) {
            return null
        }
        val itemJsonObj = JSONObject()
        val page = (mActivity as FinAppHomeActivity).getCurrentPage()
        try {
            val fileNamePrefix = "chooseVideo_"
            val md5 = MD5Utils.md5(fileNamePrefix + path)
            val fileName = "tmp_$md5"
            val extension = FileUtils.getExtension(path)
            val dirForWrite = tempDirProvider.dirForWrite
            val tempFile = File(dirForWrite, fileName + extension)
            // Ensures the temp directory exists before the compressor or the copy writes into it.
            tempFile.parentFile.mkdirsIfAbsent()
            val copySuccess = if (compress) {
                VideoCompressor.compress(
                    context, VideoCompressRequest.create(context, uri, tempFile.absolutePath)
                ).awaitSuccess()
            } else {
                FileUtils.copyStreamToFile(
                    contentResolver.openInputStream(uri), tempFile.absolutePath
                )
            }

            // On a failed copy or compress the result points back at the original path, and the
            // thumbnail and metadata below are read from that original path as well.
            val tempFilePath = if (copySuccess) "finfile://${tempFile.name}" else "file:$path"
            val sourcePath = if (copySuccess) tempFile.absolutePath else path

            retriever.setDataSource(sourcePath)
            // A negative time lets the retriever return any frame it treats as representative.
            var bitmap: Bitmap? = retriever.getFrameAtTime(-1L)
            // Width and height come from the full-size frame before scaling and are reported as
            // the video's size; both are 0 when no frame is available.
            val width = bitmap?.width.toIntOrZero()
            val height = bitmap?.height.toIntOrZero()
            if (bitmap != null) {
                // The thumbnail is scaled to a quarter of each side, e.g. 1920x1080 becomes
                // 480x270.
                bitmap = Bitmap.createScaledBitmap(bitmap, width / 4, height / 4, false)
            }
            // The thumbnail reuses the video's MD5, so the same source always maps to the same PNG
            // name.
            val bitmapFileName = "tmp_$md5.png"
            val bitmapPath = "finfile://$bitmapFileName"
            val bitmapFile = File(dirForWrite, bitmapFileName)
            FileUtils.saveBitmapToFile(bitmapFile, bitmap, Bitmap.CompressFormat.PNG, 50)
            itemJsonObj.put("tempFilePath", tempFilePath)
            itemJsonObj.put("thumbTempFilePath", bitmapPath)
            // Converts milliseconds to whole seconds by integer division, e.g. 12345 becomes 12,
            // and a missing value gives 0.
            val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toInt().toIntOrZero() / 1000
            itemJsonObj.put("duration", duration)
            itemJsonObj.put("size", FileUtils.getFileSize(sourcePath))
            itemJsonObj.put("width", width)
            itemJsonObj.put("height", height)
            itemJsonObj.put("fileType", "video")
        } catch (e: Exception) {
            FLog.e(TAG, "chooseVideo assemble result exception!")
            throw e
        }
        return itemJsonObj
    }

    /**
     * Compresses PNG, JPG and JPEG files in place, with 524288L as the size argument, and leaves
     * other extensions untouched. It returns the same File in every case.
     */
    private fun compressImage(sourceFile: File): File {
        val fileName = sourceFile.name
        val extension = fileName.extensionOf
        val target = sourceFile
        // A name with no extension is returned unchanged before any format check.
        if (extension.isNullOrBlank()) {
            return target
        }
        when {
            extension.equals("png", ignoreCase = true) -> {
                compressImageToTargetSize(
                    sourceFile.absolutePath,
                    sourceFile.absolutePath,
                    Bitmap.CompressFormat.PNG,
                    524288L
                )
            }
            extension.equals("jpg", ignoreCase = true) -> {
                compressImageToTargetSize(
                    sourceFile.absolutePath,
                    sourceFile.absolutePath,
                    Bitmap.CompressFormat.JPEG,
                    524288L
                )
            }
            extension.equals("jpeg", ignoreCase = true) -> {
                compressImageToTargetSize(
                    sourceFile.absolutePath,
                    sourceFile.absolutePath,
                    Bitmap.CompressFormat.JPEG,
                    524288L
                )
            }
            else -> {
                null
            }
        }
        return target
    }

}

/*
 * Carries out the chooseImage API for an applet. chooseImage checks the parameters and stores the
 * compression and count settings in fields. It then opens the album picker or the camera directly,
 * or a bottom sheet when several sources are allowed. The launched activity reports back through
 * handleActivityResult with the same request codes, which builds FileInfo entries and passes them
 * to a single-thread executor. There, dispatchResult copies each image into the applet temp
 * directory under a hashed name, may compress it, and posts a JSON result back to the callback on
 * the UI thread. Because maxCount and compressWhenChooseImage are shared state, chooseImage must
 * run before the result is handled.
 */
package com.syvonix.lib.applet.modules.feedback.image

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.view.MenuItem
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.BaseApi2
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.cancelAsFail
import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheet
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheetListener
import com.syvonix.lib.applet.externallib.bottomsheet.menu.BottomSheetMenuItem
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.media.camera.capture.CameraLauncher
import com.syvonix.lib.applet.media.camera.capture.result.CaptureResultParser as CameraResultParser
import com.syvonix.lib.applet.model.FileInfo
import com.syvonix.lib.applet.modules.ext.compressImageToTargetSize
import com.syvonix.lib.applet.modules.ext.mimeToExtension
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.lib.applet.utils.MediaPicker
import com.syvonix.lib.applet.utils.FileUtils
import com.syvonix.lib.applet.utils.MD5Utils
import com.syvonix.lib.applet.utils.ThemeModeUtil
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.concurrent.Executors

class ImageHandler(
    private val mActivity: Activity,
    private val mApiListener: ApiListener
) {
    /**
     * A single worker thread runs the copy and compress work off the UI thread, one result at a
     * time; results are posted back with runOnUiThread.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val contentResolver by lazy { mActivity.contentResolver }
    private val appContext = mApiListener.getAppContext()
    /**
     * Lazy, so the temp directory is resolved only when a copy or a camera capture first needs it.
     */
    private val tempDirProvider by lazy { AppletTempDirProvider.createByAppConfig(mActivity, mApiListener.getAppConfig()) }

    /**
     * Set by chooseImage from sizeType, then read later on the executor thread in dispatchResult.
     */
    private var compressWhenChooseImage = false

    /**
     * Set from "count", default 9. A value of 0 or less turns off truncation in dispatchResult,
     * and any value of 1 or less makes the album picker single-select.
     */
    private var maxCount = 0

    /**
     * Holds the last camera capture; it is assigned on the UI thread before the executor lambda
     * reads it.
     */
    private var selectedFile: FileInfo? = null

    @Suppress("DEPRECATION")
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {
        // Any non-OK result, including the user backing out, is reported as a plain failure before
        // the request code is checked.
        if (resultCode != Activity.RESULT_OK) {
            callback.onFail()
            return
        }

        when (requestCode) {
            REQUEST_CAMERA -> {
                val photo = CameraResultParser.parsePhoto(data)
                if (photo == null) {
                    callback.onFail()
                    return
                }
                val file = File(photo.path)
                // On API 24 and above the URI comes from FileUtils.getUriForFile rather than a raw
                // file URI; either kind is later opened through the content resolver in
                // dispatchResult.
                val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) FileUtils.getUriForFile(mActivity, file) else Uri.fromFile(file)

                selectedFile = FileInfo(uri, file.absolutePath)
                executor.execute {
                    val photos = listOf(selectedFile)
                    dispatchResult(photos, callback)
                }
            }
            REQUEST_PICK -> {
                if (data == null) {
                    callback.onFail()
                    return
                }
                // Multi-select results arrive in clipData. A single pick only sets data.data,
                // which may be null; that gives a FileInfo with a null uri, which dispatchResult
                // skips.
                val photos: List<FileInfo> = data.clipData?.let {
                    val size = it.itemCount
                    List(size) { i ->
                        val item = it.getItemAt(i)
                        val uri = item.uri
                        FileInfo(uri, FileUtils.getPathFromUri(mActivity, uri))
                    }
                } ?: listOf(FileInfo(data.data, FileUtils.getPathFromUri(mActivity, data.data)))

                executor.execute {
                    dispatchResult(photos, callback)
                }
            }
            else -> {
                // An unknown request code is reported through cancelAsFail.
                callback.cancelAsFail()
            }
        }

    }

    private fun dispatchResult(photoPaths: List<FileInfo?>, callback: ICallback) {
        FLog.d(TAG, "handleResult photos: $photoPaths")
        val tempFilePaths = JSONArray()
        val tempFiles = JSONArray()
        // With maxCount 9 and 12 picked photos, isOverChoose is true and only the first 9 are
        // processed.
        val isOverChoose = photoPaths.size > maxCount
        val effectPhotos = if (maxCount > 0) {
            photoPaths.take(maxCount)
        } else {
            photoPaths
        }
        try {
            effectPhotos.forEach {
                if (it != null) {
                    val uri = it.uri
                    val path = it.path
                    // Entries without a uri or path add nothing to either array, so the result can
                    // list fewer files than were picked.
                    if (uri != null && !path.isNullOrBlank()) {
                        val info = JSONObject()
                        // The name is the MD5 of "chooseImage_" plus the source path, followed by
                        // the original suffix, so picking the same path again reuses, and
                        // overwrites, the same temp file.
                        val tmpFileName = "tmp_${MD5Utils.getMD5String("chooseImage_$path")}${FileUtils.getFileSuffix(path)}"
                        val destFile = File(tempDirProvider.dirForWrite, tmpFileName)
                        // ContentResolver.openInputStream throws if the uri can't be opened; the
                        // catch below then fails the whole call.
                        val copyResult = FileUtils.copyFile(contentResolver.openInputStream(uri), destFile.absolutePath)
                        FLog.d(TAG, "handleResult copy result=$copyResult")
                        if (copyResult) {
                            val beforeSize = destFile.length()
                            //  描述在选择图片的时候图片是否需要压缩，压缩的话是到512k
                            FLog.d(TAG, "handleResult compressWhenChooseImage : $compressWhenChooseImage")
                            // compressImage works in place and returns the same File, so the
                            // before and after sizes logged below show the effect of compression.
                            val realDestFile = if (compressWhenChooseImage) {
                                compressImage(destFile)
                            } else {
                                destFile
                            }
                            val afterSize = realDestFile.length()
                            FLog.d(TAG, "result: file:${destFile.absolutePath} dstFile:${realDestFile.absolutePath}")
                            FLog.d(TAG, "result: size:$beforeSize dstSize:$afterSize")
                            FLog.d(TAG, "handleResult tempFilePaths1=$tempFilePaths destFile=$realDestFile")
                            tempFilePaths.put("finfile://${realDestFile.name}")
                            FLog.d(TAG, "handleResult tempFilePaths2=$tempFilePaths")
                            info.put("path", "finfile://${realDestFile.name}")
                            info.put("size", FileUtils.getFileSize(realDestFile.absolutePath))
                        } else {
                            // If the copy fails, the entry falls back to the source path with a
                            // "file:" prefix and the source file's size.
                            tempFilePaths.put("file:$path")
                            info.put("path", "file:$path")
                            info.put("size", FileUtils.getFileSize(path))
                        }
                        tempFiles.put(info)
                    }
                }
            }
            val result = JSONObject()
            result.put("tempFilePaths", tempFilePaths)
            result.put("tempFiles", tempFiles)
            result.put("isOverChoose", isOverChoose)
            // dispatchResult runs on the executor thread, so the callback is moved to the UI
            // thread.
            mActivity.runOnUiThread {
                callback.onSuccess(result)
            }
        } catch (e: Exception) {
            FLog.e(TAG, "chooseImage assemble result exception!")
            mActivity.runOnUiThread {
                callback.onFail()
            }
        }

    }

    private fun compressImage(file: File) : File {
        // The extension comes from the file name via mimeToExtension; when none is found the file
        // is returned untouched.
        val extension = file.name.mimeToExtension()
        if (extension.isNullOrBlank()) {
            return file
        }
        when {
            extension.equals("png", true) -> {
                compressImageToTargetSize(file.absolutePath, file.absolutePath,
                    Bitmap.CompressFormat.PNG, 512 * 1024L)
            }
            extension.equals("jpg", true) || extension.equals("jpeg", true) -> {
                compressImageToTargetSize(file.absolutePath, file.absolutePath,
                    Bitmap.CompressFormat.JPEG, 512 * 1024L)
            }
        }
        return file
    }

    fun chooseImage(event: String, param: JSONObject, callback: BaseApi2.ApiCallback) {
        // sourceType must be a non-empty array, otherwise the call fails before any state is
        // changed.
        val sourceType = param.optJSONArray("sourceType")
        if (sourceType == null) {
            callback.onFail()
            return
        }
        val sourceTypeSize = sourceType.length()
        if (sourceTypeSize < 1) {
            callback.onFail()
            return
        }

        // 处理图片的压缩
        val sizeType = param.optJSONArray("sizeType")
        // Compression is off only when sizeType is exactly ["original"]. A missing or empty
        // sizeType, ["compressed"], or ["original","compressed"] all turn it on.
        compressWhenChooseImage = sizeType == null || sizeType.length() != 1 || sizeType.get(0) != "original"

        // 剩下还可以选择的文件的数量
        maxCount = param.optInt("count", 9)

        //上标记选择的是前置摄像头拍摄的（front）还是后置摄像头拍摄的（back）
        val camera = param.optString("camera", "back")

        // With a single source, any value other than "album" opens the camera.
        if (sourceTypeSize == 1) {
            if (sourceType.optString(0) == "album") {
                pickFromAlbum(event, callback)
            } else {
                pickFromCamera(event, camera, callback)
            }
        } else {
            // Menu item ids are the sourceType indices and the cancel item gets id sourceTypeSize.
            // Unknown sources get no item. A selection is matched by its title text, not its id.
            val menuItems = arrayListOf<MenuItem>()
            for (i in 0 until sourceTypeSize) {
                val src = sourceType.optString(i)
                if ("album" == src) {
                    menuItems.add(BottomSheetMenuItem(mActivity, i, mActivity.getString(R.string.fin_applet_album), null))
                } else if ("camera" == src) {
                    menuItems.add(BottomSheetMenuItem(mActivity, i, mActivity.getString(R.string.fin_applet_camera), null))
                }
            }
            menuItems.add(BottomSheetMenuItem(mActivity, sourceTypeSize, mActivity.getString(R.string.fin_applet_cancel), null))
            val uiConfig = appContext.finAppConfig.uiConfig
            // The dark sheet style is used only when auto-adapt is enabled and the current theme
            // mode is "dark".
            val bottomSheetStyle = if (uiConfig != null && uiConfig.isAutoAdaptDarkMode && ThemeModeUtil.getCurrentThemeMode(mActivity) == "dark") {
                R.style.FinAppletTheme_BottomSheet_Dark
            } else {
                R.style.FinAppletTheme_BottomSheet
            }
            BottomSheet.Builder(mActivity, bottomSheetStyle)
                .setMenuItems(menuItems)
                .setListener(object : BottomSheetListener {

                    // Ignores any second selection and tells onSheetDismissed whether a choice was
                    // made, so dismissing without choosing fails exactly once.
                    private var handled = false

                    override fun onSheetShown(bottomSheet: BottomSheet, `object`: Any?) {

                    }

                    override fun onSheetItemSelected(bottomSheet: BottomSheet, menuItem: MenuItem, `object`: Any?) {
                        if (handled) {
                            return
                        }
                        when (menuItem.title.toString()) {
                            mActivity.getString(R.string.fin_applet_album) -> {
                                pickFromAlbum(event, callback)
                            }
                            mActivity.getString(R.string.fin_applet_camera) -> {
                                pickFromCamera(event, camera, callback)
                            }
                            else -> callback.onFail(apiFail(event))
                        }
                        handled = true
                    }

                    override fun onSheetDismissed(bottomSheet: BottomSheet, `object`: Any?, dismissEvent: Int) {
                        if (!handled) {
                            callback.onFail(apiFail(event))
                        }
                    }
                }).show()
        }
    }

    private fun pickFromAlbum(event: String, callback: BaseApi2.ApiCallback) {
        // Multiple selection is enabled only when maxCount > 1; the trailing lambda is
        // MediaPicker's failure hook and reports apiFail for this event.
        MediaPicker.chooseImage(
            mActivity,
            maxCount > 1,
            REQUEST_PICK,
            null
        ) {
            callback.onFail(apiFail(event))
        }
    }

    private fun pickFromCamera(event: String, camera: String, callback: BaseApi2.ApiCallback) {
        // The capture starts only after CAMERA permission is granted. A denial is reported via
        // unauthorized, and a permission the applet is not allowed to ask for is reported via
        // disableAuthorized.
        askForPermissions(mActivity, Manifest.permission.CAMERA)
            .onGranted {
                with(CameraLauncher(mActivity)) {
                    setCaptureMode("IMAGE")
                    setFrontCamera(camera == "front")
                    // The capture is written into the same applet temp directory that
                    // dispatchResult later copies into.
                    setOutputDir(tempDirProvider.dirForWrite.absolutePath)
                    start(REQUEST_CAMERA)
                }
            }
            .onDenied {
                unauthorized(callback, event, it)
            }.onDisallowByApplet {
                disableAuthorized(callback, event)
            }.go()
    }

    companion object {

        private const val TAG = "ImageHandler"

        /**
         * These request codes must match the branches in handleActivityResult, or the result falls
         * through to cancelAsFail.
         */
        private const val REQUEST_PICK = 1017

        private const val REQUEST_CAMERA = 1018

    }

}

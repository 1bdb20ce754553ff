package com.syvonix.lib.applet.api.camera

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.text.TextUtils
import android.view.MenuItem
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.BaseApi2
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.api.cancelAsFail
import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.appletdir.AbsAppletDirProvider
import com.syvonix.lib.applet.appletdir.AppletStoreDirProvider
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.appletdir.AppletUsrDirProvider
import com.syvonix.lib.applet.cache.manager.AppletCacheManager
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheet
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheetListener
import com.syvonix.lib.applet.externallib.bottomsheet.menu.BottomSheetMenuItem
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.media.camera.capture.CameraCaptureBuilder
import com.syvonix.lib.applet.media.camera.capture.result.CaptureResultParser
import com.syvonix.lib.applet.model.FileInfo
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.ext.compressImageToTargetSize
import com.syvonix.lib.applet.modules.ext.fileToBase64
import com.syvonix.lib.applet.modules.ext.getCurrentAppId
import com.syvonix.lib.applet.modules.ext.getFileExtension
import com.syvonix.lib.applet.modules.ext.isJsonObjectEmpty
import com.syvonix.lib.applet.modules.ext.isNetworkUrl
import com.syvonix.lib.applet.modules.ext.nullToEmpty
import com.syvonix.lib.applet.modules.ext.runAsync
import com.syvonix.lib.applet.modules.ext.withWriteStoragePermissionsCompat
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerActivity
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerData
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.lib.applet.utils.AppFileUtils2
import com.syvonix.lib.applet.utils.Base64ImageUtils
import com.syvonix.lib.applet.utils.FileUtils
import com.syvonix.lib.applet.utils.ImageCompressUtils
import com.syvonix.lib.applet.utils.ImagePickerUtils
import com.syvonix.lib.applet.utils.MD5Utils
import com.syvonix.lib.applet.utils.MediaStoreUtils
import com.syvonix.lib.applet.utils.MediaType
import com.syvonix.lib.applet.utils.StreamLoadUtil
import com.syvonix.lib.applet.utils.ThemeModeUtil
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.math.ceil

/**
 * The Activity is used for intents, dialogs, string resources and posting back to the UI thread;
 * the ApiListener supplies the applet config and context from which every directory provider here
 * is built.
 */
internal class ImageModuleHandler(
    private val mActivity: Activity,
    private val mApiListener: ApiListener
) {
    /**
     * Used only by handleResult to open the content or file URIs of picked photos.
     */
    private val contentResolver by lazy {
        mActivity.contentResolver
    }

    private val appContext = mApiListener.appContext

    private val usrDirProvider: AppletUsrDirProvider by lazy {
        AppletUsrDirProvider.createByAppConfig(mActivity, mApiListener.appConfig)
    }

    /**
     * Destination for decoded base64 previews, copied picks, camera captures and compressed
     * output.
     */
    private val tempDirProvider: AppletTempDirProvider by lazy {
        AppletTempDirProvider.createByAppConfig(mActivity, mApiListener.appConfig)
    }

    /**
     * Its directory is handed to MediaViewerActivity as the place where viewed media can be
     * stored.
     */
    private val storeDirProvider: AppletStoreDirProvider by lazy {
        AppletStoreDirProvider.createByAppConfig(mActivity, mApiListener.appConfig)
    }

    /**
     * One worker thread, so handleResult batches never run in parallel and their temp-file copies
     * cannot interleave.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Written by chooseImage on the UI thread and read later by handleResult on the executor, so
     * it reflects the most recent chooseImage call.
     */
    private var compressEnabled = false

    /**
     * Holds the last camera capture; the executor task reads this field, not the local variable
     * built in onActivityResult.
     */
    private var pickedFile: FileInfo? = null

    /**
     * In handleResult a value of 0 or less means no limit; chooseFromAlbum asks for multi-select
     * only when it is above 1.
     */
    private var maxCount = 0

    /**
     * Checked only by the UI-thread callbacks of compressImage.
     */
    private var released = false

    /**
     * Reads the whole file into memory and returns it Base64-encoded as a data URI. The MIME
     * subtype comes from the path's extension: for example, a.png gives "data:image/png;base64,…".
     * A path without an extension falls back to "*". A blank path fails without an error message.
     */
    fun getLocalImageData(param: JSONObject, callback: ICallback) {
        val path = param.optString("path")
        if (path.isBlank()) {
            callback.onFail()
            return
        }
        val file = mApiListener.appConfig.getLocalFile(mActivity, path)
        if (!file.exists()) {
            callback.onFail(JSONObject().put("errMsg", "The picture doesn't exist, path:$path"))
            return
        }
        val suffix = path.getFileExtension().let {
            if (it.isNullOrBlank()) {
                "*"
            } else {
                it
            }
        }
        val rArray = JSONObject()
        rArray.put("localData", "data:image/$suffix;base64," + file.fileToBase64())
        callback.onSuccess(rArray)
    }

    /**
     * Turns each entry of urls into a viewer path and opens MediaViewerActivity with all of them
     * as images. usr finfile paths go through getLocalFileAbsolutePath, and other finfile paths
     * through convertFinFilePath. Base64 data is written to a temp file. Non-network strings are
     * looked up in the applet source package, then in the stream cache when the app was
     * stream-loaded, and finally as a raw file path.
     */
    fun previewImage(param: JSONObject, callback: ICallback) {
        val sourceUrl = param.optString("current", "")
        val urlArray: JSONArray? = param.optJSONArray("urls")
        if (urlArray == null || urlArray.length() == 0) {
            FLog.w(TAG, "urls is null")
            callback.onFail()
            return
        }
        val showMenu = param.optBoolean("showmenu", true)

        // Keeps the position within urls of the last entry equal to current; it stays 0 when
        // nothing matches.
        var checkIndex = 0
        val length = urlArray.length()
        val list: MutableList<String> = ArrayList(length)
        for (i in 0 until length) {
            val uriString = urlArray.optString(i)
            if (TextUtils.isEmpty(uriString)) continue
            if (uriString == sourceUrl) {
                checkIndex = i
            }

            var path: String? = uriString
            if (uriString.startsWith("finfile://usr/")) {
                path = mApiListener.appConfig.getLocalFileAbsolutePath(mActivity, uriString)
            } else if (uriString.startsWith("finfile://")) {
                path = AbsAppletDirProvider.convertFinFilePath(mActivity, mApiListener.appConfig, uriString)
            } else if (Base64ImageUtils.isBase64Image(uriString)) {
                // The name is an MD5 of the data itself, so the same base64 string always maps to
                // the same temp file and overwrites it instead of adding a new one.
                val filename = "tmp_" + MD5Utils.md5("previewImage_$uriString")
                val filePath = File(
                    tempDirProvider.dirForWrite, filename
                ).absolutePath
                path = Base64ImageUtils.saveToFile(Base64ImageUtils.decode(uriString), filePath)?.absolutePath
            } else {
                // Network URLs skip this branch and keep path equal to uriString.
                if (!uriString.isNetworkUrl()) {
                    val sourceFile = mApiListener.appConfig.getMiniAppSourcePendingFile(mActivity, uriString)
                    path = if (sourceFile.exists()) {
                        sourceFile.absolutePath
                    } else if (AppletCacheManager.isStreamLoaded(
                            mActivity.getCurrentAppId()
                        )
                    ) {
                        val cacheFile = StreamLoadUtil.getStreamFile(mActivity, uriString, mApiListener.appConfig)
                        if (cacheFile.exists()) cacheFile.absolutePath else {
                            val file = File(uriString)
                            if (file.exists()) file.absolutePath else null
                        }
                    } else {
                        val file = File(uriString)
                        if (file.exists()) file.absolutePath else null
                    }
                }
            }
            // Final filter: only network URLs or files that really exist are kept, so unresolvable
            // entries are dropped silently.
            if (path != null && (path.isNetworkUrl() || File(path).exists())) {
                list.add(path)
            }
        }

        // Fails only when every entry was dropped; a partly resolvable list still opens the
        // viewer.
        if (list.isEmpty()) {
            val error = apiFail("previewImage", "No medias, sources may not exist.")
            callback.onFail(error)
            return
        }

        val mediaListData = ArrayList<MediaViewerData>()
        list.forEach { path ->
            mediaListData.add(MediaViewerData(1, path, showMenu))
        }
        val storeDirPath = storeDirProvider.dirForWrite.absolutePath
        // Success is reported as soon as the viewer is launched, not when it closes.
        MediaViewerActivity.start(mActivity, mediaListData, checkIndex, null, storeDirPath)
        callback.onSuccess(null)
    }

    /**
     * Works like previewImage, but each source is an object with url, type and poster, so
     * non-image media can be listed too. The current value is passed to the viewer unchanged.
     */
    fun previewMedia(param: JSONObject, callback: ICallback) {
        val sourceJsonArray = param.optJSONArray("sources")
        if (sourceJsonArray == null) {
            callback.onFail()
            return
        }
        val length = sourceJsonArray.length()
        if (length < 1) {
            callback.onFail()
            return
        }
        val showMenu = param.optBoolean("showmenu", true)
        val current = param.optInt("current")

        val list = ArrayList<MediaViewerData>()
        for (i in 0 until length) {
            // Entries that are not JSON objects are skipped.
            val mobj = sourceJsonArray.get(i) as? JSONObject ?: continue
            val url = mobj.optString("url")
            val type = mobj.optString("type", "image")
            val poster = mobj.optString("poster")

            var path: String? = null

            when {
                // Unlike previewImage, every finfile URL, usr ones included, goes through
                // convertFinFilePath here.
                url.startsWith("finfile://") -> {
                    path = AbsAppletDirProvider.convertFinFilePath(mActivity, mApiListener.appConfig, url)
                }
                Base64ImageUtils.isBase64Image(url) -> {
                    // The previewMedia_ prefix keeps these temp names apart from previewImage's
                    // for the same data.
                    val filename = "tmp_" + MD5Utils.md5("previewMedia_$url")
                    val filePath = File(
                        tempDirProvider.dirForWrite, filename
                    ).absolutePath
                    path = Base64ImageUtils.saveToFile(Base64ImageUtils.decode(url), filePath)?.absolutePath
                    path = path.nullToEmpty()
                }
                url.isNotEmpty() -> {
                    path = if (url.isNetworkUrl()) url else {
                        val sourceFile = mApiListener.appConfig.getMiniAppSourcePendingFile(mActivity, url)
                        if (sourceFile.exists()) {
                            sourceFile.absolutePath
                        } else if (AppletCacheManager.isStreamLoaded(mActivity.getCurrentAppId())) {
                            // The stream cache is searched only when the host is
                            // FinAppHomeActivity, because the lookup uses that activity's
                            // mAppConfig; other hosts fall back to the raw path.
                            if (mActivity is FinAppHomeActivity) {
                                val finfile = StreamLoadUtil.getStreamFile(mActivity, url, mActivity.mAppConfig)
                                // 预览图片时, 获取缓存目录的地址, 找不到的时候使用url里的地址继续查找
                                if (finfile.exists()) finfile.absolutePath else {
                                    val file = File(url)
                                    if (file.exists()) file.absolutePath else null
                                }
                            } else {
                                val file = File(url)
                                if (file.exists()) file.absolutePath else null
                            }
                        } else {
                            val file = File(url)
                            if (file.exists()) file.absolutePath else null
                        }
                    }
                }
            }

            if (path != null && (path.isNetworkUrl() || File(path).exists())) {
                // Only the exact string "image" gives 1; "video" or any other type gives 2.
                val mediaType = if (type == "image") {
                    1
                } else {
                    2
                }
                list.add(MediaViewerData(mediaType, path, poster, showMenu))
            }
        }

        if (list.isEmpty()) {
            val error = apiFail("previewMedia", "No medias, sources may not exist.")
            callback.onFail(error)
            return
        }

        val storeDirPath = storeDirProvider.dirForWrite.absolutePath
        MediaViewerActivity.start(mActivity, list, current, null, storeDirPath)
        callback.onSuccess(null)
    }

    /**
     * The host must forward results for the two request codes below. Any result other than
     * RESULT_OK, including the user backing out, is reported as a cancel. Album results become a
     * list of FileInfo, a camera result becomes a single FileInfo, and both are finished on the
     * executor.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {
        if (resultCode != Activity.RESULT_OK) {
            callback.cancelAsFail()
            return
        }

        when (requestCode) {
            REQUEST_CODE_CHOOSE_IMAGE -> {
                data ?: run {
                    callback.onFail()
                    return
                }
                val photos: List<FileInfo?>
                // A null clipData means a single selection carried in data.data; otherwise every
                // clip item is taken in order.
                val clipData = data.clipData
                // 单选
                if (clipData == null) {
                    // The resolved path may be null; handleResult skips entries without a path.
                    val path = FileUtils.getPathFromUri(mActivity, data.data)
                    photos = listOf(FileInfo(data.data, path))
                    // 多选
                } else {
                    val count = clipData.itemCount
                    val list = ArrayList<FileInfo>(count)
                    for (index in 0 until count) {
                        val item = clipData.getItemAt(index)
                        val uri = item.uri
                        val path = FileUtils.getPathFromUri(mActivity, uri)
                        list.add(FileInfo(uri, path))
                    }
                    photos = list
                }

                executor.execute {
                    handleResult(photos, callback)
                }
            }
            REQUEST_CODE_DEFAULT_OPTION_PHOTO -> {
                // A result that CaptureResultParser cannot parse fails the call.
                val result = CaptureResultParser.parse(data)
                if (result == null) {
                    callback.onFail()
                    return
                }
                val takenPhotoPath = result.path
                // On API 24 and later the URI comes from FileUtils.getUriForFile, and earlier
                // versions use a plain file URI. Either way handleResult opens it through the
                // content resolver.
                val picked = FileInfo(
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        FileUtils.getUriForFile(mActivity, File(takenPhotoPath))
                    } else {
                        Uri.fromFile(File(takenPhotoPath))
                    }, File(takenPhotoPath).absolutePath
                )
                pickedFile = picked
                executor.execute {
                    handleResult(listOf(pickedFile), callback)
                }
            }
            else -> callback.cancelAsFail()
        }
    }

    /**
     * Runs on the executor. It caps the list at maxCount, copies each URI into the temp directory
     * under an MD5-based name, optionally compresses the copy in place, and fills tempFilePaths
     * and tempFiles in matching order. Any exception aborts the whole batch and reports failure on
     * the UI thread.
     */
    private fun handleResult(photos: List<FileInfo?>, callback: ICallback) {
        FLog.d(TAG, "handleResult photos: $photos")
        val tempFilePaths = JSONArray()
        val tempFiles = JSONArray()
        // Example: with maxCount 9 and 12 picks, only the first 9 are handled; with maxCount 0,
        // all are handled.
        val photoList = if (maxCount > 0) {
            photos.take(maxCount)
        } else {
            photos
        }
        try {
            photoList.forEach { fileInfo ->
                if (fileInfo == null) {
                    // Null entries, a null URI or a blank path are skipped silently, so the result
                    // can be shorter than the selection.
                    return@forEach
                }
                val photoUri = fileInfo.uri
                val photoPath = fileInfo.path ?: return@forEach
                if (photoUri == null) return@forEach
                if (photoPath.isNullOrBlank()) return@forEach
                val obj = JSONObject()
                // The name depends only on the source path, so picking the same photo again
                // overwrites the same temp file.
                val dstFilename = "tmp_" +
                        MD5Utils.md5("chooseImage_$photoPath") + FileUtils.getExtension(photoPath)
                val file: File = File(tempDirProvider.dirForWrite, dstFilename)
                val flag = FileUtils.copyFile(contentResolver.openInputStream(photoUri), file.absolutePath)
                FLog.d(TAG, "handleResult copy result=$flag")
                if (flag) {
                    val size = file.length()
                    FLog.d(TAG, "handleResult compressWhenChooseImage : ${compressEnabled}")
                    // compressChosenImage rewrites the file in place and returns that same file,
                    // so dstFile is file either way.
                    val dstFile = if (compressEnabled) {
                        compressChosenImage(file)
                    } else {
                        file
                    }
                    val dstSize = dstFile.length()
                    FLog.d(TAG, "result: file:${file.absolutePath} dstFile:${dstFile.absolutePath}")
                    FLog.d(TAG, "result: size:$size dstSize:$dstSize")

                    FLog.d(TAG, "handleResult tempFilePaths1=$tempFilePaths destFile=$dstFile")
                    tempFilePaths.put("finfile://" + dstFile.name)
                    FLog.d(TAG, "handleResult tempFilePaths2=$tempFilePaths")
                    obj.put("path", "finfile://" + dstFile.name)
                    obj.put("size", FileUtils.getFileSize(dstFile.absolutePath))
                } else {// 复制失败时直接使用原始文件
                    // If the copy fails, the original path is returned with a file: prefix,
                    // together with that file's size.
                    val tempFilePath = "file:$photoPath"
                    tempFilePaths.put(tempFilePath)
                    obj.put("path", tempFilePath)
                    obj.put("size", FileUtils.getFileSize(photoPath))
                }
                tempFiles.put(obj)
            }

            val rArray = JSONObject()
            rArray.put("tempFilePaths", tempFilePaths)
            rArray.put("tempFiles", tempFiles)

            // The callback is posted to the UI thread because this method runs on the executor.
            mActivity.runOnUiThread {
                callback.onSuccess(rArray)
            }
        } catch (e: Exception) {
            FLog.e(TAG, "chooseImage assemble result exception!")
            mActivity.runOnUiThread {
                callback.onFail()
            }
        }
    }

    /**
     * Only png, jpg and jpeg, in any letter case, are recompressed toward a 512 KiB target, and
     * the result is written over the source file. Any other extension, or none, leaves the file
     * untouched. The input file is always returned.
     */
    private fun compressChosenImage(file: File): File {
        val filename = file.name
        val suffix = filename.getFileExtension()
        if (suffix.isNullOrBlank()) {
            return file
        }
        if (suffix.equals("png", true)) {
            val dstSize = 512 * 1024L
            compressImageToTargetSize(file.absolutePath, file.absolutePath, Bitmap.CompressFormat.PNG, dstSize)
        } else if (suffix.equals("jpg", true) || suffix.equals("jpeg", true)) {
            val dstSize = 512 * 1024L
            compressImageToTargetSize(file.absolutePath, file.absolutePath, Bitmap.CompressFormat.JPEG, dstSize)
        }
        return file
    }

    /**
     * Validates sourceType and records compression and count for handleResult. With a single
     * source it goes straight to the album or the camera. Otherwise it shows a bottom sheet with
     * one entry per listed source plus Cancel, and exactly one callback results from the sheet.
     */
    fun chooseImage(event: String, param: JSONObject, callback: BaseApi2.ApiCallback) {
        val sourceTypeList = param.optJSONArray("sourceType")
        if (sourceTypeList == null) {
            callback.onFail()
            return
        }
        val length = sourceTypeList.length()
        if (length < 1) {
            callback.onFail()
            return
        }
        val sizeTypeList = param.optJSONArray("sizeType")
        // Compression is off only when sizeType is exactly ["original"]. A missing sizeType,
        // ["compressed"] or ["original","compressed"] all turn it on.
        compressEnabled = sizeTypeList == null ||
                !(sizeTypeList.length() == 1 && sizeTypeList.get(0) == "original")
        // Defaults to 9 when count is absent.
        maxCount = param.optInt("count", 9)
        val camera = param.optString("camera", "back")
        if (length == 1) {
            val sourceType = sourceTypeList.optString(0)
            // With a single source, any value other than "album" opens the camera.
            if ("album" == sourceType) {
                chooseFromAlbum(event, callback)
            } else {
                chooseFromCamera(event, camera, callback)
            }

            return
        }

        // The dark sheet style is used only when the config's auto-adapt flag is set and the
        // current theme is dark.
        val uiConfig = appContext.finAppConfig.uiConfig
        val isDarkMode = ThemeModeUtil.getCurrentThemeMode(mActivity) == "dark"
        val menuItemList = mutableListOf<MenuItem>()
        val clickListener: MenuItem.OnMenuItemClickListener? = null
        // Item ids are positions in sourceType; unknown source strings add no item.
        for (index in 0 until length) {
            val sourceType = sourceTypeList.optString(index)
            when (sourceType) {
                "album" -> menuItemList.add(
                    BottomSheetMenuItem(
                        mActivity,
                        index,
                        mActivity.getString(R.string.fin_applet_album), clickListener
                    )
                )
                "camera" -> menuItemList.add(
                    BottomSheetMenuItem(
                        mActivity,
                        index,
                        mActivity.getString(R.string.fin_applet_camera), clickListener
                    )
                )
            }
        }
        // The Cancel item takes id length, after all source indices.
        menuItemList.add(
            BottomSheetMenuItem(
                mActivity,
                length,
                mActivity.getString(R.string.fin_applet_cancel), clickListener
            )
        )
        BottomSheet.Builder(
            mActivity,
            if (uiConfig?.isAutoAdaptDarkMode == true && isDarkMode) {
                R.style.FinAppletTheme_BottomSheet_Dark
            } else {
                R.style.FinAppletTheme_BottomSheet
            }
        ).setMenuItems(menuItemList)
            .setListener(object : BottomSheetListener {
                // Set after the first selection, so a later dismissal does not report a cancel and
                // a second selection is ignored.
                private var handled = false

                override fun onSheetShown(bottomSheet: BottomSheet, obj: Any?) {
                }

                override fun onSheetItemSelected(bottomSheet: BottomSheet, menuItem: MenuItem, obj: Any?) {
                    if (handled) return

                    // Items are matched by title text, not id; Cancel matches neither title and is
                    // reported as a cancel.
                    val title = menuItem.title.toString()
                    if (mActivity.getString(R.string.fin_applet_album) == title) {
                        chooseFromAlbum(event, callback)
                    } else if (mActivity.getString(R.string.fin_applet_camera) == title) {
                        chooseFromCamera(event, camera, callback)
                    } else {
                        callback.cancelAsFail()
                    }
                    handled = true
                }

                // Dismissing the sheet without choosing anything reports a cancel.
                override fun onSheetDismissed(bottomSheet: BottomSheet, obj: Any?, dismissEvent: Int) {
                    if (!handled) {
                        callback.cancelAsFail()
                    }
                }
            }).show()
    }

    /**
     * Asks for multi-select when maxCount is above 1. The picked images come back through
     * onActivityResult under REQUEST_CODE_CHOOSE_IMAGE, and a failed permission step reports
     * apiFail for the event.
     */
    private fun chooseFromAlbum(event: String, callback: BaseApi2.ApiCallback) {
        ImagePickerUtils.runWithWriteStoragePermission(
            mActivity,
            maxCount > 1,
            REQUEST_CODE_CHOOSE_IMAGE,
            null,
            { callback.onFail(apiFail(event)) }
        )
    }

    /**
     * Passes two gates: the applet's scope.camera scope, then the Android CAMERA permission. Every
     * outcome is reported back through authResultCallback so the scope manager records it. Denial
     * of the scope gives authDeny, a denied permission gives unauthorized, and a request
     * disallowed by the applet gives disableAuthorized. When granted, the capture saves into the
     * temp directory and returns through onActivityResult under REQUEST_CODE_DEFAULT_OPTION_PHOTO.
     */
    private fun chooseFromCamera(event: String, camera: String, callback: BaseApi2.ApiCallback) {
        val appletScopeManager = AppletScopeManager(mActivity, appId = appContext.appId.nullToEmpty())
        val scopeRequest = ScopeRequest()
        scopeRequest.addScope("scope.camera")

        appletScopeManager.requestScope(scopeRequest) { isApprove ->
            if (isApprove) {
                askForPermissions(
                    mActivity,
                    Manifest.permission.CAMERA
                ).onGranted {
                        appletScopeManager.authResultCallback("scope.camera", true)

                        val cameraCaptureBuilder = CameraCaptureBuilder(mActivity)
                        cameraCaptureBuilder.setMediaType("IMAGE")
                        cameraCaptureBuilder.setFrontCamera(camera == "front")
                        val dir = tempDirProvider.dirForWrite.absolutePath
                        cameraCaptureBuilder.setSaveDirectory(dir)
                        cameraCaptureBuilder.start(REQUEST_CODE_DEFAULT_OPTION_PHOTO)
                    }.onDenied { permissions ->
                        appletScopeManager.authResultCallback("scope.camera", false)
                        callback.unauthorized(event, permissions)
                    }.onDisallowByApplet {
                        appletScopeManager.authResultCallback("scope.camera", false)
                        callback.disableAuthorized(event)
                    }.go()
            } else {
                appletScopeManager.authResultCallback("scope.camera", false)
                callback.authDeny(event)
            }
        }
    }

    fun compressImage(param: JSONObject, callback: ICallback) {
        val src = param.optString("src")
        val appConfig = mApiListener.appConfig
        // A non-finfile src is joined to the source package path after dropping one leading slash:
        // for example, "/img/a.png" becomes sourcePath plus "img/a.png".
        val sourcePath = if (src.startsWith("finfile://")) {
            AbsAppletDirProvider.convertFinFilePath(mActivity, appConfig, src)
        } else appConfig.getMiniAppSourcePath(mActivity) + src.removePrefix("/")
        // For package paths, the canonical form must stay inside the package directory, so a src
        // containing ../ that leads outside is rejected before any read.
        if (!src.startsWith("finfile://") &&
            !isInDirectory(File(sourcePath), File(appConfig.getMiniAppSourcePath(mActivity)))
        ) {
            callback.onFail(JSONObject().put("errMsg", "compressImage:fail:file doesn't exist"))
            return
        }
        var srcFile = File(sourcePath)
        // The stream-cache fallback applies only when the host is FinAppHomeActivity.
        if (!srcFile.exists() && AppletCacheManager.isStreamLoaded(mActivity.getCurrentAppId())) {
            if (mActivity is FinAppHomeActivity) {
                srcFile = AppFileUtils2.getStreamFile(mActivity, sourcePath, mActivity.mAppConfig)
            }
        }
        if (!srcFile.exists()) {
            callback.onFail(JSONObject().put("errMsg", "compressImage:fail:file doesn't exist"))
            return
        }
        // inJustDecodeBounds reads only the header dimensions and MIME type without allocating
        // pixels; a file that is not an image yields non-positive sizes and fails below.
        val bitmapOptions = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(sourcePath, bitmapOptions)
        val srcWidth = bitmapOptions.outWidth
        val srcHeight = bitmapOptions.outHeight

        if (srcWidth <= 0 || srcHeight <= 0) {
            FLog.w(TAG, "compressImage error, image width:$srcWidth height:$srcHeight")
            callback.fail("decode image fail")
            return
        }
        var width = srcWidth
        var height = srcHeight
        // Negative values are clamped to 0, which means not requested.
        val reqWidth = param.optInt("compressedWidth").coerceAtLeast(0)
        val reqHeight = param.optInt("compressedHeight").coerceAtLeast(0)
        // Example: for a 4000x3000 source with compressedWidth 800, height becomes
        // ceil(800*3000/4000) = 600. When both values are given they are used as is, without
        // keeping the aspect ratio. When neither is given, the original size stays.
        if (reqWidth != 0 || reqHeight != 0) {
            if (reqWidth > 0 && reqHeight > 0) {
                width = reqWidth
                height = reqHeight
            } else if (reqWidth > 0) {
                width = reqWidth
                height = ceil((width * srcHeight).toFloat() / srcWidth).toInt()
            } else if (reqHeight > 0) {
                height = reqHeight
                width = ceil((height * srcWidth).toFloat() / srcHeight).toInt()
            }
        }
        // The timestamp in the hash gives every call a new output file.
        val filename = "tmp_" +
            MD5Utils.md5("compressImage_${sourcePath}_${System.currentTimeMillis()}")
        val lowerCaseMimeType = bitmapOptions.outMimeType?.lowercase(Locale.getDefault())
        val extension: String
        val format: Bitmap.CompressFormat
        // png and gif sources produce PNG; every other MIME type, or an unknown one, produces
        // JPEG.
        if (lowerCaseMimeType == "image/png" || lowerCaseMimeType == "image/gif") {
            extension = "png"
            format = Bitmap.CompressFormat.PNG
        } else {
            extension = "jpg"
            format = Bitmap.CompressFormat.JPEG
        }
        val dstFilename = "$filename.$extension"
        val saveFilePath = File(tempDirProvider.dirForWrite, dstFilename).absolutePath
        val dstTempPath = "finfile://" + dstFilename
        // Defaults to 80 when quality is absent.
        val reqQuality = param.optInt("quality", 80)
        runAsync {
            // try to compression image
            var result = ImageCompressUtils.compress(
                sourcePath,
                saveFilePath,
                width,
                height,
                format,
                reqQuality
            )
            // The answer is delivered on the UI thread and dropped entirely if release was called
            // meanwhile.
            mActivity.runOnUiThread {
                if (released) {
                    return@runOnUiThread
                }
                if (result) {
                    callback.onSuccess(JSONObject().put("tempFilePath", dstTempPath))
                } else {
                    // try to decode and resize by use original width and height if failed
                    if (width != srcWidth || height != srcHeight) {
                        FLog.d(TAG, "compressImage error, try original width/height compress again")
                        runAsync {
                            result = ImageCompressUtils.compress(
                                sourcePath,
                                saveFilePath,
                                srcWidth,
                                srcHeight,
                                format,
                                reqQuality
                            )
                            mActivity.runOnUiThread {
                                if (released) {
                                    return@runOnUiThread
                                }
                                if (result) {
                                    callback.onSuccess(JSONObject().put("tempFilePath", dstTempPath))
                                } else {
                                    callback.fail("decode image fail")
                                }
                            }
                        }
                    } else {
                        callback.fail("decode image fail")
                    }
                }
            }
        }
    }

    /**
     * Saves an applet image file into DCIM/Camera once the write-storage step passes. The outcome
     * is reported for the first scope in scopeRequest, so requestScopeList must not be empty or
     * first() throws.
     */
    fun saveImageWithScope(event: String, param: JSONObject, scopeManager: AppletScopeManager, scopeRequest: ScopeRequest, callback: ICallback) {
        // Any failed check, whether empty params, a blank filePath, a missing file or a non-image
        // type, ends in onFail without a message.
        fun saveToAlbum() {
            // 参数为空提示
            if (param.isJsonObjectEmpty()) {
                callback.onFail()
                return
            }

            val tempFile = param.optString("filePath")
            if (tempFile.isBlank()) {
                callback.onFail()
                return
            }

            val file = mApiListener.appConfig.getLocalFile(mActivity, tempFile)
            if (file == null || !file.exists()) {
                callback.onFail()
                return
            }

            val mimeType = FileUtils.getMimeType(
                mActivity,
                Uri.fromFile(file)
            )
            if (mimeType.isNullOrBlank() || !mimeType.startsWith("image/")) {
                callback.onFail()
                return
            }
            // Creates DCIM/Camera when it is missing; the result of mkdirs is not checked.
            val dcimDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
            val fDir = File(dcimDir, "/Camera")
            if (!fDir.exists()) {
                fDir.mkdirs()
            }
            // The new name is the current time in milliseconds followed by the extension of the
            // applet path.
            val dstFilename = System.currentTimeMillis().toString() + FileUtils.getExtension(tempFile)
            val path = MediaStoreUtils.saveToPublicDirectory(
                file,
                mActivity,
                MediaType.IMAGE,
                dstFilename,
                Environment.DIRECTORY_DCIM,
                "Camera"
            )

            // A null path from MediaStoreUtils means the save failed.
            if (path == null) {
                callback.onFail()
            } else {
                callback.onSuccess(null)
            }
        }

        mActivity.withWriteStoragePermissionsCompat(
                onGranted = {
                    scopeManager.authResultCallback(scopeRequest.requestScopeList.first().scope, true)
                    saveToAlbum()
                },
                onDenied = { permissions ->
                    scopeManager.authResultCallback(scopeRequest.requestScopeList.first().scope, false)
                    callback.unauthorized(event, permissions)
                },
                onDisabledRequest = {
                    scopeManager.authResultCallback(scopeRequest.requestScopeList.first().scope, false)
                    callback.disableAuthorized(event)
                }
        )
    }

    /**
     * Only silences compressImage callbacks that finish afterwards; the executor and the other
     * flows keep running.
     */
    fun release() {
        released = true
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The trailing separator on
     * the prefix keeps /a/src2 from counting as inside /a/src, and the directory itself counts as
     * inside. Any exception while resolving gives false.
     */
    private fun isInDirectory(file: File, dir: File): Boolean {
        return try {
            val dirPath = dir.canonicalPath
            val filePath = file.canonicalPath
            val prefix = if (dirPath.endsWith(File.separator)) dirPath else dirPath + File.separator
            filePath == dirPath || filePath.startsWith(prefix)
        } catch (e: Exception) {
            false
        }
    }

    companion object {
        private const val TAG = "ImageModuleHandler"

        /**
         * Used to tag the picker and camera launches; onActivityResult matches on them, so the
         * host must forward results carrying these codes.
         */
        const val REQUEST_CODE_CHOOSE_IMAGE = 1017
        const val REQUEST_CODE_DEFAULT_OPTION_PHOTO = 1018
    }
}

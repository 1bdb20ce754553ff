/*
 * Runs the feedback form for one applet: it reads the question type, sub-type and applet id from
 * the launch intent, then shows or hides parts of the form to match that type. Picked images are
 * uploaded one by one, and their results are kept in imageItems, which also backs the grid
 * adapter. On submit, the content is checked for the current type. If the log box is ticked, the
 * log files are zipped and uploaded first, and then a FeedbackReq goes to NetDiskManager. A
 * submitting flag blocks duplicate requests until a request fails.
 */
package com.syvonix.lib.applet.modules.feedback

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.BaseApi2
import com.syvonix.lib.applet.appletdir.AppletStoreDirProvider
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.widget.multitype.MultiTypeAdapter
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.ipc.AidlServer
import com.syvonix.lib.applet.main.FinAppContext
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.DeviceIdProvider
import com.syvonix.lib.applet.modules.common.getAndroidSystemVersion
import com.syvonix.lib.applet.modules.ext.IntentBuilder
import com.syvonix.lib.applet.modules.feedback.image.ChooseImageCallback
import com.syvonix.lib.applet.modules.feedback.image.FeedBackChosenFile
import com.syvonix.lib.applet.modules.feedback.image.ImageHandler
import com.syvonix.lib.applet.modules.imageloader.loadImage
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerActivity
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerData
import com.syvonix.lib.applet.netdisk.NetDiskManager
import com.syvonix.lib.applet.page.view.NavigationBar
import com.syvonix.lib.applet.rest.model.FeedbackReq
import com.syvonix.lib.applet.utils.OrientationUtil
import com.syvonix.lib.applet.utils.TaskChain
import com.syvonix.lib.applet.utils.ThemeModeUtil

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

class FeedBackSubmitActivity: BaseFeedBackActivity(), ApiListener {

    /**
     * Entry point for opening the form; the sub-type defaults to an empty string, which only the
     * proSuggestion type may leave empty.
     */
    companion object FeedBackLauncher {
        fun start(context: Context, type: String, appId: String, subType: String = "") {
            // The applet id is put under two keys; this activity reads it back from the
            // "FeedBackAppletActivity" key.
            context.startActivity(
                IntentBuilder.build(
                    context,
                    FeedBackSubmitActivity::class.java,
                    Pair("QUESTION_TYPE", type),
                    Pair("FeedBackAppletActivity", appId),
                    Pair("QUESTION_SUB_TYPE_KEY", subType),
                    Pair("fin_app_id", appId)
                )
            )
        }
    }

    private lateinit var navigationBar: NavigationBar
    private lateinit var questionImgList: RecyclerView

    private lateinit var tvTypeTitle: TextView
    private lateinit var llAppInfo: View
    private lateinit var llAllowPlatform: View
    private lateinit var ivAppIcon: ImageView
    private lateinit var tvAppName: TextView
    private lateinit var tvSubtypeTitle: TextView
    private lateinit var etContent: EditText
    private lateinit var tvContentCount: TextView
    private lateinit var tvImgCount: TextView
    private lateinit var etContact: EditText
    private lateinit var tvContactCount: TextView
    private lateinit var cbAllow: CheckBox
    private lateinit var tvCombineHint: TextView
    private lateinit var tvComDesc: TextView
    private lateinit var btnSubmit: TextView
    private lateinit var tvImgTitle: TextView
    private lateinit var cbLog: CheckBox
    /**
     * Created in parseIntentExtras; it stays null until then, which is why every use goes through
     * a safe call.
     */
    private var imageHandler: ImageHandler? = null // image selector

    private var stickyWaitingDialog: Dialog? = null // uploading bar
    /**
     * Set when a submit request starts and cleared only when that request fails, so repeated taps
     * cannot send the same feedback twice.
     */
    private var submitting = false

    private lateinit var questionType: String
    private lateinit var appId: String
    private var subTypeKey: String = ""
    private var subType: FeedBackSubType? = null

    private val adapter = MultiTypeAdapter()

    /**
     * Sentinel tile that opens the picker; it sits last in imageItems while fewer than
     * maxImageCount images are present.
     */
    private val addItem = FeedBackImageItem()
    /**
     * Holds the uploaded images in order, followed by addItem when there is room; the adapter
     * renders this same list instance.
     */
    private val imageItems = mutableListOf<FeedBackImageItem>(addItem)

    private val maxImageCount = 4

    override fun getAppContext(): FinAppContext {
        // Falls back to the default app context when none is registered for appId.
        return FinAppEnv.getAppContext(appId) ?: FinAppEnv.getAppContext()!!
    }

    override fun getAppConfig(): AppConfig {
        return FinAppEnv.getAppContext(appId)?.appConfig!!
    }

    /**
     * Lazy so that getAppConfig runs only on first use, after onCreate has set the lateinit appId;
     * a plain initializer would run during construction, before appId is set.
     */
    private val storeDirProviderLazy = lazy {
        AppletStoreDirProvider.createByAppConfig(this, getAppConfig())
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Routes album and camera results back through the image handler so that the chosen files
        // reach chooseCallback.deliverImages.
        imageHandler?.handleActivityResult(requestCode, resultCode, data, chooseCallback)
    }

    override fun invokeAidlServerApi(apiName: String, api: (AidlServer) -> Any?) {
    }

    private val chooseCallback: ICallback = object : ChooseImageCallback(this@FeedBackSubmitActivity, maxImageCount) {
        // Hitting the limit and having oversized files produce separate toasts, and only the limit
        // toast shows when both apply. Oversized files are always dropped. If nothing usable
        // remains, no dialog is shown and no upload starts.
        override fun deliverImages(files: List<FeedBackChosenFile>, limitReached: Boolean) {
            if (limitReached) {
                showToast(getString(R.string.fin_applet_fdbk_report_img_choose_limit))
            }
            if (!limitReached && files.any { it.isOversized }) {
                showToast(getString(R.string.fin_applet_fdbk_report_four_most_one_10mb))
            }
            val fileList = files.filter { !it.isOversized }.map { it.file }
            if (fileList.isEmpty()) return

            showWaitingDialog(getString(R.string.fin_applet_fdbk_report_img_uploading))
            // Uploads run one at a time, starting at index 0; each success starts the next.
            uploadImageAt(fileList, 0)
        }

        override fun deliverFailure(result: JSONObject) {
        }
    }

    // lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Theme and orientation are set before setContentView so the inflated layout picks them
        // up.
        ThemeModeUtil.configActivityDarkMode(this, FinAppEnv.finAppConfig.uiConfig)
        OrientationUtil.configOrientation(this)
        setContentView(R.layout.fin_applet_activity_feedback_submit)
        initStatusBar()
        // Must run before setupTypeViews, which reads questionType, subType and appId; initView
        // must also come first, because setupTypeViews uses the lateinit views.
        parseIntentExtras()
        initView()
        setupTypeViews()
    }

    private fun parseIntentExtras() {
        questionType = intent.getStringExtra("QUESTION_TYPE") ?: ""
        appId = intent.getStringExtra("FeedBackAppletActivity") ?: ""
        subTypeKey = intent.getStringExtra("QUESTION_SUB_TYPE_KEY") ?: ""
        // For every type except proSuggestion, subTypeKey is resolved by name with valueOf, so the
        // launcher has to pass a matching sub-type name.
        if (questionType != "proSuggestion") {
            subType = FeedBackSubType.valueOf(subTypeKey)
        }

        imageHandler = ImageHandler(this, this)
    }

    private fun initView() {
        navigationBar = findViewById(R.id.navigationBar)
        questionImgList = findViewById(R.id.rv_question_imgs)
        tvTypeTitle = findViewById(R.id.tv_type_title)
        llAppInfo = findViewById(R.id.ll_app_info)
        llAllowPlatform = findViewById(R.id.ll_allow_platform)
        ivAppIcon = findViewById(R.id.iv_app_icon)
        tvAppName = findViewById(R.id.tv_app_name)
        tvSubtypeTitle = findViewById(R.id.tv_subtype_title)
        etContent = findViewById(R.id.et_content)
        tvContentCount = findViewById(R.id.tv_content_count)
        tvImgCount = findViewById(R.id.tv_img_count)
        etContact = findViewById(R.id.et_contact)
        tvContactCount = findViewById(R.id.tv_contact_count)
        cbAllow = findViewById(R.id.cb_allow)
        tvCombineHint = findViewById(R.id.tv_combine_hint)
        btnSubmit = findViewById(R.id.btnSubmit)
        tvImgTitle = findViewById(R.id.tv_img_title)
        tvComDesc = findViewById(R.id.tv_com_desc)
        cbLog = findViewById(R.id.cb_log)
    }

    private val isLogAvailable: Boolean
        get() {
            if (!FLog.isEnableLog()) return false
            // Logs count as available only when logging is enabled and at least one log file
            // exists for this applet; a null file list counts as none.
            return FLog.getLogFiles(appId)?.isNotEmpty() == true
        }

    private val isLogChecked: Boolean
        get() {
            // Ignores the checkbox state when no logs exist; in that case the box is also hidden.
            return isLogAvailable && cbLog.isChecked
        }

    private fun setupTypeViews() {
        var typeStringId = R.string.fin_applet_fdbk_abnormal_function

        // 有日志文件时才显示日志选项
        if (isLogAvailable) {
            cbLog.visibility = View.VISIBLE
        } else {
            cbLog.visibility = View.GONE
        }

        // 内容字数
        etContent.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Shows the current length against 240, e.g. "12/240"; a null Editable counts as
                // 0.
                tvContentCount.text = "${s?.length ?: 0}/240"
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // 联系方式：去除非单字节字符，并显示字数
        etContact.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) { }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // 只允许单字节字符
                if (s != null && s.isNotEmpty()) {
                    // Matches the first character outside the range 0x00–0xFF.
                    val find = Regex("[^\\x00-\\xff]").find(s)
                    if (find != null) {
                        val index = find.range.first
                        // Removes only the first matching character. setText fires this watcher
                        // again, so a paste such as "a中b文" is cleaned one character per pass until
                        // no match is left, and each pass shows the toast.
                        etContact.setText("${s.substring(0,index)}${s.substring(index+1, s.length)}")
                        etContact.setSelection(index)
                        showToast(getString(R.string.fin_applet_fdbk_report_contact_rule_limit))
                    }
                }
                // Reads the length from the field instead of s, so the count reflects the text
                // after any removal.
                tvContactCount.text = "${etContact.text.length}/30"
            }
        })

        // 截图提示
        tvCombineHint.setOnClickListener {
            // Blocks taps for 500 ms so a double tap does not open the hint screen twice.
            tvCombineHint.isClickable = false
            FeedBackCombineHintActivity.start(this, appId)
            tvCombineHint.postDelayed({
                tvCombineHint.isClickable = true
            }, 500)
        }

        btnSubmit.setOnClickListener {
            // The button is blocked for 500 ms on every tap, whether or not validation passes.
            btnSubmit.isClickable = false
            val content = etContent.text.toString()
            var errorTextId: Int? = null
            // proSuggestion and dysfunction need at least 10 characters. Any other type, such as
            // complaint, needs non-empty content and at least one uploaded image, and an empty
            // text is reported before a missing image.
            when(questionType){
                "proSuggestion" -> {
                    if (content.length < 10) errorTextId = R.string.fin_applet_fdbk_report_suggestion_not_less_than_10_words
                }
                "dysfunction" -> {
                    if (content.length < 10) errorTextId = R.string.fin_applet_fdbk_report_description_not_less_than_10_words
                }
                else -> {
                    if (content.isEmpty()) errorTextId = R.string.fin_applet_fdbk_report_content_hint
                    else if (countSelectedImages() < 1) errorTextId = R.string.fin_applet_fdbk_report_need_evidence_img
                }
            }
            if (errorTextId != null) {
                showToast(getString(errorTextId))
            } else {
                if (!submitting) {
                    submitting = true
                    // uploadLogs reports success in every outcome, using an empty id when zipping
                    // or uploading fails, so submitFeedback runs either way.
                    if (isLogChecked) {
                        uploadLogs(object : FinSimpleCallback<String>() {
                            override fun onSuccess(result: String) {
                                super.onSuccess(result)
                                submitFeedback(result)
                            }
                        })
                    } else {
                        submitFeedback("")
                    }
                }
            }
            btnSubmit.postDelayed({
                btnSubmit.isClickable = true
            }, 500)
        }
        when(questionType){
            "complaint" -> {
                llAppInfo.visibility = View.VISIBLE
                tvComDesc.visibility = View.VISIBLE
                llAllowPlatform.visibility = View.VISIBLE
                // For complaints, the submit button stays disabled until the allow box is ticked,
                // and unticking it disables the button again.
                btnSubmit.isEnabled = false
                cbAllow.setOnCheckedChangeListener { _, isChecked ->
                    btnSubmit.isEnabled = isChecked
                }
                typeStringId = R.string.fin_applet_fdbk_complaint_and_report
                tvTypeTitle.text = getString(R.string.fin_applet_fdbk_report_obj_title)
                subType?.let {
                    tvSubtypeTitle.text = getString(it.titleRes)
                }
                etContent.hint = getString(R.string.fin_applet_fdbk_report_content_hint)
                tvImgTitle.text = getString(R.string.fin_applet_fdbk_report_combine_pic_must)

                val finAppContext = getAppContext()
                loadImage(this, ivAppIcon, finAppContext.finAppInfo.appAvatar.orEmpty())
                tvAppName.text = finAppContext.finAppInfo.appTitle
            }
            "proSuggestion" -> {
                llAppInfo.visibility = View.GONE
                tvComDesc.visibility = View.GONE
                llAllowPlatform.visibility = View.GONE
                btnSubmit.isEnabled = true
                typeStringId = R.string.fin_applet_fdbk_product_suggestions
                tvTypeTitle.text = ""
                // Collapses the empty type title so it takes no vertical space.
                tvTypeTitle.setHeight(0)
                tvSubtypeTitle.text = getString(typeStringId)
                etContent.hint = getString(R.string.fin_applet_fdbk_report_content_hint2)
                tvImgTitle.text = getString(R.string.fin_applet_fdbk_report_combine_pic_no_need)
            }
            "dysfunction" -> {
                llAppInfo.visibility = View.GONE
                tvComDesc.visibility = View.GONE
                llAllowPlatform.visibility = View.GONE
                btnSubmit.isEnabled = true
                typeStringId = R.string.fin_applet_fdbk_abnormal_function
                tvTypeTitle.text = getString(R.string.fin_applet_fdbk_abnormal_function)
                subType?.let {
                    tvSubtypeTitle.text = getString(it.titleRes)
                }
                etContent.hint = getString(R.string.fin_applet_fdbk_report_content_hint2)
                tvImgTitle.text = getString(R.string.fin_applet_fdbk_report_combine_pic_no_need)
            }
        }
        // typeStringId starts as the abnormal-function title, so any type not matched above keeps
        // that navigation title.
        navigationBar.setTitle(getString(typeStringId))

        // init image selector
        questionImgList.layoutManager = GridLayoutManager(this, 3)
        // The first lambda handles taps: a real image opens the preview and the add tile opens the
        // picker. The second lambda handles deletes and ignores the add tile.
        adapter.register(FeedBackImageItem::class.java, ImageListAdapter(this, {
            if (it.isAdded) {
                previewImage(it)
            }else {
                // choose image
                chooseImage()
            }
        }, {
            if (it.isAdded) {
                imageItems.remove(it)
                // Brings the add tile back once a full list loses an image, e.g. [a,b,c,d] minus b
                // gives [a,c,d], which becomes [a,c,d,add].
                if (imageItems.size == maxImageCount -1 && !imageItems.contains(addItem)) {
                    imageItems.add(addItem)
                }
                adapter.notifyDataSetChanged()
                updateImageCountText()
            }
        }))
        adapter.setItems(imageItems)
        questionImgList.adapter = adapter
    }

    private fun chooseImage() {
        val data = JSONObject()
        val sources = JSONArray()
        sources.put("album")
        sources.put("camera")
        data.put("sourceType", sources)
        // Asks only for the free slots, e.g. one image already added means a request for up to 3.
        data.put("count", maxImageCount - countSelectedImages())
        imageHandler?.chooseImage("chooseImage", data, BaseApi2.ApiCallback(this, chooseCallback))
    }

    private fun countSelectedImages(): Int {
        // Counts only items flagged isAdded, which leaves out the add tile.
        return imageItems.filter { it.isAdded }.size
    }

    private fun updateImageCountText() {
        tvImgCount.text = "${countSelectedImages()}/${maxImageCount}"
    }

    private fun dismissStickyWaitingDialog() {
        stickyWaitingDialog?.dismiss()
        stickyWaitingDialog = null
    }

    private fun showWaitingDialog(msg: String) {
        showStickyWaitingDialog(msg)
    }

    private fun isStickyWaitingDialogShowing(): Boolean {
        return stickyWaitingDialog?.isShowing == true
    }

    private fun showStickyWaitingDialog(msg: String) {
        // While a dialog is showing, only its message is replaced, so chained uploads reuse one
        // dialog instead of stacking new ones.
        if (isStickyWaitingDialogShowing()) {
            stickyWaitingDialog?.findViewById<TextView>(R.id.messageTv)?.text = msg
            return
        }
        val inflater = LayoutInflater.from(this)
        val view = inflater.inflate(R.layout.fin_applet_dialog_sticky, window.decorView as ViewGroup, false)
        val bar = view.findViewById<ProgressBar>(R.id.progressBar)
        // set progress bar color to white
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bar.progressTintList = ColorStateList.valueOf(view.resources.getColor(android.R.color.white))
            bar.progressBackgroundTintList = ColorStateList.valueOf(bar.context.resources.getColor(android.R.color.white))
            bar.secondaryProgressTintList = ColorStateList.valueOf(bar.context.resources.getColor(android.R.color.white))
            bar.indeterminateTintList = ColorStateList.valueOf(bar.context.resources.getColor(android.R.color.white))
        }
        view.findViewById<TextView>(R.id.messageTv).text = msg
        stickyWaitingDialog = Dialog(this).apply {
            setContentView(view)
            // Not cancelable, so the dialog stays up until the upload code dismisses it.
            setCancelable(false)
            window?.setBackgroundDrawableResource(android.R.color.transparent)
        }
        stickyWaitingDialog?.show()
    }

    private fun uploadLogs(callback: FinCallback<String>) {
        // pack log files
        TaskChain.create<File?> {
            val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            val date = formatter.format(Date())
            // The zip is named by the current date in the app's external files directory. A file
            // left from the same day is deleted and recreated, so the zip starts empty.
            val file = File(getExternalFilesDir(null), "log-$date.zip")
            if (!file.exists()) {
                file.createNewFile()
            } else {
                file.delete()
                file.createNewFile()
            }
            // The chain passes null on when zipping fails, and the next step then reports an empty
            // log id.
            if (FLog.zipCurrentAppLogFile(this@FeedBackSubmitActivity.appId, file)) {
                file
            } else {
                null
            }
        }.then<Any> { file ->
            if (file == null) {
                callback.onSuccess("")
            } else {
                NetDiskManager.getInstance().compatUploadFile(getAppContext().finAppInfo.finStoreConfig, file, { response ->
                    // delete file
                    file.delete()
                    runOnUiThread {
                        // The uploaded file's id becomes the log reference, delivered on the UI
                        // thread because submitFeedback reads the text fields.
                        callback.onSuccess(response.id)
                    }
                }, {
                    // delete file
                    file.delete()
                    runOnUiThread {
                        // 上传日志出错，不阻断反馈发送流程
                        callback.onSuccess("")
                    }
                })
            }
        }.onFailure {
            // 上传日志出错，不阻断反馈发送流程
            callback.onSuccess("")
        }.bindTo(this)
            .start()
    }

    private fun submitFeedback(upLogUrl: String) {
        val questionTypeSub = subType?.code ?: ""
        val content = etContent.text.toString()
        // Joins the path values of added images with commas, e.g. two images give "p1,p2"; items
        // with an empty path are skipped, and no images give an empty string.
        val imgUrlList = imageItems.filter { it.isAdded && it.path.isNotEmpty() }.joinToString(",") { it.path }
        val appName: String? = getAppContext().finAppInfo.appTitle
        val deviceId = DeviceIdProvider(this).getDeviceId() ?: ""
        val appVersion: String? = getAppContext().finAppInfo.appVersion
        val systemVersion = getAndroidSystemVersion()
        val sdkVersion = "2.43.9"
        val phoneBrand = Build.BRAND
        val phoneModel = Build.MODEL
        val contact = etContact.text.toString()
        // App name and version are passed as they are, including null when the app info has none.
        val req = FeedbackReq(
            questionType, questionTypeSub, content, imgUrlList, appId,
            appName, deviceId, appVersion, sdkVersion, systemVersion,
            phoneBrand, phoneModel, contact, upLogUrl
        )

        NetDiskManager.getInstance().submitFeedback(getAppContext().finAppInfo.finStoreConfig, req, {
            runOnUiThread {
                // On success the success screen opens and the feedback screens are closed;
                // submitting stays set, so this form cannot send again.
                FeedBackSubmitSuccessActivity.start(this, questionType, appId)
                BaseFeedBackActivity.close()
            }
        }, {
            runOnUiThread {
                showToast(getString(R.string.fin_applet_service_exception_message))
                // Clears the flag so the user can retry after the error toast.
                submitting = false
            }
        })
    }

    private fun uploadImageAt(fileList: List<File>, index: Int, callback: FinCallback<String>? = null) {
        // Stops silently on an empty list or when the index is past the end.
        if (fileList.isEmpty() || index >= fileList.size) return
        val file = fileList[index]
        NetDiskManager.getInstance().compatUploadFile(getAppContext().finAppInfo.finStoreConfig, file, { response ->
            runOnUiThread {
                // The dialog is dismissed when the last file succeeds, before that file is
                // inserted into the list.
                if (index == fileList.size -1) {
                    dismissStickyWaitingDialog()
                    callback?.onSuccess("OK")
                }
                val addAt = imageItems.size
                // When the list is full with the add tile last, the tile is removed so the new
                // image takes its slot. For example, [a,b,c,add] becomes [a,b,c,d], while [a,add]
                // becomes [a,new,add].
                if (addAt == maxImageCount) {
                    imageItems.removeAt(addAt - 1)
                }
                imageItems.add(addAt - 1, FeedBackImageItem(file.absolutePath, response.id, true))
                adapter.notifyDataSetChanged()
                updateImageCountText()
                if (fileList.size > index + 1) {
                    // Starts the next upload only after this one succeeds, on the UI thread, so
                    // images are added in the order they were picked.
                    uploadImageAt(fileList, index + 1, callback)
                }
            }
        }, { msg ->
            runOnUiThread {
                // A failure ends the chain: files after this index are not uploaded, while images
                // already added stay in the list.
                dismissStickyWaitingDialog()
                callback?.onError(index, "")
                FLog.e("FeedBackSubmitActivity", "upload file failed, msg: $msg")
                showToast(getString(R.string.fin_applet_fdbk_report_upload_img_fail))
            }
        })
    }

    private fun showToast(text: String, gravity: Int = Gravity.CENTER) {
        val toast = Toast(this)
        // Uses a custom layout for the toast text instead of the default toast view, shown long
        // and centered by default.
        val toastView = LayoutInflater.from(this).inflate(R.layout.fin_applet_feedback_toast_view, null)
        toastView.findViewById<TextView>(R.id.toast_text).text = text
        toast.view = toastView
        toast.setGravity(gravity, 0, 0)
        toast.duration = Toast.LENGTH_LONG
        toast.show()
    }

    private fun previewImage(feedBackImageItem: FeedBackImageItem) {
        val list = ArrayList(imageItems.filter { it.isAdded }.map {
            MediaViewerData(1, it.id, true)
        })
        // Images always come before the add tile in imageItems, so this index also matches the
        // position in the filtered preview list.
        val index = imageItems.indexOf(feedBackImageItem)
        MediaViewerActivity.start(this, list, index, null, storeDirProviderLazy.value.getDirForWrite().absolutePath)
    }
}

/*
 * Keeps one native EditText in step with an input box drawn by a page web view, so the page can
 * edit text through a real Android field. Show and update calls apply the page's style,
 * placeholder, value and cursor fields to the EditText, then focus it. Focus changes and keyboard
 * height reports show or hide the system or custom keyboard and send keyboard events back to the
 * page as JSON. Each keyboard height change moves the page up by a translation and, past a limit,
 * a scroll, so the box stays above the keyboard and its accessory bar. Subclasses supply
 * input-type, alignment, content-height and update parsing.
 */
package com.syvonix.lib.applet.page.input

import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.webkit.ValueCallback
import android.widget.FrameLayout
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.PlaceholderStyle
import com.syvonix.lib.applet.model.ShowParams
import com.syvonix.lib.applet.model.Style
import com.syvonix.lib.applet.model.UpdateParams
import com.syvonix.lib.applet.modules.ext.AppletTextUtils
import com.syvonix.lib.applet.modules.ext.dip
import com.syvonix.lib.applet.modules.ext.fullScreenOnBySystemUiFlags
import com.syvonix.lib.applet.modules.ext.isFullScreenOn
import com.syvonix.lib.applet.modules.ext.isVisible
import com.syvonix.lib.applet.modules.ext.orZero
import com.syvonix.lib.applet.modules.ext.px2dip
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.PageView2
import com.syvonix.lib.applet.page.components.input.edit.MaxLengthEditText
import com.syvonix.lib.applet.page.components.keyboard.IDKeyboard
import com.syvonix.lib.applet.page.view.webview.FinWebView
import com.syvonix.lib.applet.utils.ColorUtil
import com.syvonix.lib.applet.utils.KeyboardUtil as KeyboardUtils
import com.syvonix.lib.applet.utils.ThemeModeUtil
import com.google.gson.Gson
import org.json.JSONException
import org.json.JSONObject

/**
 * Base for one page input box; subclasses fill in the type-specific abstract members, and each
 * instance owns one lazily created TextEditorEditText that setupEditText adds to
 * textEditorsLayout.
 */
internal abstract class TextEditor(
    val activity: FinAppHomeActivity,
    val pageCore: PageView2,
    private val textEditorsLayout: TextEditorsLayout,
    private val type: TextEditorEditText.EditType,
    private val timestamp: Long,
    private val isMainPage: Boolean
) {

    /**
     * Event names sent to the page; the setKeyboardValue event goes out on two channels, while the
     * rest go only through pageCore.notifySubscribers.
     */
    companion object {
        private const val TAG = "TextEditor"
        private const val EVENT_ON_KEYBOARD_COMPLETE = "custom_event_onKeyboardComplete"
        private const val EVENT_KEYBOARD_HEIGHT_CHANGE = "custom_event_onkeyboardheightchange"
        private const val EVENT_ON_KEYBOARD_SHOW = "custom_event_onKeyboardShow"
        private const val CUSTOM_EVENT_ON_KEYBOARD_CONFIRM = "custom_event_onKeyboardConfirm"
        private const val CUSTOM_EVENT_SET_KEYBOARD_VALUE = "custom_event_setKeyboardValue"
    }

    /**
     * Set only by applyStyle; adjustPositionForKeyboard reads offsetTop, top and marginBottom from
     * it, so a style must be applied before any repositioning or the lateinit access throws.
     */
    lateinit var mStyle: Style

    internal val editText: TextEditorEditText by lazy {
        TextEditorEditText(pageCore, timestamp, type, isMainPage)
    }

    /**
     * When false, translatePage never pushes the page up, but it still restores the page; it
     * defaults to true and is replaced on each show and by update calls that carry the flag.
     */
    private var adjustPosition = true

    val gSon: Gson by lazy {
        Gson()
    }

    private val handler: Handler by lazy {
        Handler(Looper.getMainLooper())
    }

    private val textEditorWatcher: TextEditorWatcher by lazy {
        TextEditorWatcher(this)
    }

    /**
     * Last height from onKeyboardHeightChanged; the delayed blur check there reads it after 200 ms
     * to see whether the keyboard came back.
     */
    private var keyboardHeight = pageCore.keyboardHeightProvider.getKeyboardHeight()

    /**
     * Key code of the last key-down, or -1 for none; sendKeyboardValue reads it to tag deletes and
     * then resets it.
     */
    private var lastKeyCode = -1

    val properties: Properties by lazy {
        Properties()
    }

    private val pageWebView: FinWebView
        get() = pageCore.pageWebView

    /**
     * The !! throws if the web view has no inner view; every scroll and height calculation below
     * goes through this view.
     */
    private val innerView: View
        get() = pageWebView.getInnerView()!!

    private val textEditorManager: TextEditorManager
        get() = pageCore.textEditorManager

    val keyboard: IDKeyboard
        get() = activity.finAppletContainer.getIDKeyboard()

    /**
     * Height the layout math treats as covering the page: for a custom keyboard it is the
     * keyboard's own height, but only while that view is VISIBLE; otherwise it is the system
     * height from the provider.
     */
    val visibleKeyboardHeight: Int
        get() = if (editText.isCustomKeyboard()) {
            if (keyboard.visibility == View.VISIBLE) {
                keyboard.keyboardHeight
            } else {
                0
            }
        } else {
            pageCore.keyboardHeightProvider.getKeyboardHeight()
        }

    /**
     * After hiding, a height that already reads 0 triggers a restore pass 20 ms later; a height
     * that is still non-zero leaves the restore to onKeyboardHeightChanged.
     */
    private fun hideKeyboard() {
        if (!editText.isCustomKeyboard()) {
            KeyboardUtils.hideSoftInput(activity, editText)
        } else {
            keyboard.hide()
        }
        if (visibleKeyboardHeight == 0) {
            adjustTextEditorPositionDelayed(0, 20)
        }
    }

    private fun completeInput() {
        // Runs only if this focus session either sent a keyboard-show event or marked focus, so a
        // blur without a prior focus sends nothing; resetKeyboardState clears that state for the
        // next session.
        if (editText.isKeyboardShowSent() || editText.isFocusMarked()) {
            editText.resetKeyboardState()
            val inputId = editText.inputId
            val cursor = editText.selectionStart
            val value = AppletTextUtils.nullToEmpty(editText.text?.toString())
            // The page gets a height change to 0 and then a complete event, both carrying the
            // final cursor and value.
            notifyKeyboardHeightChange(
                inputId,
                0,
                cursor,
                value
            )
            onKeyboardEvent(EVENT_ON_KEYBOARD_COMPLETE, inputId, 0, cursor, value)
            pageCore.resetHoldKeyboard()
            pageCore.onKeyboardComplete(editText.inputId)
        }
    }

    /**
     * Exactly one keyboard is active: the custom keyboard is shown for custom-keyboard fields, and
     * for the rest it is hidden before the system soft input is requested.
     */
    private fun toggleKeyboard() {
        if (editText.isCustomKeyboard()) {
            keyboard.show()
        } else {
            keyboard.hide()
            KeyboardUtils.showSoftInput(editText)
        }
    }

    /**
     * ADJUST_NOTHING keeps the system from resizing or panning the window, so the only page
     * movement is the translation done by translatePage.
     */
    private fun configureSoftInput() {
        pageCore.pageBackIfVisible()
        activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        if (activity.isFullScreenOn()) {
            activity.fullScreenOnBySystemUiFlags()
        }
    }

    fun subscribeToPage(event: String, params: String, callback: ValueCallback<String>?) {
        activity.subscribeHandler(event, params, pageWebView.viewId, callback)
    }

    open fun setupEditText() {
        textEditorsLayout.addView(
            editText,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        )
        editText.setPadding(0, 0, 0, 0)
        // Every focus gain or loss is routed to onFocusChanged, which drives the keyboard and page
        // events.
        editText.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            onFocusChanged(hasFocus)
        }
        editText.addTextChangedListener(textEditorWatcher)
        // Returning false lets the EditText still handle the key; the listener only records the
        // key and may send an extra value event.
        editText.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                lastKeyCode = keyCode
                if (lastKeyCode == KeyEvent.KEYCODE_DEL) {
                    val value: CharSequence = editText.text
                    // 内容为空或光标在开头时按删除键，也要通知页面
                    if (value.isEmpty() || editText.selectionStart == 0) {
                        // isBackspace true makes sendKeyboardValue add keyCode 8 to the event.
                        sendKeyboardValue(value.toString(), true)
                    }
                }
            }
            false
        }
        // When input reaches the limit, the current text is sent even though the key was rejected;
        // a maxLength of 0 or below means no limit, so nothing is sent.
        editText.setMaxLengthListener(object : MaxLengthEditText.MaxLengthListener {
            override fun onMaxLength(text: CharSequence, count: Int) {
                val maxLength = editText.maxLength
                if (maxLength <= 0) {
                    return
                }
                val editable = editText.text
                if (editable != null && editable.length >= maxLength) {
                    sendKeyboardValue(editable.toString(), false)
                }
            }
        })
    }

    /**
     * Sends the inputId, the value and the cursor (selectionStart) in the confirm event through
     * sendToCurrentPage only, unlike sendKeyboardValue.
     */
    fun confirmInput() {
        val params = JSONObject()
        try {
            val value = editText.text.toString()
            params.put("inputId", editText.inputId)
            params.put("value", value)
            params.put("cursor", editText.selectionStart)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        sendToCurrentPage(CUSTOM_EVENT_ON_KEYBOARD_CONFIRM, params.toString())
    }

    abstract fun onInit()

    abstract fun setTextAlign(textAlign: String)

    abstract fun setConfirmType(confirmType: String)

    abstract fun applyShowParams(showParams: ShowParams)

    /**
     * Called with the optional password flag and type string so one place maps them onto the
     * EditText's input type.
     */
    abstract fun setInputType(editText: TextEditorEditText, password: Boolean? = null, type: String? = null)

    abstract fun isTextArea(): Boolean

    /**
     * Pixel height of the box's content; the repositioning math uses it as the input's height in
     * place of the layout height.
     */
    abstract fun getContentHeight(): Int

    /**
     * A disabled box takes no input, clicks or long clicks; all three flags flip together.
     */
    private fun setEditTextEnabled(disabled: Boolean) {
        editText.isEnabled = !disabled
        editText.isClickable = !disabled
        editText.isLongClickable = !disabled
    }

    /**
     * Places the caret or selection from properties against the current text length. With
     * showKeyboard false only cursor is used. With it true, an in-range selectionStart pairs with
     * selectionEnd, and a bad end becomes the text end; for length 5, start 2, end 9 this gives
     * setSelection(2, 5).
     */
    private fun setCursorPosition(showKeyboard: Boolean) {
        val cursor = properties.cursor
        val selectionStart = properties.selectionStart
        val selectionEnd = properties.selectionEnd
        val length = editText.length()

        // position 为负数或比输入框 value 长度大的时候，将光标置于 value 末尾
        fun setPositionWhenSelection() {
            // A cursor of -1, any other negative or one past the length all put the caret at the
            // end, for example 5 for "hello"; only 0..length is used as given.
            when {
                cursor < -1 -> {
                    editText.setSelection(length)
                }
                cursor < 0 -> {
                    editText.setSelection(length)
                }
                cursor > length -> {
                    editText.setSelection(length)
                }
                else -> {
                    editText.setSelection(cursor)
                }
            }
        }

        if (showKeyboard) {
            when {
                // An out-of-range start gives no range; the caret goes to selectionEnd when that
                // is in range, or else to the end.
                selectionStart < -1 -> {
                    when {
                        selectionEnd < -1 -> {
                            editText.setSelection(length)
                        }
                        selectionEnd < 0 -> {
                            editText.setSelection(length)
                        }
                        selectionEnd > length -> {
                            editText.setSelection(length)
                        }
                        else -> {
                            editText.setSelection(selectionEnd)
                        }
                    }
                }
                // A start of exactly -1, the default, falls back to the plain cursor rule.
                selectionStart < 0 -> {
                    setPositionWhenSelection()
                }
                selectionStart > length -> {
                    when {
                        selectionEnd < -1 -> {
                            editText.setSelection(length)
                        }
                        selectionEnd < 0 -> {
                            editText.setSelection(length)
                        }
                        selectionEnd > length -> {
                            editText.setSelection(length)
                        }
                        else -> {
                            editText.setSelection(selectionEnd)
                        }
                    }
                }
                else -> {
                    when {
                        selectionEnd < -1 -> {
                            editText.setSelection(selectionStart, length)
                        }
                        selectionEnd < 0 -> {
                            editText.setSelection(selectionStart, length)
                        }
                        selectionEnd > length -> {
                            editText.setSelection(selectionStart, length)
                        }
                        else -> {
                            editText.setSelection(selectionStart, selectionEnd)
                        }
                    }
                }
            }
        } else {
            setPositionWhenSelection()
        }
    }

    /**
     * Always makes the box visible and focuses it, placing only the cursor.
     */
    fun show(showParams: ShowParams) {
        applyParams(showParams)
        showAndFocus(false)
    }

    /**
     * Focuses only when the page asks for it, and then honours the selection range.
     */
    fun showEditor(showParams: ShowParams) {
        applyParams(showParams)
        if (showParams.focus) {
            showAndFocus(true)
        }
    }

    private fun setInputValue(value: String) {
        // An equal value is skipped, so the text, the caret and the watcher are left alone.
        if (editText.text?.toString() == value) {
            FLog.d(TAG, "updateInputValue equals")
            return
        }

        // The watcher is paused while the text is cleared and appended and resumed at once, so the
        // rewrite happens with textEditorWatcher paused; append leaves the caret after the new
        // text.
        textEditorWatcher.pause()

        editText.text.clear()
        editText.append(value)

        textEditorWatcher.resume()
    }

    private fun onFocusChanged(hasFocus: Boolean) {
        val inputId = editText.inputId
        val initialized = editText.isInitialized()
        FLog.d(TAG, "onFocusChange $inputId, $initialized, $hasFocus")
        // Focus events before the EditText is initialized are ignored.
        if (!initialized) {
            return
        }
        if (hasFocus) {
            // Gaining focus makes this the manager's focused editor, resumes the watcher and binds
            // the custom keyboard before it is shown.
            textEditorManager.setFocusedEditor(this)
            editText.markFocused()
            textEditorWatcher.resume()
            if (editText.isCustomKeyboard()) {
                keyboard.setEditText(editText)
            }
            setHoldKeyboard(properties.holdKeyboard)
            toggleKeyboard()
            // If the keyboard is already up, the show event and the reposition happen now;
            // otherwise they wait for onKeyboardHeightChanged to report a height.
            val visibleKeyboardHeight = visibleKeyboardHeight
            if (visibleKeyboardHeight > 0) {
                notifyKeyboardShow(visibleKeyboardHeight)
                adjustTextEditorPositionDelayed(visibleKeyboardHeight, 20)
            }
        } else {
            // With holdKeyboard the keyboard stays open across the blur, but the complete event is
            // still sent and the field is hidden.
            if (!properties.holdKeyboard) {
                hideKeyboard()
            }
            completeInput()
            textEditorWatcher.pause()
            editText.visibility = View.GONE
        }
    }

    private fun notifyKeyboardHeightChange(inputId: Long, height: Int, cursor: Int, value: String) {
        onKeyboardEvent(EVENT_KEYBOARD_HEIGHT_CHANGE, inputId, height, cursor, value)
    }

    /**
     * On Android 10 and later, when the theme mode reads "dark" and the applet runs in dark mode,
     * a colour of # plus up to two word characters and six zeros, such as #000000 or #FF000000, is
     * drawn white; every other colour is parsed as given.
     */
    private fun String.parseColorSafe(): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val darkMode = ThemeModeUtil.getCurrentThemeMode(activity) == "dark"
            val isRunOnDarkMode = pageCore.appConfig.darkMode
            if (darkMode && isRunOnDarkMode && "^#\\w{0,2}0{6}$".toRegex().matches(this)) {
                ColorUtil.parseColor("#FFFFFF")
            } else {
                ColorUtil.parseColor(this)
            }
        } else {
            ColorUtil.parseColor(this)
        }
    }

    /**
     * Works out how far the input must move so it sits above the keyboard plus its accessory bar
     * and spacing, then hands that distance to translatePage; a height of 0 only restores the
     * page.
     */
    private fun adjustPositionForKeyboard(keyboardHeight: Int) {
        // keyboardExtensionHeight is the bar drawn above the keyboard: the accessory view, the
        // text area confirm bar, or 0.
        fun adjustPositionForKeyboard(keyboardExtensionHeight: Int) {
            val window = activity.window

            val rootView = window.decorView.findViewById<View>(R.id.root)
            val rootViewHeight = rootView.height

            val location = IntArray(2)
            pageWebView.getLocationOnScreen(location)
            val pageWebViewLocationYOnScreen = location[1]

            val inputContentHeight = getContentHeight()

            // Finds the input's top relative to the web view. With offsetTop it first scrolls the
            // inner view so the box lies inside the span from the web view top to the root bottom.
            // For example, with a span of 1800, offsetTop at 2500 px, scrollY 0 and height 100, it
            // scrolls by 800 and returns 1700.
            val inputTopToPageWebViewTop = run {
                val offsetTop = mStyle.offsetTop
                if (offsetTop != null) {
                    val pageWebViewScrollY = innerView.scrollY
                    val inputTopToPageWebViewTop = dip(activity, offsetTop) - pageWebViewScrollY

                    val pageWebViewTopToRootViewBottom = rootViewHeight - pageWebViewLocationYOnScreen
                    val inputBottomToPageWebViewTop = inputTopToPageWebViewTop + inputContentHeight
                    // The box is wholly above the view: scroll back up, either to the very top or
                    // just far enough that its bottom lands at the span's end.
                    if (inputBottomToPageWebViewTop < 0) {
                        if (pageWebViewScrollY < -inputBottomToPageWebViewTop + pageWebViewTopToRootViewBottom) {
                            innerView.scrollBy(0, -pageWebViewScrollY)
                            inputTopToPageWebViewTop + pageWebViewScrollY
                        } else {
                            innerView.scrollBy(0, -(-inputBottomToPageWebViewTop + pageWebViewTopToRootViewBottom))
                            pageWebViewTopToRootViewBottom - inputContentHeight
                        }
                    } else {
                        // The top is below the span, so scroll down until the input's bottom meets
                        // the span's end.
                        if (inputTopToPageWebViewTop > pageWebViewTopToRootViewBottom) {
                            innerView.scrollBy(0, inputBottomToPageWebViewTop - pageWebViewTopToRootViewBottom)
                            pageWebViewTopToRootViewBottom - inputContentHeight
                        } else {
                            if (inputBottomToPageWebViewTop > pageWebViewTopToRootViewBottom) {
                                FLog.d(TAG, "inputBottomToPageWebViewTop > pageWebViewTopToRootViewBottom")
                            } else {
                                FLog.d(TAG, "inputBottomToPageWebViewTop <= pageWebViewTopToRootViewBottom")
                            }
                            inputTopToPageWebViewTop
                        }
                    }

                } else {
                    // Without offsetTop the style's top is used as is, with no scrolling.
                    dip(activity, mStyle.top)
                }
            }

            val pageWebViewInnerViewHeight = innerView.height

            val cursorSpacing = dip(activity, mStyle.marginBottom).toFloat()
            // The style's bottom margin is kept only as far as room remains below the input in the
            // inner view, and never below 0.
            val cursorSpacingToKeyboardArea = Math.max(
                0f, Math.min(
                    (pageWebViewInnerViewHeight - inputTopToPageWebViewTop - inputContentHeight).toFloat(),
                    cursorSpacing
                )
            )

            // Worked example: root 2000, web view at y 100, input top 1500, height 100, keyboard
            // 800, no bar, spacing 20. The input's bottom is 300 above the root bottom, so the
            // push-up is 820 - 300 = 520; with the inner view filling to the root bottom, the
            // translation limit is 800.
            val keyboardAreaHeight = keyboardHeight + keyboardExtensionHeight + cursorSpacingToKeyboardArea
            val inputTopToRootViewTop = (pageWebViewLocationYOnScreen + inputTopToPageWebViewTop).toFloat()
            val inputBottomToRootViewBottom = rootViewHeight - inputTopToRootViewTop - inputContentHeight
            val pushUpDistance = Math.max(keyboardAreaHeight - inputBottomToRootViewBottom, 0f)
            val pageWebViewBottomToRootViewBottom = rootViewHeight - pageWebViewLocationYOnScreen - pageWebViewInnerViewHeight
            // Translation is capped at the keyboard and bar height less any gap under the web
            // view, so the page is never moved further up than the keyboard covers.
            val maxTranslationY = Math.max(keyboardHeight + keyboardExtensionHeight - pageWebViewBottomToRootViewBottom, 0).toFloat()
            translatePage(pushUpDistance, maxTranslationY)
            FLog.d(
                TAG,
                "pageWebViewLocationYOnScreen: $pageWebViewLocationYOnScreen\n" +
                        "pagWebViewTopToRootViewTop: $pageWebViewLocationYOnScreen\n" +
                        "pageWebViewBottomToRootViewBottom: $pageWebViewBottomToRootViewBottom\n" +
                        "pageWebViewInnerViewHeight: $pageWebViewInnerViewHeight\n" +
                        "inputTopToPageWebViewTop: $inputTopToPageWebViewTop\n" +
                        "inputTopToRootViewTop: $inputTopToRootViewTop\n" +
                        "inputContentHeight: $inputContentHeight\n" +
                        "inputBottomToRootViewBottom: $inputBottomToRootViewBottom\n" +
                        "cursorSpacing: $cursorSpacing\n" +
                        "cursorSpacingToKeyboardArea: $cursorSpacingToKeyboardArea\n" +
                        "height: $keyboardHeight\n" +
                        "keyboardExtensionHeight: $keyboardExtensionHeight\n" +
                        "keyboardAreaHeight: $keyboardAreaHeight\n" +
                        "maxTranslationY: $maxTranslationY\n" +
                        "pushUpDistance: $pushUpDistance"
            )
        }

        if (keyboardHeight > 0) {
            // An accessory view takes precedence over the text area confirm bar as the extension;
            // its height counts only while it is visible.
            val keyboardItemView = pageCore.getKeyboardAccessoryItem(editText.inputId)
            if (keyboardItemView != null && keyboardItemView.isVisible()) {
                adjustPositionForKeyboard(keyboardItemView.height)
            } else if (isTextArea()) {
                adjustPositionForKeyboard(pageCore.textAreaConfirmBar.height)
            } else {
                adjustPositionForKeyboard(0)
            }
        } else {
            translatePage(0f, 0f)
        }
    }

    private fun applyStyle(style: Style) {
        // 记录当前的 style 用于后面计算
        this.mStyle = style
        setTextColor(style.color)
        editText.background = null
        setTextAlign(style.textAlign)
        editText.textSize = style.fontSize
        val layoutParams = editText.layoutParams as FrameLayout.LayoutParams
        var updateLayout = false
        val leftPx = dip(activity, style.left)
        if (layoutParams.leftMargin != leftPx) {
            layoutParams.leftMargin = leftPx
            updateLayout = true
        }
        val offsetTop = style.offsetTop
        // offsetTop, when present, is used as the top margin in place of top.
        val inputTopPx = dip(activity, offsetTop?.toFloat() ?: style.top)
        if (layoutParams.topMargin != inputTopPx) {
            layoutParams.topMargin = inputTopPx
            updateLayout = true
        }
        val widthPx = dip(activity, style.width)
        if (layoutParams.width != widthPx) {
            layoutParams.width = widthPx
            updateLayout = true
        }
        val heightPx = dip(activity, style.height)
        if (layoutParams.height != heightPx) {
            layoutParams.height = heightPx
            updateLayout = true
        }
        var setMaxHeight = false
        style.maxHeight?.let { maxHeight ->
            if (maxHeight > 0) {
                val maxHeightPx = dip(activity, maxHeight)
                if (editText.maxHeight != maxHeightPx) {
                    editText.maxHeight = maxHeightPx
                    setMaxHeight = true
                    updateLayout = true
                }
            }
        }
        if (updateLayout) {
            // A changed max height skips the explicit requestLayout, since TextView.setMaxHeight
            // already requests one.
            if (!setMaxHeight) {
                editText.requestLayout()
            }
            // A focused box is moved for its new geometry 20 ms later, using the current visible
            // keyboard height.
            if (editText.hasFocus()) {
                adjustTextEditorPositionDelayed(visibleKeyboardHeight, 20)
            }
        }
    }

    /**
     * Adds the bar above the keyboard: the accessory height, or, if there is none and this is a
     * text area, the confirm bar height. For example, 800 plus a 120 bar gives 920, and a plain
     * input with no accessory gives 800.
     */
    private fun getAdjustedKeyboardHeight(keyboardHeight: Int): Int {
        return if (keyboardHeight > 0) {
            // 获取跟随键盘 view 高度
            var keyboardExtensionHeight = pageCore.keyboardAccessoryManager.getAccessoryHeight().orZero()
            if (keyboardExtensionHeight <= 0) {
                if (!isTextArea()) {
                    return keyboardHeight
                }
                keyboardExtensionHeight = pageCore.textAreaConfirmBarManager.getConfirmBarHeight().orZero()
            }
            keyboardHeight + keyboardExtensionHeight
        } else {
            0
        }
    }

    /**
     * Applies only the fields the page sent. It returns null when parsing fails or the inputId is
     * another box's, and in that case the input is left as is. Cursor fields are only stored and
     * take effect when showAndFocus runs, as a focus of true at the end of this call does.
     */
    open fun updateEditor(event: String, params: String): UpdateParams? {
        FLog.d(TAG, "update $event, $params")
        val updateParams = parseUpdateParams(params)
        return if (updateParams != null) {
            // Runs before the inputId check, so the soft-input mode is reset even for an update
            // meant for another box.
            configureSoftInput()
            val inputId = updateParams.inputId
            if (editText.inputId != inputId) {
                null
            } else {
                updateParams.adjustPosition?.let { adjustPosition = it }

                val placeholder = updateParams.placeholder
                val placeholderStyle = updateParams.placeholderStyle
                // A placeholder is set only when its text or style actually differs from what
                // properties hold.
                if (placeholder != null || placeholderStyle != null) {
                    if (placeholder == null) {
                        // 两个都为 null 做了上面判断，所以此时只可能是 placeholder 为 null; 如果样式不一致，只更新样式
                        if (placeholderStyle != properties.placeholderStyle) {
                            properties.placeholder?.let {
                                setPlaceholder(it, placeholderStyle)
                            }
                        }
                    } else {
                        if (placeholder == properties.placeholder) {
                            // 占位文字未变，仅更新样式
                            if (placeholderStyle != null && placeholderStyle != properties.placeholderStyle) {
                                setPlaceholder(placeholder, placeholderStyle)
                            }
                        } else {
                            // placeholderStyle 为 null 时，使用原来的样式
                            setPlaceholder(placeholder, placeholderStyle ?: properties.placeholderStyle)
                        }
                    }
                }

                updateParams.holdKeyboard?.let {
                    setHoldKeyboard(it)
                }
                updateParams.confirmHold?.let {
                    properties.confirmHold = it
                }
                updateParams.confirmType?.let(::setConfirmType)
                updateParams.style?.let {
                    applyStyle(it)
                }
                // The value is set before the cursor fields are stored, so the later selection is
                // checked against the new text length.
                updateParams.value?.let {
                    setInputValue(it)
                }
                updateParams.cursor?.let {
                    properties.cursor = it.toInt()
                }
                updateParams.selectionStart?.let {
                    properties.selectionStart = it.toInt()
                }
                updateParams.selectionEnd?.let {
                    properties.selectionEnd = it.toInt()
                }
                updateParams.data?.let {
                    properties.data = it
                }
                updateParams.maxLength?.let {
                    editText.maxLength = it.toInt()
                }
                updateParams.disabled?.let {
                    setEditTextEnabled(it)
                }
                updateParams.focus?.let {
                    if (it) {
                        showAndFocus(true)
                    } else {
                        // Clearing focus runs onFocusChanged, which hides the keyboard unless held
                        // and sends the complete event.
                        editText.clearFocus()
                    }
                }

                updateParams
            }
        } else {
            null
        }
    }

    /**
     * A null result stops updateEditor before any field is applied.
     */
    abstract fun parseUpdateParams(params: String): UpdateParams?

    private fun setHoldKeyboard(holdKeyboard: Boolean) {
        properties.holdKeyboard = holdKeyboard
        if (editText.hasFocus()) {
            pageCore.setHoldKeyboard(holdKeyboard)
        }
    }

    private fun setPlaceholder(placeholder: String, placeholderStyle: PlaceholderStyle?) {
        properties.placeholder = placeholder
        properties.placeholderStyle = placeholderStyle
        // With a style, the hint colour is set and the text is sized by an AbsoluteSizeSpan in dip
        // units over the whole string; without one, a plain hint is used and the hint colour is
        // left as it was.
        editText.hint = placeholderStyle?.let {
            editText.setHintTextColor(it.color.parseColorSafe())
            SpannableString(placeholder).apply {
                setSpan(
                    AbsoluteSizeSpan(it.fontSize.toInt(), true),
                    0,
                    length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        } ?: placeholder
    }

    private fun setTextColor(color: String) {
        editText.setTextColor(color.parseColorSafe())
    }

    /**
     * Sent once per focus session: the sent flag blocks repeats until completeInput resets it. The
     * reported height includes the bar and is converted by px2dip, while the accessory manager
     * gets the raw height.
     */
    private fun notifyKeyboardShow(keyboardHeight: Int) {
        if (editText.isKeyboardShowSent()) {
            return
        }
        editText.markKeyboardShowSent()
        val inputId = editText.inputId
        val cursor = editText.selectionStart
        val value = AppletTextUtils.nullToEmpty(editText.text?.toString())
        pageCore.onKeyboardAccessoryChanged(
            inputId,
            keyboardHeight, isTextArea()
        )
        val newKeyboardHeight = getAdjustedKeyboardHeight(keyboardHeight)
        val keyboardHeightInt = activity.px2dip(newKeyboardHeight).toInt()
        notifyKeyboardHeightChange(inputId, keyboardHeightInt, cursor, value)
        onKeyboardEvent(EVENT_ON_KEYBOARD_SHOW, inputId, keyboardHeightInt)
    }

    /**
     * Positive heights count only while focused and trigger the show event. A zero height blurs
     * the box: a custom keyboard blurs at once if its view is not visible, and a system keyboard
     * blurs after a 200 ms recheck of keyboardHeight.
     */
    fun onKeyboardHeightChanged(newKeyboardHeight: Int) {
        val inputId = editText.inputId
        val initialized = editText.isInitialized()
        val hasFocus = editText.hasFocus()
        FLog.d(TAG, "onKeyboardHeightChanged $inputId, $initialized, $hasFocus, $newKeyboardHeight")
        if (!initialized) {
            return
        }
        if (newKeyboardHeight > 0) {
            if (!hasFocus) {
                return
            }
            keyboardHeight = newKeyboardHeight
            notifyKeyboardShow(newKeyboardHeight)
        } else {
            this.keyboardHeight = 0
            if (hasFocus) {
                if (editText.isCustomKeyboard()) {
                    val keyboardViewVisible = keyboard.visibility
                    if (keyboardViewVisible != View.VISIBLE) {
                        editText.clearFocus()
                    }
                } else {
                    // 延迟 200ms，确认键盘仍处于隐藏状态后再清除焦点
                    editText.postDelayed({
                        if (keyboardHeight == 0) {
                            editText.clearFocus()
                        }
                    }, 200)
                }
            }
        }
        // Every initialized call that does not return early repositions 20 ms later, with 0
        // restoring the page.
        adjustTextEditorPositionDelayed(newKeyboardHeight, 20)
    }

    /**
     * A delay below 1, including the default -1, runs the adjustment at once; otherwise it is
     * posted to the main-thread handler.
     */
    fun adjustTextEditorPositionDelayed(newKeyboardHeight: Int, delayMillis: Long = -1) {
        if (delayMillis < 1) {
            adjustPositionForKeyboard(newKeyboardHeight)
        } else {
            handler.postDelayed({
                adjustPositionForKeyboard(newKeyboardHeight)
            }, delayMillis)
        }
    }

    fun onConfirmType(keyCode: Int) {
        // Any other key code resets the page translation and sends the current value without
        // keyCode 8, since lastKeyCode is no longer a delete.
        if (keyCode == 2) {
            // 前往时，切换焦点到下一个 input 框
            textEditorManager.focusNext()
        } else {
            // 由于下一个焦点有可能还是 input，延迟处理 translate
            adjustPositionForKeyboard(0)
            sendKeyboardValue(AppletTextUtils.nullToEmpty(editText.text?.toString()), false)
            pageCore.postDelayed({
                // The recheck 200 ms later puts the page back in place for whichever box has focus
                // and keyboard height by then.
                adjustTextEditorPositionDelayed(visibleKeyboardHeight, 20)
            }, 200)
        }
    }

    /**
     * A push-up within maxTranslationY is done by translation alone. Beyond it, the page is
     * translated by the limit and scrolled by the rest, capped at the scroll left: content height
     * times scale, less the inner view height and scrollY. For a push-up of 900 and a limit of
     * 800, this scrolls by 100.
     */
    private fun translatePage(pushUpDistance: Float, maxTranslationY: Float) {
        // 自动向上将输入框顶起
        if (pushUpDistance > 0) {
            if (!adjustPosition) {
                // 不做自动调整
                return
            }

            val scrollPageDistance = pushUpDistance - maxTranslationY
            if (scrollPageDistance > 0) {
                val maxScrollDistance =
                    pageWebView.getContentHeight() * pageWebView.getScale() - innerView.height - innerView.scrollY
                val scrollDistance = scrollPageDistance.coerceAtMost(maxScrollDistance).toInt()
                textEditorManager.translate(-maxTranslationY, scrollDistance)

            } else {
                textEditorManager.translate(-pushUpDistance, null)
            }
        } else {
            // 在键盘展开的时候 不需要将页面恢复
            if (visibleKeyboardHeight > 0) {
                return
            }
            // 将页面恢复
            textEditorManager.translate(0f, -textEditorManager.getScrollDistance())
        }
    }

    private fun onKeyboardEvent(
        event: String,
        inputId: Long,
        keyboardHeight: Int,
        cursor: Int? = null,
        value: String? = null
    ) {
        val params = JSONObject()
        try {
            params.put("inputId", inputId)
            params.put("height", keyboardHeight)
            // putOpt skips null values, so the show event carries only inputId and height.
            params.putOpt("cursor", cursor)
            params.putOpt("value", value)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val paramsStr = params.toString()
        FLog.d(TAG, "$event : $paramsStr")
        sendToCurrentPage(event, paramsStr)
    }

    /**
     * Sends the value, cursor and data both to the page's subscribe handler for this web view and
     * to current-page subscribers. keyCode 8 marks a delete, whether passed in or taken from the
     * last key-down, and lastKeyCode is reset after each send.
     */
    fun sendKeyboardValue(value: String, isBackspace: Boolean) {
        val params = JSONObject()
        try {
            params.put("inputId", editText.inputId)
            params.put("value", value)
            params.put("cursor", editText.selectionStart)
            params.put("isTongceng", false)

            params.put("data", properties.data)

            if (isBackspace) {
                params.put("keyCode", 8)
            } else if (lastKeyCode == KeyEvent.KEYCODE_DEL) {
                params.put("keyCode", 8)
            }
            lastKeyCode = -1
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val paramsStr = params.toString()
        subscribeToPage(CUSTOM_EVENT_SET_KEYBOARD_VALUE, paramsStr, null)
        sendToCurrentPage(CUSTOM_EVENT_SET_KEYBOARD_VALUE, paramsStr)
    }

    fun sendToCurrentPage(event: String, paramsStr: String) {
        FLog.d(TAG, "sendToCurrentPage $event, $paramsStr")
        pageCore.notifySubscribers(event, paramsStr)
    }

    /**
     * Visibility and selection are set before requestFocus, so the focus handler sees a visible
     * box with its caret already placed.
     */
    private fun showAndFocus(needToAdjustPosition: Boolean) {
        editText.visibility = View.VISIBLE
        setCursorPosition(needToAdjustPosition)
        editText.requestFocus()
    }

    /**
     * The order matters: the style must be in mStyle before anything repositions, and setText
     * replaces the value before the stored cursor fields are used by showAndFocus. Missing cursor
     * and selection fields default to -1, which puts the caret at the end.
     */
    open fun applyParams(showParams: ShowParams) {
        configureSoftInput()
        setEditTextEnabled(showParams.disabled)
        adjustPosition = showParams.adjustPosition
        editText.typeface = Typeface.SANS_SERIF
        applyShowParams(showParams)
        setConfirmType(showParams.confirmType)
        applyStyle(showParams.style)
        editText.maxLength = showParams.maxLength
        setPlaceholder(showParams.placeholder, showParams.placeholderStyle)
        editText.setText(showParams.defaultValue)
        properties.confirmHold = showParams.confirmHold
        properties.holdKeyboard = showParams.holdKeyboard
        properties.cursor = showParams.cursor ?: -1
        properties.selectionStart = showParams.selectionStart ?: -1
        properties.selectionEnd = showParams.selectionEnd ?: -1
        properties.data = showParams.data
    }
}

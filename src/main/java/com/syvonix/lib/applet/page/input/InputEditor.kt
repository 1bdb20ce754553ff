/*
 * Sets up a TextEditor for single-line input. onInit prepares the edit text and hooks the
 * keyboard's action key. The page's parameters arrive through setTextAlign, setConfirmType,
 * applyShowParams and setInputType, which turn the page's strings into gravity, an IME action and
 * an input type. TextAreaEditor changes this behaviour through the verticalGravity and textFlags
 * hooks.
 */
package com.syvonix.lib.applet.page.input

import android.text.InputType
import android.view.Gravity
import android.view.inputmethod.EditorInfo
import com.google.gson.JsonParseException
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.ShowParams
import com.syvonix.lib.applet.model.UpdateParams
import com.syvonix.lib.applet.page.PageView2

/**
 * A page's single-line native input (showKeyboard): its keyboard's action key is the page's
 * confirm type, and pressing it confirms the value (and blurs, unless confirmHold).
 */
internal open class InputEditor(
    activity: FinAppHomeActivity,
    pageCore: PageView2,
    textEditorsLayout: TextEditorsLayout,
    timestamp: Long,
    isMainPage: Boolean,
    type: TextEditorEditText.EditType = TextEditorEditText.EditType.INPUT
) : TextEditor(activity, pageCore, textEditorsLayout, type, timestamp, isMainPage) {

    override fun onInit() {
        // setupEditText runs first, so the listener is attached to an edit text that is already
        // prepared.
        setupEditText()
        editText.setOnEditorActionListener { _, actionId, _ ->
            confirmInput()
            // The value is confirmed before the page learns which action key was pressed.
            onConfirmType(actionId)
            // The "go" action never blurs. For example, "send" without confirmHold clears focus,
            // but "go" keeps it.
            if (!properties.confirmHold && actionId != EditorInfo.IME_ACTION_GO) {
                editText.clearFocus()
            }
            // Returning true marks the action handled, so the system's default handling, such as
            // moving focus on "next", does not run.
            true
        }
    }

    /** The vertical part of the text's gravity. */
    protected open val verticalGravity: Int = Gravity.CENTER_VERTICAL

    override fun setTextAlign(textAlign: String) {
        // The vertical part comes from the hook and the horizontal part from textAlign. For
        // example, "right" on an input gives CENTER_VERTICAL or END, and any unknown value aligns
        // to the start.
        editText.gravity = verticalGravity or when (textAlign) {
            "center" -> Gravity.CENTER_HORIZONTAL
            "right" -> Gravity.END
            else -> Gravity.START
        }
    }

    override fun setConfirmType(confirmType: String) {
        // Unknown or empty confirm types fall back to done.
        editText.imeOptions = when (confirmType) {
            "send" -> EditorInfo.IME_ACTION_SEND
            "search" -> EditorInfo.IME_ACTION_SEARCH
            "next" -> EditorInfo.IME_ACTION_NEXT
            "go" -> EditorInfo.IME_ACTION_GO
            else -> EditorInfo.IME_ACTION_DONE
        }
    }

    override fun applyShowParams(showParams: ShowParams) {
        // Giving inputId a value other than -1 is what makes the edit text count as initialized.
        editText.inputId = showParams.inputId
        setInputType(editText, showParams.password, showParams.type)
    }

    /** "number", "digit" (with a decimal point), "idcard" (the screen's ID-card keyboard) or text; [password] hides it. */
    override fun setInputType(editText: TextEditorEditText, password: Boolean?, type: String?) {
        // Only "idcard" uses the custom keyboard, and then focusing the field does not open the
        // system keyboard.
        editText.customKeyboard = type == "idcard"
        editText.showSoftInputOnFocus = !editText.customKeyboard
        val hidden = password == true
        // For example, "digit" with password true gives the number class with the decimal flag and
        // the password variation. "idcard" and unknown types fall through to text.
        editText.inputType = when (type) {
            "number" -> InputType.TYPE_CLASS_NUMBER or if (hidden) InputType.TYPE_NUMBER_VARIATION_PASSWORD else 0
            "digit" -> InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or if (hidden) InputType.TYPE_NUMBER_VARIATION_PASSWORD else 0
            else -> InputType.TYPE_CLASS_TEXT or textFlags() or if (hidden) InputType.TYPE_TEXT_VARIATION_PASSWORD else 0
        }
    }

    /** Flags a text input adds to its class. */
    protected open fun textFlags(): Int = 0

    override fun isTextArea(): Boolean = false

    override fun getContentHeight(): Int = editText.height

    /**
     * Malformed JSON gives null instead of an exception, because Gson's syntax errors are
     * JsonParseExceptions.
     */
    override fun parseUpdateParams(params: String): UpdateParams? = try {
        gSon.fromJson(params, UpdateParams::class.java)
    } catch (e: JsonParseException) {
        null
    }
}

/*
 * Keeps the page's editors in insertion order by input id, together with the focused editor and
 * the total scroll. insert parses the page's JSON, starts the keyboard monitor, then makes or
 * reuses the editor and shows it. update offers the params to each editor until one accepts them.
 * remove tears an editor down and, when it was the last one, detaches and dismisses the keyboard
 * monitor. Keyboard height changes reach every editor, and translate moves the page and the
 * inputs' layout together so they stay aligned.
 */
package com.syvonix.lib.applet.page.input

import com.syvonix.lib.applet.model.ShowParams
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.page.PageView2
import com.syvonix.lib.applet.utils.orientation.OrientationDebouncer

/**
 * A page's native inputs and text areas, by input id, over the page in [layout]: made and shown
 * ([insert]), changed ([update]), blurred ([hide]) and removed ([remove]) as the page asks. It
 * follows the keyboard's height (as the page's keyboard monitor reports it, settled) for them, and
 * moves the page up (translation, then scrolling) so the focused one stays above the keyboard.
 */
internal class TextEditorManager(private val pageCore: PageView2) : OrientationDebouncer() {

    /**
     * The inputs' edit texts live in this layout, which is translated and scrolled along with the
     * page so they stay over their places.
     */
    val layout = TextEditorsLayout(pageCore.activity)

    /**
     * Kept in insertion order, while focusNext orders by timestamp instead.
     */
    private val editors = LinkedHashMap<Long, TextEditor>()

    /** The editor that had focus last. */
    var focusedEditor: TextEditor? = null
        private set

    /** How the page's edit texts draw: into a same-layer widget's surface once a widget sets [EditTextMode.isEmbedded]. */
    val editText = EditTextMode()

    class EditTextMode {
        var isEmbedded = false
    }

    /**
     * This is the running sum of every scroll made through translate, and translation is not
     * counted in it.
     */
    private var scrollDistance = 0

    /**
     * Makes (or takes again) the editor of [params]' input and shows it: an input always takes focus,
     * a text area when [params] ask for it. Null when [params] don't parse.
     */
    fun insert(params: String, textArea: Boolean = false): TextEditorEditText? {
        // A parse failure, or a null result such as the one from empty text, returns null before
        // the keyboard monitor is touched.
        val showParams = try {
            gSon.fromJson(params, ShowParams::class.java)
        } catch (e: Exception) {
            null
        } ?: return null
        // Both are no-ops once done; the monitor is shown again after the page left its window.
        attach(pageCore.keyboardHeightProvider)
        pageCore.keyboardHeightProvider.show()
        // An id seen before reuses its editor, keeping its timestamp and its kind, so the textArea
        // flag only matters the first time an id is inserted.
        val editor = editors.getOrPut(showParams.inputId) {
            val time = System.currentTimeMillis()
            // Whether the page is the screen's first is fixed when the editor is made.
            val isMainPage = pageCore.page.isFirstPage
            (if (textArea) TextAreaEditor(pageCore.activity, pageCore, layout, time, isMainPage)
            else InputEditor(pageCore.activity, pageCore, layout, time, isMainPage)).also { it.onInit() }
        }
        // The accessory is stored under this input's id, whatever id it carried.
        showParams.keyboardAccessory?.let { pageCore.keyboardAccessoryManager.put(it.copy(id = showParams.inputId)) }
        // Text areas are shown through showEditor and inputs through show.
        if (textArea) editor.showEditor(showParams) else editor.show(showParams)
        return editor.editText
    }

    /** Applies [params] (an update of an input: its inputId and the fields changed) to its editor; null when there is none. */
    fun update(params: String): TextEditorEditText? {
        for (editor in editors.values) {
            // updateEditor returns null for an editor the params don't belong to, and the first
            // editor that returns parsed params wins.
            val updated = editor.updateEditor("update", params) ?: continue
            updated.keyboardAccessory?.let { pageCore.keyboardAccessoryManager.put(it.copy(id = updated.inputId)) }
            return editor.editText
        }
        return null
    }

    /** Blurs input [inputId] (any focused one for null): its keyboard hides and the page gets its completion. */
    fun hide(inputId: Long?): Boolean {
        // An unknown id, or null with nothing focused, returns false.
        val editor = (if (inputId == null) focusedEditor else editors[inputId]) ?: return false
        // The editor is only blurred and stays in the map.
        editor.editText.clearFocus()
        return true
    }

    /** Blurs and removes input [inputId]'s editor and its keyboard accessory. */
    fun remove(inputId: Long): Boolean {
        val editor = editors.remove(inputId) ?: return false
        editor.editText.clearFocus()
        // The edit text leaves the layout along with the map, so a later insert with the same id
        // makes a new editor.
        layout.removeView(editor.editText)
        pageCore.keyboardAccessoryManager.removeView(inputId)
        if (focusedEditor === editor) focusedEditor = null
        // When no editors are left, the keyboard monitor is detached and dismissed, and the next
        // insert attaches and shows it again.
        if (editors.isEmpty()) {
            detach()
            pageCore.keyboardHeightProvider.dismiss()
        }
        return true
    }

    fun setFocusedEditor(editor: TextEditor) {
        focusedEditor = editor
    }

    /** Moves focus to the input made after the focused one; with none after it, the focused one blurs. */
    fun focusNext() {
        val current = focusedEditor ?: return
        // The next editor is the enabled one with the smallest timestamp above the current one.
        // For example, with timestamps 100 (focused), 300 and 200, focus goes to 200.
        val next = editors.values.filter { it.editText.timestamp > current.editText.timestamp && it.editText.isEnabled }
            .minByOrNull { it.editText.timestamp }
        if (next == null) {
            current.editText.clearFocus()
        } else {
            // The editor is made visible before requestFocus, because a view that is not visible
            // can't take focus.
            next.editText.visibility = android.view.View.VISIBLE
            next.editText.requestFocus()
        }
    }

    /**
     * Moves the page (and the inputs over it) to [translationY] and scrolls its content by
     * [scrollDistance] (none for null), keeping the sum scrolled for [getScrollDistance].
     */
    fun translate(translationY: Float, scrollDistance: Int?) {
        // Translation is set, not added, so translate(-300f, null) called twice leaves -300.
        pageCore.finRefreshLayout.translationY = translationY
        layout.translationY = translationY
        // Null or zero skips scrolling and leaves the sum alone, while a negative distance scrolls
        // back and lowers the sum.
        if (scrollDistance != null && scrollDistance != 0) {
            // The web content and the layout scroll by the same amount, so the inputs keep their
            // places on the content.
            pageCore.pageWebView.getInnerView()?.scrollBy(0, scrollDistance)
            layout.scrollBy(0, scrollDistance)
            this.scrollDistance += scrollDistance
        }
    }

    /** How far the page's content is scrolled for its inputs now. */
    fun getScrollDistance(): Int = scrollDistance

    /** The keyboard's height (pixels, 0: hidden) for every editor; the focused one reacts. */
    fun onKeyboardHeightChanged(height: Int) {
        // The editors are copied to a list first, so an editor that inserts or removes editors
        // while reacting doesn't disturb the loop.
        editors.values.toList().forEach { it.onKeyboardHeightChanged(height) }
    }

    override fun onKeyboardShown(height: Int) = onKeyboardHeightChanged(height)

    /**
     * A hidden keyboard is always passed on as height 0, whatever height came with the event.
     */
    override fun onKeyboardHidden(height: Int) = onKeyboardHeightChanged(0)
}

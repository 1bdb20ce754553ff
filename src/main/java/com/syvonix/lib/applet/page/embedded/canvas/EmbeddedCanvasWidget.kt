/*
 * Hosts a text editor inside an embedded widget's surface. Construction marks the manager's edit
 * text as embedded. If the "data" param is non-blank, it posts a task to the UI thread that builds
 * the editor through the subclass's createWidget, installs a canvas callback, notifies page
 * subscribers of the editor's inputId, and draws it. When the editor asks to draw, it gets the
 * base class's canvas, held back until the surface is 500 ms old. Touches reach the editor only
 * through onTouchEvent, after conversion.
 */
package com.syvonix.lib.applet.page.embedded.canvas

import android.graphics.Canvas
import android.view.MotionEvent
import android.view.Surface
import com.syvonix.lib.applet.page.PageView2
import com.syvonix.lib.applet.page.embed.core.EmbeddedClient as EmbeddedWidget
import com.syvonix.lib.applet.page.embed.EmbeddedWidgetManager.WidgetSupport as WidgetSupportInstance
import com.syvonix.lib.applet.page.input.TextEditorEditText
import com.syvonix.lib.applet.page.input.TextEditorManager
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget
import org.json.JSONObject

internal abstract class EmbeddedCanvasWidget(pageCore: PageView2, params: Map<String, String>, widget: IEmbeddedWidget)
    : EmbeddedWidget(pageCore, params, widget) {

    /**
     * Null until ShowWidgetTask runs on the UI thread, and still null if createWidget returned
     * null; getWidgetId, touch handling and drawWidget do nothing meanwhile.
     */
    var widget: TextEditorEditText? = null
    val editorManager: TextEditorManager get() = pageCore.textEditorManager
    /**
     * -1 means no surface has been created yet; lockCanvas then hands the editor a null canvas
     * instead of waiting.
     */
    private var surfaceTime = -1L

    init {
        initEmbedded()
    }

    private fun initEmbedded() {
        val editText = editorManager.editText
        editText.isEmbedded = true
        val data = params()["data"]
        // With missing or blank data no editor is ever created, so this widget stays inert.
        if (data.isNullOrBlank()) {
            return
        }
        activity.runOnUiThread(ShowWidgetTask(data))
    }

    abstract fun createWidget(params: String): TextEditorEditText?

    override fun getWidgetId(): String? {
        return widget?.let { it.inputId.toString() }
    }

    override fun onSurfaceCreated(surface: Surface?) {
        super.onSurfaceCreated(surface)
        surfaceTime = System.currentTimeMillis()
        drawWidget()
    }

    override fun drawCanvas(canvas: Canvas, surface: Surface?) {
    }

    override fun dispatchTouch(event: MotionEvent): Boolean {
        return false
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Yields false when the event is null or no editor exists yet.
        return event?.let { widget?.handleTouch(convertTouchEvent(it)) } ?: false
    }

    private fun drawWidget() {
        widget?.draw(null)
    }

    private inner class ShowWidgetTask(private val data: String) : Runnable {
        override fun run() {
            val editText = createWidget(data)
            editText?.let {
                it.callback = LockCanvasCallback(it)
                it.pageCore.notifySubscribers(WidgetSupportInstance.buildTag(it.inputId.toString()),
                    JSONObject().put("viewId", it.inputId).toString())
            }
            // Assigned even when createWidget returned null.
            widget = editText
            drawWidget()
        }
    }

    private inner class LockCanvasCallback(private val editText: TextEditorEditText)
        : TextEditorEditText.Callback {

        override fun lockCanvas(onLockCanvas: (Canvas?) -> Unit) {
            if (surfaceTime == -1L) {
                onLockCanvas(null)
                return
            }
            val action = DrawOnCanvasAction(onLockCanvas)
            // Drawing is held back until the surface has existed for 500 ms.
            val delay = 500 - (System.currentTimeMillis() - surfaceTime)
            if (delay > 0) {
                editText.handler.postDelayed(DelayedDrawRunnable(action), delay)
            } else {
                action.draw()
            }
        }
    }

    private inner class DrawOnCanvasAction(private val onLockCanvas: (Canvas?) -> Unit) {
        fun draw() {
            // The canvas is unlocked as soon as the callback returns, so the callback must finish
            // drawing synchronously.
            val canvas = obtainCanvas()
            onLockCanvas(canvas)
            unlockCanvas(canvas)
        }
    }

    private inner class DelayedDrawRunnable(private val action: DrawOnCanvasAction) : Runnable {
        override fun run() {
            action.draw()
        }
    }
}

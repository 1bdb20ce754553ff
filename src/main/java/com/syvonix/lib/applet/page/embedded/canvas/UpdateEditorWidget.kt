/*
 * Embedded canvas editor whose createWidget asks the page's text editor manager to update an
 * editor from the raw data string, returning what that gives.
 */
package com.syvonix.lib.applet.page.embedded.canvas

import com.syvonix.lib.applet.page.PageView2
import com.syvonix.lib.applet.page.input.TextEditorEditText
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget

internal class UpdateEditorWidget(
    pageCore: PageView2,
    params: Map<String, String>,
    widget: IEmbeddedWidget
) : EmbeddedCanvasWidget(pageCore, params, widget) {

    override fun createWidget(params: String): TextEditorEditText? {
        return editorManager.update(params)
    }
}

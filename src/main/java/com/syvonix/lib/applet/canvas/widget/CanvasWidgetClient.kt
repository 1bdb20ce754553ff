package com.syvonix.lib.applet.canvas.widget

import com.syvonix.lib.applet.page.PageView2
import com.syvonix.lib.applet.page.embed.core.EmbeddedClient
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget

/**
 * The client of a page's same-layer canvas element ("x-canvas"): it keeps the surface X5 gives the
 * element and draws it as the base client does (clear) when X5 asks for a redraw.
 */
class CanvasWidgetClient(pageCore: PageView2, params: Map<String, String>, widget: IEmbeddedWidget) :
    EmbeddedClient(pageCore, params, widget)

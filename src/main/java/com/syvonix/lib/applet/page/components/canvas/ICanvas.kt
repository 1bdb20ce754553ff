package com.syvonix.lib.applet.page.components.canvas

/** A canvas component of a page, as scripts reach it through NativeGlobal.Canvas(id). */
interface ICanvas

/*
 * Marks JavaScript dialog results as a JsResult subtype that adds no members.
 */
package com.syvonix.lib.applet.tbs

interface JsDialogResult : JsResult

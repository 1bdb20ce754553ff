package com.syvonix.lib.applet.rest.model

/**
 * The part of a store release its publisher writes: description, code archive (one source file),
 * version notes, runtime domains, menu entries and callable interfaces.
 */
data class CustomData(
    val detailDescription: String? = null,
    val sourceFile: List<SourceFile>? = null,
    val versionDescription: String? = null,
    val appRuntimeDomain: AppRuntimeDomain? = null,
    val menuInfo: MenuInfo? = null,
    val apiInfo: List<Api>? = null
)

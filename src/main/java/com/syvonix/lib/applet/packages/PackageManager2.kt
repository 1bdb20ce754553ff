package com.syvonix.lib.applet.packages

import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.rest.model.Package

/**
 * The files written beside an unpacked package so the runtime can tell which package it is.
 */
object PackageManager2 {

    /** The package's name, root, pages and whether it loads on its own, as JSON. */
    fun getSubPackageConfig(pkg: Package): String = gSon.toJson(
        mapOf(
            "name" to pkg.name,
            "root" to pkg.root,
            "pages" to pkg.pages.orEmpty(),
            "independent" to pkg.independent
        )
    )

    /**
     * The service script to add for [pkg]: none, as every package zip carries its own
     * appservice.app.js (a null entry is not written).
     */
    fun getAppServiceJs(pkg: Package): String? = null
}

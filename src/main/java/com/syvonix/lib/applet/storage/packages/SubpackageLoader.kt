/*
 * Resolves a subpackage synchronously: the callback fires before load returns. The same local task
 * info is returned whether or not the entry was found.
 */
package com.syvonix.lib.applet.storage.packages

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.packages.GameSubpackageTaskInfo
import java.io.File

/**
 * Loads a mini-game's subpackages: the package named (by its name or its root) is looked for in the
 * applet's unpacked source, then in the package's own folder, and its entry script (game.js under
 * its root) is handed over.
 */
class SubpackageLoader(
    private val finAppInfo: FinAppInfo,
    private val sourceDir: () -> File,
    private val packageDir: (String?) -> File
) {

    /** Hands [callback] the entry script of the subpackage [moduleName], or an error when it has none. */
    fun load(moduleName: String, callback: FinCallback<File>): GameSubpackageTaskInfo {
        // A module matches a package by name, or by its root with slashes trimmed; for example,
        // root "/stage1/" matches "stage1".
        val pkg = finAppInfo.packages.firstOrNull { it.name == moduleName || it.root?.trim('/') == moduleName }
        // With no matching package, or an empty root, the module name itself is used as the root
        // folder.
        val root = pkg?.root?.trim('/')?.ifEmpty { null } ?: moduleName
        // The source folder is tried first, and the package's own folder only if no game.js file
        // is there.
        val entry = listOf(File(sourceDir(), "$root/game.js"), File(packageDir(pkg?.name ?: moduleName), "$root/game.js"))
            .firstOrNull { it.isFile }
        if (entry != null) {
            callback.onSuccess(entry)
        } else {
            callback.onError(-1, "subpackage $moduleName not found")
        }
        return GameSubpackageTaskInfo(GameSubpackageTaskInfo.FROM_LOCAL, 0)
    }
}

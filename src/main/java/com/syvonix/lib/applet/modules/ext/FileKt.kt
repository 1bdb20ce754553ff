package com.syvonix.lib.applet.modules.ext

import java.io.File

/** Every file (not folder) under this folder, at any depth, that [filter] accepts. */
fun File.listAllFiles(filter: (File) -> Boolean): List<File> =
    walkTopDown().filter { it.isFile && filter(it) }.toList()

/** Deletes each file of [files] (a folder with its contents); null deletes nothing. */
fun deleteFiles(files: List<File>?) {
    files?.forEach { it.deleteRecursively() }
}

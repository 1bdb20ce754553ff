/*
 * File helpers: recursive listing and deletion, folder creation, an absence check, and Base64 of a
 * whole file read into memory.
 */
package com.syvonix.lib.applet.modules.ext

import java.io.File

/** Every file (not folder) under this folder, at any depth, that [filter] accepts. */
fun File.listAllFiles(filter: (File) -> Boolean): List<File> =
    walkTopDown().filter { it.isFile && filter(it) }.toList()

/** Deletes each file of [files] (a folder with its contents); null deletes nothing. */
fun deleteFiles(files: List<File>?) {
    // Each item's result is ignored, so a file that can't be deleted stays without notice and the
    // rest are still tried.
    files?.forEach { it.deleteRecursively() }
}

/** Makes this folder (with its parents) when it is not there yet; null makes nothing. */
fun File?.mkdirsIfAbsent() {
    // The result of mkdirs is ignored, and a path that already exists as a file is left alone.
    if (this != null && !exists()) mkdirs()
}

/** True when this is no existing file (null, missing, or a folder). */
fun File?.isFileAbsent(): Boolean = this == null || !isFile

/** This file's bytes in Base64 (no line breaks). */
fun File.fileToBase64(): String = android.util.Base64.encodeToString(readBytes(), android.util.Base64.NO_WRAP)

/*
 * Drives the applet file API end to end. Each test starts an applet process, opens a ready screen
 * for APP_ID and sends API names with JSON params through the bridge. It then checks both the JSON
 * answers and the real files in the folders the applet's dir providers return. Async names go
 * through answer and sync names through answerSync, each wrapped into a JSONObject by call or
 * callSync. The store entry is written once per class before any test, while the process is
 * started before and ended after every test.
 */
package com.syvonix.lib.applet.api.file

import com.syvonix.lib.applet.AppletRun
import com.syvonix.lib.applet.AppletRun.answer
import com.syvonix.lib.applet.AppletRun.answerSync
import com.syvonix.lib.applet.appletdir.AppletStoreDirProvider
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.appletdir.AppletUsrDirProvider
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The file APIs ([FileApi]) of an applet started behind the key check, called through the
 * service's bridge: files under the applet's user folder ("finfile://usr/…"), a temporary file
 * saved, the descriptor calls, and paths outside the applet's folders refused.
 */
@RunWith(RobolectricTestRunner::class)
class FileApiTest {

    /**
     * Paired with endAppletProcess after each test, so no test starts in the process left by the
     * one before.
     */
    @Before
    fun startAppletProcess() = AppletRun.startAppletProcess()

    @After
    fun endAppletProcess() = AppletRun.endAppletProcess()

    /**
     * Turns the asynchronous answer text into a JSONObject so each test can read errMsg and the
     * result fields directly.
     */
    private fun FinAppHomeActivity.call(name: String, params: String) = JSONObject(answer(this, name, params))

    /**
     * The sync answer is nullable; the !! makes a missing answer fail the test at once instead of
     * failing later on JSON parsing.
     */
    private fun FinAppHomeActivity.callSync(name: String, params: String) = JSONObject(answerSync(this, name, params)!!)

    @Test
    fun filesUnderTheUserFolderAreWrittenReadListedRenamedAndRemoved() {
        // The screen's mAppConfig feeds the dir providers below, so the folders checked on disk
        // are the ones this applet writes to.
        val screen = AppletRun.startReady(APP_ID)
        val usrDir = AppletUsrDirProvider.createByAppConfig(screen, screen.mAppConfig).getDirForWrite()

        // The notes folder does not exist yet, so writeFile has to create it; the text mixes ASCII
        // and CJK, and readText decodes UTF-8.
        assertEquals("writeFile:ok", screen.call("writeFile", """{"filePath":"finfile://usr/notes/a.txt","data":"hello 文件"}""").getString("errMsg"))
        assertEquals("hello 文件", File(usrDir, "notes/a.txt").readText())
        // Appends rather than overwrites, so every later read expects the first text followed by
        // !.
        assertEquals("appendFileSync:ok", screen.callSync("appendFileSync", """{"filePath":"finfile://usr/notes/a.txt","data":"!"}""").getString("errMsg"))

        // With encoding utf8 the data field is the plain text rather than an encoded form.
        val read = screen.callSync("readFileSync", """{"filePath":"finfile://usr/notes/a.txt","encoding":"utf8"}""")
        assertEquals("readFileSync:ok", read.getString("errMsg"))
        assertEquals("hello 文件!", read.getString("data"))
        // The async form reads off the main thread; a part of the file, as hex.
        val part = screen.call("readFile", """{"filePath":"finfile://usr/notes/a.txt","encoding":"hex","position":0,"length":5}""")
        // Position 0 and length 5 take the ASCII bytes of hello, each written as two hex digits:
        // 68 65 6c 6c 6f.
        assertEquals("68656c6c6f", part.getString("data"))

        // Kotlin encodes as UTF-8: 6 bytes for hello and the space, 3 for each of the two CJK
        // characters and 1 for !, so 13.
        val size = "hello 文件!".toByteArray().size.toLong()
        val stat = screen.call("stat", """{"path":"finfile://usr/notes/a.txt"}""").getJSONObject("stats")
        assertEquals(size, stat.getLong("size"))
        // Mask 0xF000 keeps the POSIX file-type bits, and 0x8000 marks a regular file.
        assertEquals(0x8000, stat.getInt("mode") and 0xF000)
        // With recursive, stats becomes an object keyed by paths relative to the folder asked for,
        // such as /notes and /notes/a.txt.
        val tree = screen.callSync("statSync", """{"path":"finfile://usr","recursive":true}""").getJSONObject("stats")
        // Under the same mask, 0x4000 marks a directory.
        assertEquals(0x4000, tree.getJSONObject("/notes").getInt("mode") and 0xF000)
        assertEquals(size, tree.getJSONObject("/notes/a.txt").getLong("size"))

        // The async readdir lists names under files and the sync readdirSync under data; both give
        // bare names without the folder.
        assertEquals("[\"a.txt\"]", screen.call("readdir", """{"dirPath":"finfile://usr/notes"}""").getJSONArray("files").toString())
        // Renaming within the same folder, so the next listing must show only the new name.
        assertEquals("rename:ok", screen.call("rename", """{"oldPath":"finfile://usr/notes/a.txt","newPath":"finfile://usr/notes/b.txt"}""").getString("errMsg"))
        assertEquals("[\"b.txt\"]", screen.callSync("readdirSync", """{"dirPath":"finfile://usr/notes"}""").getJSONArray("data").toString())

        assertEquals("unlink:ok", screen.call("unlink", """{"filePath":"finfile://usr/notes/b.txt"}""").getString("errMsg"))
        // unlink removes the real file on disk.
        assertFalse(File(usrDir, "notes/b.txt").exists())
        // A missing path fails with the path echoed back as the applet gave it, not the resolved
        // disk path.
        assertEquals(
            "accessSync:fail no such file or directory finfile://usr/notes/b.txt",
            screen.callSync("accessSync", """{"path":"finfile://usr/notes/b.txt"}""").getString("errMsg")
        )
        assertEquals(
            "getFileInfo:fail no such file or directory finfile://usr/notes/b.txt",
            screen.call("getFileInfo", """{"filePath":"finfile://usr/notes/b.txt"}""").getString("errMsg")
        )
        // notes is empty by now; once it is removed, the user folder has no entries at all.
        assertEquals("rmdirSync:ok", screen.callSync("rmdirSync", """{"dirPath":"finfile://usr/notes"}""").getString("errMsg"))
        assertEquals("[]", screen.callSync("readdirSync", """{"dirPath":"finfile://usr"}""").getJSONArray("data").toString())
    }

    @Test
    fun aTemporaryFileIsSavedToTheStoreOrTheUserFolder() {
        val screen = AppletRun.startReady(APP_ID)
        val tempDir = AppletTempDirProvider.createByAppConfig(screen, screen.mAppConfig).getDirForWrite()
        File(tempDir, "tmp_1.txt").writeText("first")
        File(tempDir, "tmp_2.txt").writeText("second")

        val saved = screen.call("saveFile", """{"tempFilePath":"finfile://tmp_1.txt"}""")
        val savedPath = saved.getString("savedFilePath")
        // Passing savedPath as the message shows the real path if the check fails; a saved name
        // starts with store_ and keeps the .txt extension.
        assertTrue(savedPath, savedPath.startsWith("finfile://store_") && savedPath.endsWith(".txt"))
        // Saving moves the file, so the temporary copy is gone.
        assertFalse(File(tempDir, "tmp_1.txt").exists())
        val storeDir = AppletStoreDirProvider.createByAppConfig(screen, screen.mAppConfig).getDirForWrite()
        assertEquals("first", File(storeDir, savedPath.removePrefix("finfile://")).readText())
        val list = screen.call("getSavedFileList", "{}").getJSONArray("fileList")
        assertEquals(savedPath, list.getJSONObject(0).getString("filePath"))
        // Size counts bytes, and first has five.
        assertEquals(5, list.getJSONObject(0).getInt("size"))
        assertEquals("first", screen.callSync("readFileSync", """{"filePath":"$savedPath"}""").getString("data"))

        // With filePath given, the file goes to that user path instead of the store, and
        // savedFilePath echoes it back.
        val toUsr = screen.callSync("saveFileSync", """{"tempFilePath":"finfile://tmp_2.txt","filePath":"finfile://usr/kept/2.txt"}""")
        assertEquals("finfile://usr/kept/2.txt", toUsr.getString("savedFilePath"))
        assertEquals("second", screen.callSync("readFileSync", """{"filePath":"finfile://usr/kept/2.txt"}""").getString("data"))
        // Only a temporary file is saved.
        assertEquals(
            "saveFile:fail it is not a tempFilePath",
            screen.call("saveFile", """{"tempFilePath":"finfile://usr/kept/2.txt"}""").getString("errMsg")
        )
    }

    @Test
    fun descriptorCallsOpenWriteReadTruncateAndClose() {
        val screen = AppletRun.startReady(APP_ID)

        // Flag w+ creates the file for reading and writing; the descriptor comes back as a string
        // and is passed as fd in every later call.
        val fd = screen.callSync("openSync", """{"filePath":"finfile://usr/fd.bin","flag":"w+"}""").getString("fd")
        // abcdef is six ASCII bytes, so six bytes are written.
        assertEquals(6, screen.callSync("writeSync", """{"fd":"$fd","data":"abcdef"}""").getInt("bytesWritten"))
        assertEquals(6, screen.call("fstat", """{"fd":"$fd"}""").getJSONObject("stats").getInt("size"))
        // Position 2 and length 3 select bytes c, d and e of abcdef.
        val read = screen.call("read", """{"fd":"$fd","position":2,"length":3,"encoding":"utf8"}""")
        assertEquals(3, read.getInt("bytesRead"))
        assertEquals("cde", read.getString("data"))
        // Cuts the file down to its first two bytes, ab.
        assertEquals("ftruncateSync:ok", screen.callSync("ftruncateSync", """{"fd":"$fd","length":2}""").getString("errMsg"))
        // With no encoding, data comes back as base64, and ab encodes as YWI=.
        assertEquals("YWI=", screen.callSync("readSync", """{"fd":"$fd","position":0}""").getString("data"))
        assertEquals("close:ok", screen.call("close", """{"fd":"$fd"}""").getString("errMsg"))
        // Once closed, the descriptor is no longer known, so a write through it fails.
        assertEquals("writeSync:fail bad file descriptor", screen.callSync("writeSync", """{"fd":"$fd","data":"x"}""").getString("errMsg"))

        // "wx" refuses a file that exists; "r" a file that doesn't.
        assertEquals(
            "open:fail file already exists, open finfile://usr/fd.bin",
            screen.call("open", """{"filePath":"finfile://usr/fd.bin","flag":"wx"}""").getString("errMsg")
        )
        // No flag is given; the default mode needs an existing file, so a missing one fails.
        assertEquals(
            "openSync:fail no such file or directory, open finfile://usr/none.bin",
            screen.callSync("openSync", """{"filePath":"finfile://usr/none.bin"}""").getString("errMsg")
        )
        // truncate by path with no length empties the file, so the size drops from 2 to 0.
        assertEquals("truncate:ok", screen.call("truncate", """{"filePath":"finfile://usr/fd.bin"}""").getString("errMsg"))
        assertEquals(0, screen.callSync("statSync", """{"path":"finfile://usr/fd.bin"}""").getJSONObject("stats").getInt("size"))
    }

    @Test
    fun pathsOutsideTheAppletsFoldersAreRefused() {
        val screen = AppletRun.startReady(APP_ID)
        // A file in the host app's own files folder, outside every applet folder; its text shows
        // afterwards whether it was touched.
        val outside = File(screen.filesDir, "outside.txt").apply { writeText("host's") }

        // An absolute disk path is refused, and the path is echoed back as given.
        assertEquals(
            "writeFile:fail permission denied, open ${outside.absolutePath}",
            screen.call("writeFile", """{"filePath":"${outside.absolutePath}","data":"x"}""").getString("errMsg")
        )
        // The refusal comes before any write, so the text is unchanged.
        assertEquals("host's", outside.readText())
        assertEquals(
            "readdirSync:fail permission denied, open finfile://other",
            screen.callSync("readdirSync", """{"dirPath":"finfile://other"}""").getString("errMsg")
        )
        assertEquals(
            "unlink:fail permission denied, open ${outside.absolutePath}",
            screen.call("unlink", """{"filePath":"${outside.absolutePath}"}""").getString("errMsg")
        )
        // unlink is refused the same way, and the file is still there.
        assertTrue(outside.exists())
    }

    companion object {
        /**
         * The applet id used by both the store entry and every startReady call.
         */
        const val APP_ID = "file_app"

        @BeforeClass
        @JvmStatic
        fun startStore() {
            // @BeforeClass runs once before all tests, so the applet is stored a single time and
            // each test's fresh process reuses it.
            AppletRun.store(APP_ID, AppletRun.ONE_PAGE)
        }
    }
}

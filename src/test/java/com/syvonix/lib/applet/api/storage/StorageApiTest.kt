/*
 * Runs the storage APIs in both sync and async form through the service bridge. answerSync reads a
 * synchronous call's return value, and answer reads an asynchronous callback. The first test walks
 * one applet's keys through set, get, info, remove and both clears. The second test starts a
 * second applet from a copied description to show that each applet keeps its own keys.
 */
package com.syvonix.lib.applet.api.storage

import com.syvonix.lib.applet.AppletRun
import com.syvonix.lib.applet.AppletRun.answer
import com.syvonix.lib.applet.AppletRun.answerSync
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The storage names, called through the service's bridge of applets started behind the key check. */
@RunWith(RobolectricTestRunner::class)
class StorageApiTest {

    @Before
    fun startAppletProcess() = AppletRun.startAppletProcess()

    @After
    fun endAppletProcess() = AppletRun.endAppletProcess()

    @Test
    fun setGetInfoRemoveAndClearSyncAndAsync() {
        val screen = AppletRun.startReady(APP_ID)

        assertEquals("""{"errMsg":"setStorageSync:ok"}""", answerSync(screen, "setStorageSync", """{"key":"k1","data":"v1"}"""))
        assertEquals("""{"errMsg":"setStorage:ok"}""", answer(screen, "setStorage", """{"key":"k2","data":{"n":1}}"""))
        assertEquals(
            """{"errMsg":"getStorageSync:ok","data":"v1","dataType":"String"}""",
            answerSync(screen, "getStorageSync", """{"key":"k1"}""")
        )
        // Values come back as their string form.
        assertEquals("""{"data":"{\"n\":1}","dataType":"String","errMsg":"getStorage:ok"}""", answer(screen, "getStorage", """{"key":"k2"}"""))

        // Keys set by the sync call and by the async call appear in one list. limitSize is pinned
        // at 10240.
        val info = JSONObject(answer(screen, "getStorageInfo"))
        assertEquals(setOf("k1", "k2"), info.getJSONArray("keys").toSet())
        assertEquals(10240, info.getInt("limitSize"))
        assertEquals(setOf("k1", "k2"), JSONObject(answerSync(screen, "getStorageInfoSync")!!).getJSONArray("keys").toSet())

        // Removing hands back the value removed; the key is gone after.
        assertEquals("""{"data":"v1","errMsg":"removeStorage:ok"}""", answer(screen, "removeStorage", """{"key":"k1"}"""))
        assertEquals("""{"errMsg":"getStorage:fail data not found"}""", answer(screen, "getStorage", """{"key":"k1"}"""))
        assertEquals("""{"errMsg":"getStorageSync:fail data not found"}""", answerSync(screen, "getStorageSync", """{"key":"k1"}"""))
        assertEquals("""{"errMsg":"removeStorageSync:ok","data":"{\"n\":1}"}""", answerSync(screen, "removeStorageSync", """{"key":"k2"}"""))
        // A set with no key fails with a bare message that lacks the API-name prefix.
        assertEquals("""{"errMsg":"key is empty"}""", answer(screen, "setStorage", """{"data":"x"}"""))

        answerSync(screen, "setStorageSync", """{"key":"k3","data":"v3"}""")
        assertEquals("""{"errMsg":"clearStorageSync:ok"}""", answerSync(screen, "clearStorageSync"))
        // The sync clear empties the store for the async info, and the async clear below does the
        // same for the sync info.
        assertEquals(0, JSONObject(answer(screen, "getStorageInfo")).getJSONArray("keys").length())
        answer(screen, "setStorage", """{"key":"k4","data":"v4"}""")
        assertEquals("""{"errMsg":"clearStorage:ok"}""", answer(screen, "clearStorage"))
        assertEquals(0, JSONObject(answerSync(screen, "getStorageInfoSync")!!).getJSONArray("keys").length())
    }

    @Test
    fun eachAppletKeepsItsOwnKeys() {
        val first = AppletRun.startReady(APP_ID)
        // Both applets use the same key name.
        answerSync(first, "setStorageSync", """{"key":"shared","data":"first's"}""")

        val second = AppletRun.startReady(OTHER_APP_ID)
        assertEquals("""{"errMsg":"getStorageSync:fail data not found"}""", answerSync(second, "getStorageSync", """{"key":"shared"}"""))
        assertEquals(0, JSONObject(answer(second, "getStorageInfo")).getJSONArray("keys").length())
        // The second applet's write and clear leave the first applet's value untouched, as the
        // last check shows.
        answerSync(second, "setStorageSync", """{"key":"shared","data":"second's"}""")
        answerSync(second, "clearStorageSync")

        assertEquals(
            """{"errMsg":"getStorageSync:ok","data":"first's","dataType":"String"}""",
            answerSync(first, "getStorageSync", """{"key":"shared"}""")
        )
    }

    /**
     * Keys are compared as sets, so their order does not matter.
     */
    private fun JSONArray.toSet() = (0 until length()).map { getString(it) }.toSet()

    companion object {
        const val APP_ID = "storage_app"
        const val OTHER_APP_ID = "storage_app_two"

        /** The store serving both applets: a service page, a config and one page each. */
        @BeforeClass
        @JvmStatic
        fun startStore() {
            // The second applet reuses the first one's files. Its description is the first one's
            // with the id replaced, and its zip is built by passwordZip for its own id from the
            // same files placed under source/.
            val files = AppletRun.ONE_PAGE
            val store = AppletRun.store(APP_ID, files)
            val description = File(store.dataDir, "applets/$APP_ID.json").readText()
            File(store.dataDir, "applets/$OTHER_APP_ID.json").writeText(description.replace(APP_ID, OTHER_APP_ID))
            File(store.dataDir, "$OTHER_APP_ID.zip").writeBytes(AppletRun.passwordZip(OTHER_APP_ID, files.mapKeys { "source/${it.key}" }))
        }
    }
}

/*
 * Exercises the request-cache names end to end: entries are saved with setCache under a cacheId,
 * read back with getCache, and removed singly, several at once or all together. Most answers are
 * compared as exact JSON text, so errMsg wording and field order both matter. The steps run in one
 * sequence on purpose, since later checks depend on what earlier calls stored, replaced or
 * removed.
 */
package com.syvonix.lib.applet.api.file

import com.syvonix.lib.applet.AppletRun
import com.syvonix.lib.applet.AppletRun.answer
import com.syvonix.lib.applet.AppletRun.answerSync
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The request-cache names, called through the service's bridge of an applet started behind the key check. */
@RunWith(RobolectricTestRunner::class)
class RequestCacheModuleTest {

    @Before
    fun startAppletProcess() = AppletRun.startAppletProcess()

    @After
    fun endAppletProcess() = AppletRun.endAppletProcess()

    @Test
    fun cachesAreSetReadExpiredRemovedAndCleared() {
        val screen = AppletRun.startReady(APP_ID)
        // Keeps the fresh entries well inside their maxAge of 600000 ms, which is ten minutes.
        val now = System.currentTimeMillis()

        assertEquals(
            """{"errMsg":"setCache:ok"}""",
            answer(screen, "setCache", """{"cacheId":"c1","createTime":$now,"maxAge":600000,"data":"fresh body","ruleId":"r1"}""")
        )
        val fresh = JSONObject(answerSync(screen, "getCache", """{"cacheId":"c1"}""")!!)
        assertEquals("getCache:ok", fresh.getString("errMsg"))
        // The stored entry comes back under data; the check compares text, so the key order is
        // asserted too.
        assertEquals("""{"cacheId":"c1","createTime":$now,"maxAge":600000,"ruleId":"r1","data":"fresh body"}""", fresh.getJSONObject("data").toString())
        // The asynchronous call answers the same.
        assertEquals("fresh body", JSONObject(answer(screen, "getCache", """{"cacheId":"c1"}""")).getJSONObject("data").getString("data"))

        // Saved again under its id: the newer entry replaces it. An expired one keeps its metadata without its data.
        answer(screen, "setCache", """{"cacheId":"c1","createTime":1000,"maxAge":500,"data":"old body","ruleId":"r1"}""")
        // createTime 1000 plus maxAge 500 ends at 1500 ms after the epoch, long past, so the
        // replacing entry counts as expired.
        val expired = JSONObject(answerSync(screen, "getCache", """{"cacheId":"c1"}""")!!).getJSONObject("data")
        assertEquals(1000L, expired.getLong("createTime"))
        // An expired entry keeps createTime but loses its data field.
        assertFalse(expired.has("data"))

        answer(screen, "setCache", """{"cacheId":"c2","createTime":$now,"maxAge":600000,"data":"two","ruleId":"r2"}""")
        answer(screen, "setCache", """{"cacheId":"c3","createTime":$now,"maxAge":600000,"data":"three","ruleId":"r3"}""")
        // removeCaches takes a list: c1 and c2 both go, while c3 stays.
        assertEquals("""{"errMsg":"removeCaches:ok"}""", answer(screen, "removeCaches", """{"cacheIds":["c1","c2"]}"""))
        // A missing id is not an error; getCache answers ok with an empty data object.
        assertEquals("""{"errMsg":"getCache:ok","data":{}}""", answerSync(screen, "getCache", """{"cacheId":"c2"}"""))
        assertEquals("three", JSONObject(answerSync(screen, "getCache", """{"cacheId":"c3"}""")!!).getJSONObject("data").getString("data"))
        assertEquals("""{"errMsg":"removeCache:ok"}""", answer(screen, "removeCache", """{"cacheId":"c3"}"""))
        assertEquals("""{"errMsg":"getCache:ok","data":{}}""", answerSync(screen, "getCache", """{"cacheId":"c3"}"""))

        answer(screen, "setCache", """{"cacheId":"c4","createTime":$now,"maxAge":600000,"data":"four","ruleId":"r4"}""")
        // clearCache is called with no params and removes every entry.
        assertEquals("""{"errMsg":"clearCache:ok"}""", answer(screen, "clearCache"))
        assertEquals("""{"errMsg":"getCache:ok","data":{}}""", answerSync(screen, "getCache", """{"cacheId":"c4"}"""))

        // No data: nothing is saved.
        assertEquals("""{"errMsg":"setCache:fail data is invalid"}""", answer(screen, "setCache", """{"cacheId":"c5"}"""))
        // The failed setCache left nothing behind under c5.
        assertEquals("""{"errMsg":"getCache:ok","data":{}}""", answerSync(screen, "getCache", """{"cacheId":"c5"}"""))
    }

    companion object {
        const val APP_ID = "request_cache_app"

        @BeforeClass
        @JvmStatic
        fun startStore() {
            AppletRun.store(APP_ID, AppletRun.ONE_PAGE)
        }
    }
}

/*
 * Checks the bridge an H5 page gets inside a page's web-view. The page is inserted by invoking
 * insertHTMLWebView on the applet page's own web view, and calls from it reach the applet as
 * invokeMiniProgramAPI with a name and an arg. h5Call sends one such call with a fresh id and
 * reads the answer out of the last script Robolectric saw evaluated in that web view. Other tests
 * ask the service directly for the non-business-domain params and for base64ToTempFilePath,
 * reading the written file back from disk.
 */
package com.syvonix.lib.applet.api.htmlparams

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import com.syvonix.lib.applet.AppletRun
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.AppletRun.answer
import com.syvonix.lib.applet.AppletRun.serviceView
import com.syvonix.lib.applet.AppletRun.waitFor
import com.syvonix.lib.applet.main.FinAppBaseActivity
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory
import java.io.ByteArrayOutputStream
import java.io.File
import android.webkit.WebView as SystemWebView

/**
 * An H5 page in a page's `<web-view>` calling the applet through its bridge
 * (invokeMiniProgramAPI), the H5 params of a page outside the business domains, and
 * base64ToTempFilePath; the applet started behind the key check.
 */
@RunWith(RobolectricTestRunner::class)
class WebModuleApiTest {

    /**
     * Set in start before every test, after the process is up.
     */
    private lateinit var screen: FinAppHomeActivity

    @Before
    fun start() {
        AppletRun.startAppletProcess()
        screen = AppletRun.startReady(APP_ID)
    }

    @After
    fun endAppletProcess() = AppletRun.endAppletProcess()

    /** The page's `<web-view>` shows an H5 page (the page's insertHTMLWebView); its web view. */
    private fun h5Page(): SystemWebView {
        // currentPage is the page on top; the !! fails the test at once if no page is shown.
        val page = screen.finAppletContainer.currentPage()!!
        AppletRun.bridge(AppletRun.systemWebView(page.pageCore.getPageWebView()))
            .invokeHandler("insertHTMLWebView", """{"src":"https://h5.example/index.html"}""", "1")
        // The H5 web view appears asynchronously, so the test waits until the layout holds one
        // before unwrapping it.
        waitFor { page.pageCore.htmlWebLayout.getWebView() != null }
        return AppletRun.systemWebView(page.pageCore.htmlWebLayout)
    }

    /**
     * Callback ids start above 100 and rise by one per call, so each answer can be matched to its
     * own call.
     */
    private var ids = 100

    /** The H5 page's call of invokeMiniProgramAPI [name] with [arg]: the answer its callback gets. */
    private fun h5Call(view: SystemWebView, name: String, arg: String): JSONObject {
        val id = (++ids).toString()
        // Remembers the script seen before the call, so the wait below ignores any older answer.
        val before = shadowOf(view).lastEvaluatedJavascript
        // As FinJSCore.webInvokeHandler calls it; the answer comes back to FinChatJSBridge.
        AppletRun.bridge(view).webInvokeHandler("invokeMiniProgramAPI", """{"name":"$name","arg":$arg}""", id)
        // Waits for a new script carrying this call's id, such as (101, for the first call.
        waitFor { shadowOf(view).lastEvaluatedJavascript.let { it != before && it.contains("($id,") } }
        val js = shadowOf(view).lastEvaluatedJavascript
        assertTrue(js, js.startsWith("FinChatJSBridge.webInvokeCallbackHandler($id,"))
        // The answer JSON sits between the id and the closing parenthesis.
        return JSONObject(js.substringAfter("($id,").removeSuffix(")"))
    }

    @Test
    fun anH5PageSetsAndGetsTheAppletsStorageAndOpensAPage() {
        val h5 = h5Page()
        assertEquals("invokeMiniProgramAPI:ok", h5Call(h5, "setStorage", """{"key":"greeting","data":"hello"}""").getString("errMsg"))
        assertEquals("hello", h5Call(h5, "getStorage", """{"key":"greeting"}""").getString("data"))
        // The applet's own storage: the service reads what the H5 page wrote.
        assertEquals("hello", JSONObject(answer(screen, "getStorage", """{"key":"greeting"}""")).getString("data"))

        // The H5 page can open applet pages, and the query string travels along with the path.
        assertEquals("invokeMiniProgramAPI:ok", h5Call(h5, "navigateTo", """{"url":"/pages/detail/index.html?from=h5"}""").getString("errMsg"))
        // Two pages in the layout means home plus the newly opened detail page.
        waitFor { screen.finAppletContainer.pagesLayout.childCount == 2 }
        assertTrue(screen.finAppletContainer.currentPage()!!.pagePath.contains("pages/detail/index.html?from=h5"))
    }

    @Test
    fun anH5PagesCallsFailWithoutArgOrForUnknownNames() {
        val h5 = h5Page()
        // An arg of null fails even for a known name, just like an unknown name or a page missing
        // from app-config.json.
        assertEquals("invokeMiniProgramAPI:fail", h5Call(h5, "setStorage", "null").getString("errMsg"))
        assertEquals("invokeMiniProgramAPI:fail", h5Call(h5, "noSuchThing", "{}").getString("errMsg"))
        assertEquals("invokeMiniProgramAPI:fail", h5Call(h5, "navigateTo", """{"url":"/pages/nowhere/index"}""").getString("errMsg"))
        // getEnv tells the H5 page it is running inside an applet.
        assertTrue(h5Call(h5, "getEnv", "{}").getBoolean("miniprogram"))
        // A message goes to the service (the plug-ins' web view's own bridge names no page: view 0).
        val engine = AppletRun.EngineScripts(serviceView(screen))
        h5Call(h5, "postMessage", "\"hi\"")
        // The message reaches the service as an onBindMessage event, with the JSON string as
        // payload and view id 0.
        assertEquals("ServiceJSBridge.subscribeHandler('onBindMessage',\"hi\",0)", engine.pumpUntil { it.contains("onBindMessage") })
    }

    @Test
    fun anH5PagesNavigateToMiniProgramReachesTheManager() {
        val h5 = h5Page()
        val app = RuntimeEnvironment.getApplication()
        // Drains the activities started earlier, so the next one read is the one this call starts.
        while (shadowOf(app).nextStartedActivity != null) continue
        // The manager's key check refuses it, showing the refusal for that applet.
        assertEquals(screen.getString(R.string.fin_applet_sdk_init_fail),
            h5Call(h5, "navigateToMiniProgram", """{"appId":"other_app","path":"pages/a/index"}""").getString("errMsg"))
        // The refusal screen is started with the other applet's info in its extra.
        val refusal = shadowOf(app).nextStartedActivity
        assertTrue(refusal.getStringExtra(FinAppBaseActivity.EXTRA_FIN_APP_INFO)!!.contains("\"appId\":\"other_app\""))
    }

    @Test
    fun theNonBusinessDomainPageGetsTheAppletsNameAvatarAndBusinessDomain() {
        // The values come from the stored applet info edited in startStore: its name, its logo and
        // its only business domain.
        val params = JSONObject(answer(screen, "getNonBusinessDomainHtmlParams"))
        assertEquals("H5 Demo", params.getString("appName"))
        assertEquals("https://img.example/h5.png", params.getString("appAvatar"))
        assertEquals("https://biz.example", params.getString("url"))
    }

    @Test
    fun base64ToTempFilePathWritesTheDecodedImage() {
        // A real 4 by 3 PNG made in memory, so there is a valid image to decode.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val data = Base64.encodeToString(png, Base64.NO_WRAP)
        // Width and height of 2 ask for a resized image, and the check below reads its width back
        // as 2.
        val result = JSONObject(answer(screen, "base64ToTempFilePath", """{"base64Data":"$data","width":2,"height":2}"""))
        assertEquals("base64ToTempFilePath:ok", result.getString("errMsg"))
        val path = result.getString("tempFilePath")
        assertTrue(path, path.startsWith("finfile://tmp_") && path.endsWith(".png"))
        val file = File(screen.finAppletContainer.appConfig.getLocalFileAbsolutePath(screen, path))
        assertTrue(file.isFile)
        assertEquals(2, BitmapFactory.decodeFile(file.absolutePath).width)

        // Data that decodes to no image fails; a type other than jpg or png too.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        assertEquals("""{"errMsg":"base64ToTempFilePath:fail"}""", answer(screen, "base64ToTempFilePath", """{"base64Data":"bm90IGFuIGltYWdl"}"""))
        // fileType gif fails even with valid PNG data.
        assertEquals("base64ToTempFilePath:fail - fileType must be jpg or png",
            JSONObject(answer(screen, "base64ToTempFilePath", """{"base64Data":"$data","fileType":"gif"}""")).getString("errMsg"))
    }

    companion object {
        const val APP_ID = "h5_app"

        @BeforeClass
        @JvmStatic
        fun startStore() {
            // Stores the applet with a service page, an app-config listing two pages, and the HTML
            // for those two pages.
            val store = AppletRun.store(
                APP_ID, mapOf(
                    "service.html" to "<html><head><script src=\"service-main.js\"></script></head></html>",
                    "app-config.json" to """{"pages": ["pages/home/index", "pages/detail/index"]}""",
                    "pages/home/index.html" to "<html>home</html>",
                    "pages/detail/index.html" to "<html>detail</html>"
                )
            )
            // The store keeps the applet's info as JSON under applets/<id>.json in its data
            // folder, and the test edits that file in place.
            val applet = File(store.dataDir, "applets/$APP_ID.json")
            val json = JSONObject(applet.readText())
            // Gives the applet a name, a logo and one business domain, which
            // getNonBusinessDomainHtmlParams later returns.
            json.getJSONObject("info").put("name", "H5 Demo").put("logo", "https://img.example/h5.png")
                .put("appRuntimeDomain", JSONObject().put("business", JSONObject().put("domains", JSONArray().put("https://biz.example"))))
            applet.writeText(json.toString())
        }
    }
}

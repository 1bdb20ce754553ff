package com.syvonix.lib.applet.api.camera

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import com.syvonix.lib.applet.AppletRun
import com.syvonix.lib.applet.AppletRun.serviceView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerActivity
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerData
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.Random

/**
 * The image APIs through the service's bridge of an applet started behind the key check: the
 * album picker answered through the screen's activity results, pictures really encoded (native
 * graphics), a picture fetched from a loopback server.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageApisTest {

    private lateinit var screen: FinAppHomeActivity
    private lateinit var engine: AppletRun.EngineScripts

    @Before
    fun start() {
        AppletRun.startAppletProcess()
        screen = AppletRun.startReady(APP_ID)
        engine = AppletRun.EngineScripts(serviceView(screen))
    }

    @After
    fun endAppletProcess() = AppletRun.endAppletProcess()

    @Test
    fun chooseImageFromTheAlbumCopiesAndCompressesTwoPicksAndACancelFails() {
        val picks = listOf(photo("a.jpg"), photo("b.jpg"))
        // An album source with count 9 is expected to open a multi-select GET_CONTENT picker.
        val id = send("chooseImage", """{"sourceType":["album"],"count":9}""")
        val picker = picker()
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        assertTrue(picker.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        // The two picks come back as the ClipData of file URIs, as a multi-select result does.
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, picked(picks))

        val result = JSONObject(read(id))
        assertEquals("chooseImage:ok", result.getString("errMsg"))
        val files = result.getJSONArray("tempFiles")
        assertEquals(2, files.length())
        for (i in 0 until 2) {
            val path = result.getJSONArray("tempFilePaths").getString(i)
            val copy = temp(path)
            // Each pick is copied into the temp folder under a tmp_ name.
            assertTrue(path, path.startsWith("finfile://tmp_") && copy.isFile)
            assertEquals(copy.length(), files.getJSONObject(i).getLong("size"))
            // Each copy is non-empty, smaller than its 700×700 quality-100 source and at most 512
            // KiB.
            assertTrue("${copy.length()} < ${picks[i].length()}", copy.length() in 1 until picks[i].length())
            assertTrue(copy.length() <= 512 * 1024)
            assertNotNull(BitmapFactory.decodeFile(copy.path))
        }

        // A second pick that is cancelled with no data is answered {"errMsg":"cancel"}.
        val cancelled = send("chooseImage", """{"sourceType":["album"],"count":1}""")
        val second = picker()
        shadowOf(screen).receiveResult(second.intent, Activity.RESULT_CANCELED, null)
        assertEquals("""{"errMsg":"cancel"}""", read(cancelled))
    }

    @Test
    fun chooseMediaFromTheAlbumGivesTheImagesAndOriginalSizesKeepTheirBytes() {
        val picks = listOf(photo("c.jpg"), photo("d.jpg"))
        val id = send("chooseMedia", """{"sourceType":["album"],"mediaType":["image"],"count":2,"sizeType":["original"]}""")
        val picker = picker()
        assertEquals("image/*", picker.intent.type)
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, picked(picks))

        val result = JSONObject(read(id))
        assertEquals("chooseMedia:ok", result.getString("errMsg"))
        assertEquals("image", result.getString("type"))
        val files = result.getJSONArray("tempFiles")
        assertEquals(2, files.length())
        for (i in 0 until 2) {
            val file = files.getJSONObject(i)
            assertEquals("image", file.getString("fileType"))
            // sizeType original keeps each copy byte-identical to its pick.
            assertEquals(picks[i].readBytes().toList(), temp(file.getString("tempFilePath")).readBytes().toList())
        }

        val cancelled = send("chooseMedia", """{"sourceType":["album"],"mediaType":["image"]}""")
        shadowOf(screen).receiveResult(picker().intent, Activity.RESULT_CANCELED, null)
        assertEquals("""{"errMsg":"cancel"}""", read(cancelled))
    }

    @Test
    fun previewImageOpensTheMediaViewerAtTheCurrentImage() {
        val first = tempPhoto("tmp_first.jpg")
        val second = tempPhoto("tmp_second.jpg")
        val answer = call("previewImage", """{"urls":["finfile://tmp_first.jpg","finfile://tmp_second.jpg"],"current":"finfile://tmp_second.jpg"}""")
        assertEquals("""{"errMsg":"previewImage:ok"}""", answer)
        val viewer = shadowOf(screen).nextStartedActivity
        assertEquals(MediaViewerActivity::class.java.name, viewer.component!!.className)
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        val items = viewer.getSerializableExtra("mediaList") as ArrayList<MediaViewerData>
        assertEquals(listOf(first.path, second.path), items.map { it.path })
        // Index 1, because current names the second URL.
        assertEquals(1, viewer.getIntExtra("index", -1))

        // When no URL resolves to a file, the call fails with the no-medias message.
        assertEquals(
            """{"errMsg":"previewImage:fail No medias, sources may not exist."}""",
            call("previewImage", """{"urls":["finfile://tmp_missing.jpg"]}""")
        )
    }

    @Test
    fun getImageInfoOfALocalFileAndOfAUrl() {
        // A 30×20 PNG, so the width, height and type come from the file itself.
        tempPhoto("tmp_info.png", 30, 20, Bitmap.CompressFormat.PNG)
        val local = JSONObject(call("getImageInfo", """{"src":"finfile://tmp_info.png"}"""))
        assertEquals(30, local.getInt("width"))
        assertEquals(20, local.getInt("height"))
        assertEquals("png", local.getString("type"))
        assertEquals("up", local.getString("orientation"))
        assertEquals("finfile://tmp_info.png", local.getString("path"))
        assertEquals("""{"errMsg":"getImageInfo:fail file not found"}""", call("getImageInfo", """{"src":"finfile://tmp_none.png"}"""))

        // use closes the server when the block ends.
        MockWebServer().use { server ->
            val bytes = encode(noise(40, 50), Bitmap.CompressFormat.JPEG, 90)
            // Enqueued before the server starts; each request takes the next queued response.
            server.enqueue(MockResponse().setHeader("Content-Type", "image/jpeg").setBody(Buffer().write(bytes)))
            server.start()
            val remote = JSONObject(call("getImageInfo", """{"src":"${server.url("/pic")}"}"""))
            assertEquals(40, remote.getInt("width"))
            assertEquals(50, remote.getInt("height"))
            assertEquals("jpeg", remote.getString("type"))
            // The remote picture is saved into the temp folder byte-equal to the served body,
            // under a name ending in .jpg.
            assertEquals(bytes.toList(), temp(remote.getString("path")).readBytes().toList())
            assertTrue(remote.getString("path").endsWith(".jpg"))
            // A URL answering an error status fails.
            server.enqueue(MockResponse().setResponseCode(404))
            assertEquals("""{"errMsg":"getImageInfo:fail"}""", call("getImageInfo", """{"src":"${server.url("/gone")}"}"""))
        }
    }

    @Test
    fun saveImageToPhotosAlbumAsksTheScopeThenPutsTheImageInTheCameraFolder() {
        tempPhoto("tmp_album.jpg")
        val id = send("saveImageToPhotosAlbum", """{"filePath":"finfile://tmp_album.jpg"}""")
        // The answer comes only after Allow is pressed on the scope dialog.
        press(R.id.finBtnAllow)
        assertEquals("""{"errMsg":"saveImageToPhotosAlbum:ok"}""", read(id))
        // The save shows up as an insert on the content resolver, and the last one is this save.
        val insert = shadowOf(screen.contentResolver).insertStatements.last()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.uri)
        assertEquals("DCIM/Camera", insert.contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertEquals("image/jpeg", insert.contentValues.getAsString(MediaStore.MediaColumns.MIME_TYPE))

        // A missing file is answered without any button being pressed.
        assertEquals("""{"errMsg":"saveImageToPhotosAlbum:fail"}""", call("saveImageToPhotosAlbum", """{"filePath":"finfile://tmp_none.jpg"}"""))
    }

    @Test
    fun compressImageWritesAScaledCopy() {
        val source = tempPhoto("tmp_big.jpg", 400, 300)
        // quality 50 and compressedWidth 100 turn 400×300 into 100 wide at the same ratio: 300 ×
        // 100 / 400 = 75 high.
        val result = JSONObject(call("compressImage", """{"src":"finfile://tmp_big.jpg","quality":50,"compressedWidth":100}"""))
        val copy = temp(result.getString("tempFilePath"))
        // inJustDecodeBounds reads only the size, without decoding the pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(copy.path, bounds)
        assertEquals(100, bounds.outWidth)
        assertEquals(75, bounds.outHeight)
        assertTrue(copy.length() < source.length())
        assertEquals(
            """{"errMsg":"compressImage:fail:file doesn't exist"}""",
            call("compressImage", """{"src":"finfile://tmp_none.jpg"}""")
        )
    }

    /**
     * Ids start above 3000 and only increase, so "(id," matches one answer.
     */
    private var ids = 3000

    private fun send(name: String, params: String): String {
        // The id is returned so that read can find the answer to this call.
        val id = (++ids).toString()
        AppletRun.bridge(serviceView(screen)).invokeHandler(name, params, id)
        return id
    }

    /** The answer to call [id], as the engine gets it. */
    private fun read(id: String): String =
        engine.take { it.contains("($id,") }.substringAfter("($id,").removeSuffix(")")

    /**
     * For calls that need no picker, dialog or server step between the send and the answer.
     */
    private fun call(name: String, params: String): String = read(send(name, params))

    /** Waits for the scope dialog and presses [button]. */
    private fun press(button: Int) {
        // Waits until the latest dialog is showing and holds the button.
        AppletRun.waitFor { ShadowDialog.getLatestDialog()?.let { it.isShowing && it.findViewById<View>(button) != null } == true }
        ShadowDialog.getLatestDialog().findViewById<View>(button).performClick()
    }

    /** Waits for the picker the last call starts. */
    private fun picker(): org.robolectric.shadows.ShadowActivity.IntentForResult {
        var started: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
        AppletRun.waitFor {
            // Each call pops the next start-for-result entry; an entry with a negative requestCode
            // is dropped and the wait goes on.
            started = shadowOf(screen).nextStartedActivityForResult?.takeIf { it.requestCode >= 0 }
            started != null
        }
        // Set inside the wait lambda before it returns true.
        return started!!
    }

    private val tempDir: File
        get() = AppletTempDirProvider.createByAppConfig(screen, screen.mAppConfig).getDirForWrite()

    private fun temp(finfile: String) = File(tempDir, finfile.removePrefix("finfile://"))

    /**
     * Defaults to a 200×200 JPEG at quality 95, written straight into the temp folder.
     */
    private fun tempPhoto(name: String, width: Int = 200, height: Int = 200, format: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG) =
        File(tempDir, name).apply { writeBytes(encode(noise(width, height), format, 95)) }

    /** A noisy photo well over the 512 KiB the album picks are compressed to. */
    private fun photo(name: String) =
        File(screen.cacheDir, name).apply { writeBytes(encode(noise(700, 700), Bitmap.CompressFormat.JPEG, 100)) }

    private fun picked(files: List<File>): Intent {
        // The first URI creates the ClipData and the rest are added as items, so at least one file
        // is needed.
        val clip = ClipData.newRawUri(null, Uri.fromFile(files[0]))
        files.drop(1).forEach { clip.addItem(ClipData.Item(Uri.fromFile(it))) }
        return Intent().apply { clipData = clip }
    }

    private fun noise(width: Int, height: Int): Bitmap {
        // The seed comes from the size: 700×700 gives 700 × 31 + 700 = 22400, so a given size
        // always gets the same pixels and the file sizes repeat from run to run.
        val random = Random(width * 31L + height)
        // Random RGB values with alpha forced opaque; noise resists JPEG compression, which keeps
        // the 700×700 picks large.
        val pixels = IntArray(width * height) { random.nextInt() or 0xFF000000.toInt() }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }

    /**
     * Encodes into memory and returns the bytes.
     */
    private fun encode(bitmap: Bitmap, format: Bitmap.CompressFormat, quality: Int): ByteArray =
        java.io.ByteArrayOutputStream().also { bitmap.compress(format, quality, it) }.toByteArray()

    companion object {
        const val APP_ID = "image_apis_app"

        @BeforeClass
        @JvmStatic
        fun startStore() {
            // The applet only needs the ONE_PAGE files.
            AppletRun.store(APP_ID, AppletRun.ONE_PAGE)
        }
    }
}

/*
 * Drives the recording plug-ins through the service bridge. Robolectric's AudioRecord shadow
 * supplies the samples, and its MediaCodec shadow can supply an AAC encoder. Each test starts an
 * applet process, allows or denies the record scope, and follows the recorder through the
 * onRecorderManager events that PluginCalls.recorderEvents pulls from the evaluated scripts. The
 * files written are read back from the applet's temp directory and checked against WAV, MP3 or
 * ADTS framing. RecordHelper is one process-wide instance, so teardown stops it and waits for IDLE
 * before the next test.
 */
package com.syvonix.mop.plugins.apis.media

import android.Manifest
import android.media.MediaFormat
import android.os.Environment
import com.syvonix.lib.applet.AppletRun
import com.syvonix.lib.applet.AppletRun.RecordingWebView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.mop.plugins.PluginCalls
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.RecordHelper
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowStatFs
import java.io.File

/**
 * The recording plug-ins (startRecord/stopRecord and the recorder manager), called through the
 * service's bridge; Robolectric's audio record feeds them a steady tone of samples.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class RecordPluginsTest {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Counts the bytes handed to the recorder. It is written on the recording thread and read on
     * the test thread, hence volatile.
     */
    @Volatile private var fed = 0

    @Before
    fun start() {
        RecordingWebView.scripts.clear()
        AppletRun.startAppletProcess()
        // Room for the frame file: the frame manager keeps it under half the free space.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100_000, 50_000, 50_000)
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // 20 ms of 8000 mono 16-bit samples a read, as long as they take to record.
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                // Sleeping 20 ms per 320 bytes paces the feed at real time. 320 bytes is 160
                // 16-bit samples, which is 20 ms at 8000 Hz, so 16000 bytes make one second.
                Thread.sleep(20)
                val size = minOf(sizeInBytes, 320)
                fed += size
                // A repeating 0 to 6 byte pattern, so the encoders get input that is not silent.
                for (i in 0 until size) audioData[offsetInBytes + i] = (i % 7).toByte()
                return size
            }
        })
    }

    @After
    fun end() {
        // Stops any recording a test left running and waits until the shared recorder is idle, so
        // the next test starts from IDLE and the audio source is not cleared under a running read.
        RecordHelper.getInstance().stop()
        PluginCalls.waitFor { RecordHelper.getInstance().state == RecordHelper.RecordState.IDLE }
        ShadowAudioRecord.clearSource()
        AppletRun.endAppletProcess()
    }

    @Test
    fun theRecorderManagerRecordsAWavFileWithItsFrameAndStopEvents() {
        val screen = AppletRun.startReady(APP_ID)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val before = ShadowDialog.getLatestDialog()
        // frameSize is in KB: 1 asks for an onFrameRecorded event for each 1024 bytes recorded.
        val start = PluginCalls.send(screen, "recorderManager",
            """{"method":"start","data":{"format":"wav","sampleRate":8000,"numberOfChannels":1,"frameSize":1}}""")
        PluginCalls.pressScopeButton(before, R.id.finBtnAllow)
        assertEquals("""{"errMsg":"recorderManager:ok"}""", PluginCalls.read(start))
        // isUsingRecord turns true with onStart; it is checked false again after stop.
        PluginCalls.waitFor { PluginCalls.recorderEvents("onStart").isNotEmpty() && screen.isUsingRecord }

        // Each 1 KB recorded reaches the engine as a slice of the frame file.
        PluginCalls.waitFor { PluginCalls.recorderEvents("onFrameRecorded").size >= 2 }
        val frame = JSONObject(PluginCalls.recorderEvents("onFrameRecorded")[1]).getJSONObject("data")
        // The second frame begins where the first ended, at offset 1024 with 1024 bytes.
        assertEquals("finfile://temp/audioframe.tmp?offset=1024&frameSize=1024&event=onFrameRecorded", frame.getString("url"))
        assertFalse(frame.getBoolean("isLastFrame"))

        assertEquals("""{"errMsg":"recorderManager:ok"}""", call(screen, """{"method":"pause"}"""))
        // A second pause gets its own errMsg and no second onPause event, as the counts below
        // show.
        assertEquals("""{"errMsg":"audio is pause, don't pause record again"}""", call(screen, """{"method":"pause"}"""))
        assertEquals("""{"errMsg":"recorderManager:ok"}""", call(screen, """{"method":"resume"}"""))
        assertEquals(1, PluginCalls.recorderEvents("onPause").size)
        assertEquals(1, PluginCalls.recorderEvents("onResume").size)
        assertEquals("""{"errMsg":"recorderManager:ok"}""", call(screen, """{"method":"stop"}"""))

        PluginCalls.waitFor { PluginCalls.recorderEvents("onStop").isNotEmpty() }
        val stop = JSONObject(PluginCalls.recorderEvents("onStop")[0]).getJSONObject("data")
        val name = stop.getString("tempFilePath").removePrefix("finfile://")
        // The name is expected to carry an eight-digit date and a time whose fields are split by
        // underscores.
        assertTrue(name, name.matches(Regex("tmp_record_\\d{8}_\\d\\d_\\d\\d_\\d\\d\\.wav")))
        val file = File(AppletTempDirProvider.createByAppConfig(screen, screen.mAppConfig).getDirForWrite(), name)
        val bytes = file.readBytes()
        assertEquals("RIFF", String(bytes, 0, 4))
        assertEquals("WAVE", String(bytes, 8, 4))
        assertEquals(bytes.size.toLong(), stop.getLong("fileSize"))
        // 8000 mono 16-bit samples a second: the duration is what the data holds.
        assertEquals((bytes.size - 44) * 1000L / 16000, stop.getLong("duration"))
        // The frame event marked isLastFrame is waited for before checking that recording has been
        // released.
        PluginCalls.waitFor { PluginCalls.recorderEvents("onFrameRecorded").any { it.contains("\"isLastFrame\":true") } }
        assertFalse(screen.isUsingRecord)
        // With the recorder already stopped, another stop fails.
        assertEquals("""{"errMsg":"recorderManager:fail"}""", call(screen, """{"method":"stop"}"""))
    }

    @Test
    fun startRecordAndStopRecordGiveAnMp3File() {
        val screen = AppletRun.startReady(APP_ID)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val before = ShadowDialog.getLatestDialog()
        val id = PluginCalls.send(screen, "startRecord", "{}")
        PluginCalls.pressScopeButton(before, R.id.finBtnAllow)
        // 16000 bytes fed is one second of audio before stopping.
        PluginCalls.waitFor { fed >= 16_000 }
        // stopRecord answers on its own id, while the file path comes in the answer to the
        // startRecord call.
        assertEquals("""{"errMsg":"stopRecord:ok"}""", PluginCalls.read(PluginCalls.send(screen, "stopRecord", "{}")))
        val name = JSONObject(PluginCalls.read(id)).getString("tempFilePath").removePrefix("finfile://")
        assertTrue(name, name.endsWith(".mp3"))
        // 8 kHz mono at 16 kbps: 144-byte frames of 576 samples (72 ms), as long as the PCM fed.
        assertMp3(File(AppletTempDirProvider.createByAppConfig(screen, screen.mAppConfig).getDirForWrite(), name), 144, fed / 16L)
    }

    @Test
    fun theRecorderManagerRecordsMp3ByDefaultAndAacWithTheHostsEncoder() {
        // The host's AAC encoder: an eighth as many bytes as the samples it is given.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(4096, 4096) { input, output ->
            output.put(ByteArray(input.remaining() / 8))
            input.position(input.limit())
        })
        val screen = AppletRun.startReady(APP_ID)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val before = ShadowDialog.getLatestDialog()
        // Two rounds run: the default format, then aac. Event counts accumulate over both, so each
        // wait compares against the count before the round or against i.
        for ((i, format) in listOf("", "\"format\":\"aac\",").withIndex()) {
            val start = PluginCalls.send(screen, "recorderManager", """{"method":"start","data":{$format"frameSize":1}}""")
            // The record scope is asked once; the second start reuses the allowance.
            if (i == 0) PluginCalls.pressScopeButton(before, R.id.finBtnAllow)
            assertEquals("""{"errMsg":"recorderManager:ok"}""", PluginCalls.read(start))
            val frames = PluginCalls.recorderEvents("onFrameRecorded").size
            PluginCalls.waitFor { PluginCalls.recorderEvents("onFrameRecorded").size >= frames + 2 }
            assertEquals("""{"errMsg":"recorderManager:ok"}""", call(screen, """{"method":"stop"}"""))
            PluginCalls.waitFor { PluginCalls.recorderEvents("onStop").size > i }
            PluginCalls.waitFor { PluginCalls.recorderEvents("onFrameRecorded").count { it.contains("\"isLastFrame\":true") } > i }
            val stop = JSONObject(PluginCalls.recorderEvents("onStop")[i]).getJSONObject("data")
            val file = File(AppletTempDirProvider.createByAppConfig(screen, screen.mAppConfig).getDirForWrite(),
                stop.getString("tempFilePath").removePrefix("finfile://"))
            assertEquals(file.length(), stop.getLong("fileSize"))
            if (i == 0) {
                // 8 kHz stereo by default, at 32 kbps: 288-byte frames of 576 samples (72 ms).
                assertTrue(file.name.endsWith(".mp3"))
                // The duration checked is the one the onStop event reports.
                assertMp3(file, 288, stop.getLong("duration"))
            } else {
                val bytes = file.readBytes()
                assertTrue(file.name.endsWith(".aac"))
                // ADTS: sync word, MPEG-4 AAC LC, 8 kHz (index 11), 2 channels, then the frame's length.
                assertEquals(listOf(0xFF, 0xF1, 0x6C, 0x80), bytes.take(4).map { it.toInt() and 0xFF })
                // Bits from bytes 3 to 5 make the 13-bit ADTS frame length, header included, so
                // bytes[length] is the first byte of the next frame's sync word.
                val length = (bytes[3].toInt() and 3 shl 11) or (bytes[4].toInt() and 0xFF shl 3) or (bytes[5].toInt() and 0xFF shr 5)
                assertEquals(0xFF, bytes[length].toInt() and 0xFF)
            }
        }
    }

    @Test
    fun recordingIsRefusedWithoutTheRecordScope() {
        val screen = AppletRun.startReady(APP_ID)
        val before = ShadowDialog.getLatestDialog()
        val id = PluginCalls.send(screen, "startRecord", "{}")
        PluginCalls.pressScopeButton(before, R.id.finBtnDeny)
        assertEquals("""{"errMsg":"startRecord:fail auth deny"}""", PluginCalls.read(id))
        // With the scope denied, the recorder manager's start answers auth deny and also sends
        // exactly one onError event.
        assertEquals("""{"errMsg":"auth deny"}""", call(screen, """{"method":"start","data":{"format":"wav"}}"""))
        val error = JSONObject(PluginCalls.recorderEvents("onError").single()).getJSONObject("data")
        assertEquals("operateRecorder:fail auth deny", error.getString("errMsg"))
        assertEquals(103, error.getInt("errno"))
        // The denial leaves the shared recorder idle.
        assertEquals(RecordHelper.RecordState.IDLE, RecordHelper.getInstance().state)
    }

    /** Each [frameSize] bytes of [file] is an MP3 frame (sync 0xFFE) of 72 ms, in all about [duration] ms. */
    private fun assertMp3(file: File, frameSize: Int, duration: Long) {
        val bytes = file.readBytes()
        // The file holds a whole number of frames and no partial one.
        assertEquals(0, bytes.size % frameSize)
        for (at in bytes.indices step frameSize) {
            // Each frame starts with 0xFF and then a byte whose top three bits are set.
            assertTrue(at.toString(), bytes[at] == 0xFF.toByte() && bytes[at + 1].toInt() and 0xE0 == 0xE0)
        }
        // LAME's delay (1105 samples) and the last frame's padding: up to four frames more.
        assertTrue("${bytes.size / frameSize} frames for $duration ms", bytes.size / frameSize * 72 - duration in 0..288)
    }

    /**
     * Sends a recorderManager call and waits for its answer.
     */
    private fun call(screen: FinAppHomeActivity, params: String): String =
        PluginCalls.read(PluginCalls.send(screen, "recorderManager", params))

    companion object {
        const val APP_ID = "plugin_record_app"

        @BeforeClass
        @JvmStatic
        fun startStore() {
            AppletRun.store(APP_ID, AppletRun.ONE_PAGE)
        }
    }
}

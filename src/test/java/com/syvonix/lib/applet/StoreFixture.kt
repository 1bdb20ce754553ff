/*
 * Builds a temporary on-disk store for tests and serves it over loopback. The constructor writes a
 * key file and, for each applet id, an archive and a JSON description, then starts the server on
 * that folder and keeps the URL it returns. Tests add or rewrite files under dataDir after
 * construction and expect the store to answer from them. The companion holds two helpers: one
 * makes Robolectric report internet over Wi-Fi and sends the applet screen's bind to the host
 * service's binder, and the other waits on a latch while draining the main looper.
 */
package com.syvonix.lib.applet

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import com.syvonix.lib.applet.ipc.AppletAidlService
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowNetworkCapabilities
import com.syvonix.stubs.store.StoreServer
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * A stand-in store made for a test: a temp folder holding SmallApp's key and secret and two
 * applets (descriptions, archives, WeChat QR codes), served by a [StoreServer] on loopback.
 */
class StoreFixture(vararg appIds: String = arrayOf("demo-one", "demo-two")) {

    /**
     * Each fixture gets its own fresh folder, created before init runs because property
     * initializers run in declaration order.
     */
    val dataDir: File = Files.createTempDirectory("store").toFile()
    val server = StoreServer()
    /**
     * Assigned only at the end of init, after every file is written, so the server is never
     * started on a half-filled folder.
     */
    val url: String

    init {
        // A one-entry JSON object that maps SDK_KEY to SDK_SECRET.
        File(dataDir, "keys.json").writeText("""{"$SDK_KEY": "$SDK_SECRET"}""")
        File(dataDir, "applets").mkdirs()
        // For an id such as "demo-one", this writes demo-one.zip holding the text "archive of
        // demo-one" and applets/demo-one.json. That description has one version at sequence 3
        // naming that zip as its file, and one QR code entry.
        appIds.forEach { appId ->
            File(dataDir, "$appId.zip").writeBytes("archive of $appId".toByteArray())
            File(dataDir, "applets/$appId.json").writeText(
                """{"info": {"name": "Demo $appId", "logo": "https://img.example/$appId.png",
                   "detailDescription": "the $appId applet"},
                 "versions": [{"sequence": 3, "version": "1.0.3", "codeId": "code-$appId",
                   "basicPackVer": "2.1.0", "versionDescription": "third", "file": "$appId.zip"}],
                 "qrcodes": [{"qrcode": "https://wx.example/q/$appId", "path": "pages/$appId/index"}]}"""
            )
        }
        // Started last, once every file is in place; the returned base URL is kept for the clients
        // under test.
        url = server.start(dataDir)
    }

    companion object {
        /** SmallApp's key and secret: the store knows them, the SDK-key check does not pass them. */
        const val SDK_KEY = "YOUR_SDK_KEY"
        const val SDK_SECRET = "YOUR_SDK_SECRET"

        /**
         * Wi-Fi with internet, and the host's service bound for applet screens: both sides share one
         * process here, so the screen's bind gets the host service's own binder.
         */
        fun bindHostServiceOnWifi(app: Application) {
            val cm = app.getSystemService(ConnectivityManager::class.java)!!
            val caps = ShadowNetworkCapabilities.newInstance()
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            // The capabilities are attached to whatever network the shadow reports as active, so
            // code that reads the active network's capabilities sees Wi-Fi with internet.
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
            // The service is created through Robolectric's lifecycle and onBind is called
            // directly; the binder it returns is the one later binds receive.
            val binder = Robolectric.buildService(AppletAidlService::class.java).create().get().onBind(null)
            // Any bindService whose intent carries this package and the action
            // "<package>.action.APP_AIDL_SERVER" is connected to this component and binder, with
            // no service resolution.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                Intent().setPackage(app.packageName).setAction("${app.packageName}.action.APP_AIDL_SERVER"),
                ComponentName(app, AppletAidlService::class.java), binder
            )
        }

        /** Waits up to 10 s for [latch], running the main looper's posted work meanwhile. */
        fun await(latch: CountDownLatch) {
            // Absolute deadline, checked after each idle pass.
            val end = System.currentTimeMillis() + 10_000
            // Each 20 ms poll is followed by an idle of the main looper, so work posted there can
            // run and count the latch down; without the idle, a latch counted on the main thread
            // would never open.
            while (!latch.await(20, TimeUnit.MILLISECONDS)) {
                shadowOf(Looper.getMainLooper()).idle()
                // check throws IllegalStateException with this message once the deadline passes,
                // after the looper has had one more pass.
                check(System.currentTimeMillis() < end) { "no answer within 10 s" }
            }
            // One last idle runs whatever the code that opened the latch posted just before or
            // after counting down.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}

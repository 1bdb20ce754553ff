/*
 * Runs the applet manager's file handling against a local store server that serves a temporary
 * folder. Each test writes applet JSON and zip archives into that folder, calls the manager, then
 * inspects what landed on disk and in its stores. The server starts once per class, and setUp
 * gives the application a connected Wi-Fi network before every test. Manager calls are
 * asynchronous, so download and startOffline wait for their callbacks through waitFor, which keeps
 * idling the main looper. The zip builders produce the archive formats the manager reads,
 * password-protected or plain.
 */
package com.syvonix.lib.applet.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.syvonix.lib.applet.db.entity.FinApplet;
import com.syvonix.lib.applet.model.AppletDownLoadInfo;
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback;
import com.syvonix.lib.applet.modules.store.FinAppletType;
import com.syvonix.lib.applet.sdk.api.request.RemoteFinAppletRequest;
import com.syvonix.lib.applet.storage.store.DomainCrtStoreManager;
import com.syvonix.lib.applet.utils.AppFileUtils;
import com.syvonix.stubs.store.StoreServer;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The applet files, behind the SDK-key check: SmallApp starts against the stand-in
 * store, then the tests call the manager as the program does once the check has passed (the
 * batch download, the offline preload a start runs, the periodic update check, clearing).
 */
@RunWith(RobolectricTestRunner.class)
public class FinAppManagerAppletFilesTest {

    /**
     * One server for the whole class; requests() lists every request it got, which is used to
     * count fetches.
     */
    private static final StoreServer SERVER = new StoreServer();
    /**
     * The served folder: applets/<id>.json describes an applet, and other files are fetched under
     * /files/.
     */
    private static File data;
    private static String apiUrl;

    private Application app;
    private FinAppManager manager;

    @BeforeClass
    public static void startStoreServer() throws Exception {
        data = Files.createTempDirectory("store").toFile();
        new File(data, "applets").mkdirs();
        // The stand-in knows SmallApp's placeholder key, so the store answers; the SDK's own key
        // check on a start still refuses it.
        write(new File(data, "keys.json"), "{\"YOUR_SDK_KEY\": \"YOUR_SDK_SECRET\"}".getBytes(StandardCharsets.UTF_8));
        apiUrl = SERVER.start(data);
        System.setProperty("smallapp.apiUrl", apiUrl);
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The manager comes from the client singleton, so all tests share it.
        manager = FinAppClient.INSTANCE.getFinAppManager();
        // A connected Wi-Fi network: downloads need a network, the periodic check Wi-Fi.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    @Test
    public void downloadAppletsFetchesInfoChecksAndRecordsTwoApplets() throws Exception {
        // Each archive is encrypted with its applet's password.
        byte[] zip = passwordZip("dl_zip", "index.html", "<p>zip</p>");
        byte[] main = passwordZip("dl_pkg", "app.js", "main()");
        write(new File(data, "dl_zip.zip"), zip);
        write(new File(data, "dl_pkg_main.zip"), main);
        write(new File(data, "dl_pkg_sub.zip"), passwordZip("dl_pkg", "sub/page.js", "sub()"));
        // whole is the version's single-file archive; for the split applet, its MD5 names the
        // folder the packages go to.
        byte[] whole = passwordZip("dl_pkg", "app.js", "whole()");
        write(new File(data, "dl_pkg.zip"), whole);
        applet("dl_zip", version(1, "1.0.0").put("file", "dl_zip.zip"));
        // The __APP__ package at root . is the main package; sub, at sub/, is not fetched by this
        // download.
        applet("dl_pkg", version(1, "1.0.0").put("file", "dl_pkg.zip").put("packages", new JSONArray()
                .put(new JSONObject().put("name", "__APP__").put("root", ".").put("file", "dl_pkg_main.zip"))
                .put(new JSONObject().put("name", "sub").put("root", "sub/").put("file", "dl_pkg_sub.zip"))));

        List<AppletDownLoadInfo> result = download("dl_zip", "dl_pkg");

        assertEquals(2, result.size());
        for (AppletDownLoadInfo info : result) {
            // The app id is the assertion message, so a failure names the applet.
            assertTrue(info.getAppId(), info.isFinish() && info.isSuccess());
        }
        // The whole-zip applet: its archive is kept byte for byte under its version and MD5, and
        // the record points at it.
        FinApplet zipApplet = manager.getApplet("dl_zip", FinAppletType.RELEASE);
        assertEquals(md5(zip), zipApplet.getFileMd5());
        assertEquals("1.0.0", zipApplet.getFrameworkVersion());
        File archive = new File(zipApplet.getPath());
        // The path is built from the store, app id, release type, version and the archive's MD5,
        // and the file keeps its served name.
        assertEquals(new File(AppFileUtils.INSTANCE.getAppArchivePath(app, storeName(), "dl_zip", "release", "1.0.0", md5(zip)), "dl_zip.zip"), archive);
        assertArrayEquals(zip, Files.readAllBytes(archive.toPath()));
        // The split applet: recorded with both packages, only its main package fetched now.
        FinApplet pkgApplet = manager.getApplet("dl_pkg", FinAppletType.RELEASE);
        assertEquals(2, pkgApplet.getPackages().size());
        File pkgDir = new File(AppFileUtils.INSTANCE.getAppArchivePath(app, storeName(), "dl_pkg", "release", "1.0.0", md5(whole)));
        assertArrayEquals(main, Files.readAllBytes(new File(pkgDir, "dl_pkg_main.zip").toPath()));
        assertFalse(new File(pkgDir, "dl_pkg_sub.zip").exists());
        // A download is not a use: neither applet counts as used.
        assertTrue(manager.getUsedApplets().isEmpty());

        // Asked again with nothing changed, nothing is fetched again.
        int files = fileRequests();
        // The /files/ count taken just before must not grow: an unchanged second download fetches
        // nothing.
        assertEquals(2, download("dl_zip", "dl_pkg").size());
        assertEquals(files, fileRequests());

        // Packages without a main one: nothing is fetched now, and the applet is answered at once.
        applet("dl_sub", version(1, "1.0.0").put("packages", new JSONArray()
                .put(new JSONObject().put("name", "sub").put("root", "sub/").put("file", "dl_pkg_sub.zip"))));
        // With neither a main package nor a whole file, nothing is downloaded, yet the info
        // reports finished and successful.
        AppletDownLoadInfo sub = download("dl_sub").get(0);
        assertTrue(sub.isFinish() && sub.isSuccess());
    }

    @Test
    public void aPackageWhoseMd5DoesNotMatchIsRefused() throws Exception {
        // The package entry below names this file through fileUrl, so the fetch itself succeeds
        // and only the MD5 check can fail.
        write(new File(data, "bad_main.zip"), passwordZip("bad_pkg", "app.js", "main()"));
        // The store lists an MD5 the served file does not have.
        applet("bad_pkg", version(1, "1.0.0").put("packages", new JSONArray()
                .put(new JSONObject().put("name", "__APP__").put("root", ".").put("filename", "bad_main.zip")
                        .put("fileUrl", apiUrl + "/files/bad_main.zip").put("fileMd5", "0123456789abcdef0123456789abcdef"))));
        // Cleared so that only this download's log lines are searched.
        ShadowLog.clear();

        List<AppletDownLoadInfo> result = download("bad_pkg");

        assertEquals(1, result.size());
        // The download call itself still succeeds; the failure shows only as an unfinished info
        // and the logged code 12019.
        assertFalse(result.get(0).isFinish());
        boolean refused = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            refused |= item.msg.contains("downloadSubpackage onError bad_pkg") && item.msg.contains("12019");
        }
        assertTrue("refused with 12019 (package MD5 check failed)", refused);
    }

    @Test
    public void anOfflineStartInstallsTheFrameworkOnceAndUnpacksTheAppletButTheKeyCheckRefuses() throws Exception {
        File dir = Files.createTempDirectory("offline").toFile();
        File library = new File(dir, "library.zip");
        write(library, frameworkPackage("2.0.0"));
        File appletZip = new File(dir, "off_app.zip");
        write(appletZip, offlineApplet("off_app", "2.0.0"));

        // Both starts end in error 10000; the files are checked afterwards, so the unpacking
        // happens before the start fails.
        assertEquals(10000, startOffline("off_app", library, appletZip));

        File frameworkDir = AppFileUtils.INSTANCE.getFrameworkVersionDir(app, storeName(), "2.0.0");
        // framework.zip inside library.zip is unpacked into the folder for framework version
        // 2.0.0.
        assertEquals("framework()", read(new File(frameworkDir, "framework.js")));
        File source = AppFileUtils.INSTANCE.getMiniAppSourceDir(app, storeName(), "2.0.0", "off_app");
        // app.zip, nested in miniprogram.zip, is unpacked into the applet's source folder under
        // its framework version.
        assertEquals("app()", read(new File(source, "app.js")));
        FinApplet applet = manager.getApplet("off_app", FinAppletType.RELEASE);
        assertEquals("2.0.0", applet.getFrameworkVersion());
        assertEquals("1.0.0", applet.getVersion());

        // The same framework again is not installed again (an install empties its folder first).
        File mark = new File(frameworkDir, "mark");
        // A file added to the installed framework folder survives the second start, which shows
        // the install was skipped.
        assertTrue(mark.createNewFile());
        assertEquals(10000, startOffline("off_app", library, appletZip));
        assertTrue(mark.exists());
    }

    @Test
    public void thePeriodicCheckFetchesTheFrameworkOnceAndEveryPackageOfAnUpdate() throws Exception {
        byte[] fw = plainZip("framework.js", "framework()");
        write(new File(data, "fw.zip"), fw);
        // The store's latest framework answer: version 3.0.0, sequence 1, file fw.zip.
        write(new File(data, "framework.json"), new JSONObject().put("version", "3.0.0").put("sequence", 1)
                .put("file", "fw.zip").toString().getBytes(StandardCharsets.UTF_8));
        write(new File(data, "up_a.zip"), passwordZip("up_a", "index.html", "a"));
        write(new File(data, "up_b_main.zip"), passwordZip("up_b", "app.js", "main()"));
        byte[] sub = passwordZip("up_b", "sub/page.js", "sub()");
        write(new File(data, "up_b_sub.zip"), sub);
        applet("up_a", version(1, "3.0.0").put("file", "up_a.zip"));
        applet("up_b", version(1, "3.0.0").put("packages", packages("up_b")));
        // Downloaded first, so both applets are recorded at sequence 1.
        download("up_a", "up_b");
        // Both were opened (what the applet loader records on a start) ...
        DomainCrtStoreManager stores = DomainCrtStoreManager.Companion.getInstance(app, false);
        for (String id : new String[]{"up_a", "up_b"}) {
            FinApplet applet = manager.getApplet(id, FinAppletType.RELEASE);
            // Counted as used and saved in both stores under the configured user, so both appear
            // among the used applets.
            applet.setNumberUsed(1);
            stores.getAppletStore().saveApplet(applet);
            stores.getUsedAppletStore().save(applet, FinAppClient.INSTANCE.getFinAppConfig().getUserId());
        }
        // ... and up_b has a new version since.
        applet("up_b", version(2, "3.0.0").put("packages", packages("up_b")));

        // Rewriting up_b's JSON replaced its version list, so it now offers only sequence 2,
        // version 1.0.1. initialize then runs the periodic check over the Wi-Fi network from
        // setUp.
        manager.initialize();

        File sub2 = new File(AppFileUtils.INSTANCE.getAppArchivePath(app, storeName(), "up_b", "release", "1.0.1", ""), "up_b_sub.zip");
        // Polls until the new sub package is on disk and the record has reached sequence 2; both
        // arrive asynchronously.
        waitFor(() -> sub2.exists() && manager.getApplet("up_b", FinAppletType.RELEASE).getSequence() == 2);
        assertArrayEquals(sub, Files.readAllBytes(sub2.toPath()));
        assertEquals("framework()", read(new File(AppFileUtils.INSTANCE.getFrameworkVersionDir(app, storeName(), "3.0.0"), "framework.js")));
        // One framework fetch served both applets.
        int infos = 0;
        int zips = 0;
        // Framework info requests end in /runtime/latest-basic-pack, and fw.zip is the framework
        // file itself.
        for (StoreServer.Request r : SERVER.requests()) {
            infos += r.path.endsWith("/runtime/latest-basic-pack") ? 1 : 0;
            zips += r.path.equals("/files/fw.zip") ? 1 : 0;
        }
        assertEquals(1, infos);
        assertEquals(1, zips);
    }

    @Test
    public void clearAppletsRemovesWhatWasStored() throws Exception {
        write(new File(data, "cl_zip.zip"), passwordZip("cl_zip", "index.html", "c"));
        applet("cl_zip", version(1, "1.0.0").put("file", "cl_zip.zip"));
        download("cl_zip");
        FinApplet applet = manager.getApplet("cl_zip", FinAppletType.RELEASE);
        assertTrue(new File(applet.getPath()).exists());

        manager.clearApplets();

        assertNull(manager.getApplet("cl_zip", FinAppletType.RELEASE));
        assertFalse(new File(applet.getPath()).exists());
        // More than the applet's folder is removed: the whole apps root folder is gone.
        assertFalse(new File(AppFileUtils.INSTANCE.getAppsRootDir(app)).exists());
        assertTrue(DomainCrtStoreManager.Companion.getInstance(app, false).getUsedAppletStore().getUsedApplets().isEmpty());
    }

    // ---- the program's calls ----

    private List<AppletDownLoadInfo> download(String... appIds) throws Exception {
        // Results and errors leave the anonymous callback through a list and a one-slot array,
        // because locals it captures must be effectively final.
        CountDownLatch done = new CountDownLatch(1);
        List<AppletDownLoadInfo> out = new ArrayList<>();
        String[] error = new String[1];
        manager.downloadApplets(app, apiUrl, List.of(appIds), new FinSimpleCallback<List<AppletDownLoadInfo>>() {
            @Override
            public void onSuccess(List<AppletDownLoadInfo> result) {
                out.addAll(result);
                done.countDown();
            }

            @Override
            public void onError(int code, String message) {
                error[0] = code + " " + message;
                done.countDown();
            }
        });
        // Polling with waitFor instead of awaiting the latch keeps the main looper idling, so
        // callbacks posted there can run.
        waitFor(() -> done.getCount() == 0);
        // Any onError fails the test here, with its code and message in the failure.
        assertNull(error[0]);
        return out;
    }

    /** Starts the applet with offline packages and returns the code the start failed with. */
    private int startOffline(String appId, File library, File appletZip) throws Exception {
        RemoteFinAppletRequest request = new RemoteFinAppletRequest();
        request.setAppId(appId);
        request.setApiServer(apiUrl);
        request.setOfflineLibraryPath(library.getAbsolutePath());
        request.setOfflineAppletPath(appletZip.getAbsolutePath());
        // 0 means no answer yet. Only onError is overridden, so the wait ends only when the start
        // fails; a start that never fails runs into waitFor's 10-second timeout.
        int[] code = {0};
        manager.startApplet(app, request, new FinSimpleCallback<String>() {
            @Override
            public void onError(int c, String message) {
                code[0] = c;
            }
        });
        waitFor(() -> code[0] != 0);
        return code[0];
    }

    private String storeName() {
        // The first configured store's name, which is part of every path AppFileUtils builds here.
        return FinAppClient.INSTANCE.getFinAppConfig().getFinStoreConfigs().get(0).getStoreName();
    }

    private int fileRequests() {
        int n = 0;
        for (StoreServer.Request r : SERVER.requests()) {
            n += r.path.startsWith("/files/") ? 1 : 0;
        }
        return n;
    }

    /**
     * Like a supplier that may throw, so the waits can call code that throws checked exceptions.
     */
    interface Condition {
        boolean met() throws Exception;
    }

    private static void waitFor(Condition condition) throws Exception {
        // Gives up after 10 seconds, checking every 20 ms; each round idles the main looper before
        // it sleeps.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.met()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    // ---- test data ----

    private static JSONObject version(int sequence, String framework) throws Exception {
        // The version string follows the sequence: sequence 1 is 1.0.0, sequence 2 is 1.0.1.
        return new JSONObject().put("sequence", sequence).put("version", "1.0." + (sequence - 1))
                .put("basicPackVer", framework);
    }

    private static JSONArray packages(String appId) throws Exception {
        return new JSONArray()
                .put(new JSONObject().put("name", "__APP__").put("root", ".").put("file", appId + "_main.zip"))
                .put(new JSONObject().put("name", "sub").put("root", "sub/").put("file", appId + "_sub.zip"));
    }

    /**
     * Writes applets/<id>.json with a single version; a later call for the same id replaces it.
     */
    private static void applet(String appId, JSONObject version) throws Exception {
        JSONObject json = new JSONObject()
                .put("info", new JSONObject().put("name", appId).put("developer", "tests"))
                .put("versions", new JSONArray().put(version));
        write(new File(data, "applets/" + appId + ".json"), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** An applet archive as the store serves it: a zip with the applet's password. */
    private static byte[] passwordZip(String appId, String name, String content) throws Exception {
        // The password is the MD5 hex of miniprogram followed by the app id, the same rule
        // offlineApplet uses.
        return passwordZip(md5(("miniprogram" + appId).getBytes(StandardCharsets.UTF_8)),
                Map.of(name, content.getBytes(StandardCharsets.UTF_8)));
    }

    private static byte[] passwordZip(String password, Map<String, byte[]> entries) throws Exception {
        File tmp = Files.createTempFile("zip", ".zip").toFile();
        // The empty temp file is deleted, so ZipFile creates a new archive at that path.
        tmp.delete();
        try (ZipFile zip = new ZipFile(tmp, password.toCharArray())) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                ZipParameters p = new ZipParameters();
                // Every entry is encrypted with standard zip encryption under the same password.
                p.setEncryptFiles(true);
                p.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
                p.setFileNameInZip(e.getKey());
                zip.addStream(new java.io.ByteArrayInputStream(e.getValue()), p);
            }
        }
        return Files.readAllBytes(tmp.toPath());
    }

    private static byte[] plainZip(String name, String content) throws Exception {
        return plainZip(Map.of(name, content.getBytes(StandardCharsets.UTF_8)));
    }

    private static byte[] plainZip(Map<String, byte[]> entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue());
                zip.closeEntry();
            }
        }
        // Read only after the stream has closed, which finishes the zip.
        return bytes.toByteArray();
    }

    /** The offline base library: framework.json (the store's answer) and framework.zip. */
    private static byte[] frameworkPackage(String version) throws Exception {
        // downMd5 is the MD5 of the inner framework.zip; the outer archive's password is the MD5
        // hex of miniprogramframework.
        byte[] inner = plainZip("framework.js", "framework()");
        String json = new JSONObject().put("data", new JSONObject().put("version", version).put("sequence", 1)
                .put("downMd5", md5(inner))).toString();
        return passwordZip(md5("miniprogramframework".getBytes(StandardCharsets.UTF_8)),
                Map.of("framework.json", json.getBytes(StandardCharsets.UTF_8), "framework.zip", inner));
    }

    /** The offline applet: miniprogram.json (the store's answer) and miniprogram.zip holding app.zip. */
    private static byte[] offlineApplet(String appId, String framework) throws Exception {
        // The applet code is zipped twice: app.js goes into app.zip, and app.zip into
        // miniprogram.zip. fileMd5 is the MD5 of app.zip.
        byte[] appZip = plainZip("app.js", "app()");
        String json = new JSONObject().put("data", new JSONObject().put("appId", appId).put("name", appId)
                .put("version", "1.0.0").put("sequence", 1)
                .put("customData", new JSONObject().put("sourceFile", new JSONArray().put(new JSONObject()
                        .put("basicPackVer", framework).put("fileMd5", md5(appZip)))))).toString();
        return passwordZip(md5(("miniprogram" + appId).getBytes(StandardCharsets.UTF_8)),
                Map.of("miniprogram.json", json.getBytes(StandardCharsets.UTF_8),
                        "miniprogram.zip", plainZip(Map.of("app.zip", appZip))));
    }

    private static String md5(byte[] bytes) throws Exception {
        // %032x restores the leading zeros that BigInteger drops: a digest starting with byte 0x0a
        // would otherwise print as 31 digits.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
    }

    private static void write(File f, byte[] bytes) throws Exception {
        // Creates missing parent folders, such as applets/ for applet JSON.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), bytes);
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}

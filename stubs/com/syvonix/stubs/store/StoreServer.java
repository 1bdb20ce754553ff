// Stand-in for the applet store server (the "apiUrl" the SDK talks to), which can't be had.
// It listens on loopback only and answers from the files a test writes into dataDir.
package com.syvonix.stubs.store;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * A small applet store on 127.0.0.1 for tests. Layout of dataDir:
 * <ul>
 * <li>{@code keys.json}: {@code {"<sdkKey>": "<sdkSecret>"}}; a request whose mop-sdk-key is not
 * there, or whose sign does not match, gets an error answer.</li>
 * <li>{@code applets/<appId>.json}: {@code {"info": {...}, "versions": [{"sequence": 1, "file":
 * "a.zip", "codeId": "...", "gray": {"key": "value"}, "packages": [{"name", "root", "file"}], ...}],
 * "qrcodes": [{"qrcode": "...", ...}], "domains": [{"domain", "crt", "expired"}]}}. An answer is the
 * chosen version laid over "info", with "appId", in the client's FinStoreApp form (name, logo,
 * version, sequence, ... at the top; detailDescription, versionDescription, ... in "customData";
 * the archive in customData.sourceFile[0]: basicPackVer, packages, packageConfig, and name, "url",
 * "fileMd5" for the zip named by "file" (packages: "filename", "fileUrl", "fileMd5"), served from
 * dataDir).</li>
 * <li>{@code framework.json} (+ the zip its "file" names): the latest framework package.</li>
 * <li>{@code manage.json}: {@code {"<userId>": ["<appId>", ...]}}, the applets each user manages
 * (runtime/manage/app-list lists them, runtime/manage/ver-list the versions of one of them).</li>
 * <li>{@code favorites/<userId>.json}: {@code ["<appId>", ...]}, the user's favourite applets
 * (finclip-app-ext-svr/favorite/list pages through them, favorite/del takes one out of the file).</li>
 * </ul>
 * Zips are served byte for byte as written: an applet's zip is a standard zip with a password (the
 * lower-case hex MD5 of "miniprogram" + appId, as the client's ZipUtils opens it; zip4j writes one).
 * Answers use the envelope {"data", "error", "errcode", "hashcode"}; errors carry HTTP 4xx.
 */
public final class StoreServer {

    private static final Gson GSON = new Gson();

    private HttpServer server;
    private File dataDir;
    private final List<Request> requests = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** One request as it arrived: method, path, raw query and headers (names in lower case). */
    public static final class Request {
        public final String method;
        public final String path;
        public final String query;
        public final Map<String, String> headers;

        Request(HttpExchange ex) {
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            query = ex.getRequestURI().getRawQuery();
            headers = new TreeMap<>();
            ex.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(Locale.ROOT), String.join(",", v)));
        }
    }

    private final List<JsonObject> reports = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final List<JsonObject> feedbacks = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final List<byte[]> uploads = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** The feedbacks received so far (their bodies as sent), oldest first. */
    public List<JsonObject> feedbacks() {
        return new ArrayList<>(feedbacks);
    }

    /** The file uploads received so far (their multipart bodies as sent), oldest first. */
    public List<byte[]> uploads() {
        return new ArrayList<>(uploads);
    }

    /** The data reports received so far (their bodies: "events", each event as the SDK recorded it), oldest first. */
    public List<JsonObject> reports() {
        return new ArrayList<>(reports);
    }

    /** The requests answered so far, oldest first. */
    public List<Request> requests() {
        return new ArrayList<>(requests);
    }

    /** Starts on a free loopback port and returns the base URL to use as the store's apiServer. */
    public synchronized String start(File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Stops the server at once. */
    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /**
     * Makes the files under folder (the framework stand-in, stubs/framework) the framework package
     * of a store's dataDir: framework.zip (names relative to folder) and framework.json naming it.
     */
    public static void putFramework(File dataDir, File folder, String version, int sequence) throws IOException {
        List<File> files = new ArrayList<>();
        try (java.util.stream.Stream<java.nio.file.Path> walk = Files.walk(folder.toPath())) {
            walk.filter(Files::isRegularFile).sorted().forEach(f -> files.add(f.toFile()));
        }
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(
                Files.newOutputStream(new File(dataDir, "framework.zip").toPath()))) {
            for (File f : files) {
                zip.putNextEntry(new java.util.zip.ZipEntry(folder.toPath().relativize(f.toPath()).toString().replace('\\', '/')));
                zip.write(Files.readAllBytes(f.toPath()));
                zip.closeEntry();
            }
        }
        JsonObject info = new JsonObject();
        info.addProperty("version", version);
        info.addProperty("sequence", sequence);
        info.addProperty("file", "framework.zip");
        Files.writeString(new File(dataDir, "framework.json").toPath(), GSON.toJson(info));
    }

    /** An error answer the client's ApiError reads: HTTP status, errcode and message. */
    static final class StoreError extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;
        final String errcode;

        StoreError(int status, String errcode, String message) {
            super(message);
            this.status = status;
            this.errcode = errcode;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        requests.add(new Request(ex));
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/files/")) {
                sendFile(ex, path.substring("/files/".length()));
                return;
            }
            path = path.replaceFirst("^/api/v[12]/mop/", "");
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            byte[] raw = ex.getRequestBody().readAllBytes();
            String body = new String(raw, StandardCharsets.UTF_8);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            // A multipart body (a file upload) is kept as sent; other bodies are JSON.
            boolean multipart = type != null && type.startsWith("multipart/");
            JsonObject req = "POST".equals(ex.getRequestMethod()) && !body.isBlank() && !multipart
                    ? JsonParser.parseString(body).getAsJsonObject() : new JsonObject();
            if (multipart) {
                uploads.add(raw);
            }
            String secret = checkSignature(ex, path, query, req);
            JsonElement data = route(ex, path, query, req);
            JsonObject answer = new JsonObject();
            // A request that sent a uuid in its body asked for the encrypted form of the data.
            String uuid = str(req, "uuid");
            if (uuid != null && !uuid.isEmpty() && data != null && !data.isJsonNull()) {
                JsonObject plain = new JsonObject();
                plain.addProperty("uuid", uuid);
                plain.add("data", data);
                data = StoreCrypto.encryptInfo(GSON.toJson(plain), secret);
            }
            answer.add("data", data == null ? JsonNull.INSTANCE : data);
            answer.addProperty("error", "");
            answer.addProperty("errcode", "");
            // An applet answer also goes out with its hashcode, which the client sends back next time.
            String hash = ex.getResponseHeaders().getFirst("hashcode");
            if (hash != null) {
                answer.addProperty("hashcode", hash);
            }
            send(ex, 200, answer);
        } catch (StoreError e) {
            JsonObject answer = new JsonObject();
            answer.add("data", JsonNull.INSTANCE);
            answer.addProperty("error", e.getMessage());
            answer.addProperty("errcode", e.errcode);
            send(ex, e.status, answer);
        } catch (RuntimeException e) {
            JsonObject answer = new JsonObject();
            answer.add("data", JsonNull.INSTANCE);
            answer.addProperty("error", "bad request: " + e.getMessage());
            answer.addProperty("errcode", "FS_BAD_REQUEST");
            send(ex, 400, answer);
        }
    }

    private JsonElement route(HttpExchange ex, String path, Map<String, String> q, JsonObject req)
            throws StoreError, IOException {
        String[] seg = path.split("/");
        if (path.equals("runtime/control/config-info")) {
            // The licence config is never handed out by this stand-in.
            throw new StoreError(403, "FS_LICENSE_REFUSED", "licence config request refused");
        }
        if (path.equals("runtime/app/version/info")) {
            JsonObject applet = applet(str(req, "appId"));
            return answerApplet(ex, applet, versionBySequence(applet, intOf(req.get("sequence"))));
        }
        if (seg.length == 4 && seg[0].equals("runtime") && seg[1].equals("app") && !seg[2].equals("file")) {
            JsonObject applet = applet(seg[2]);
            return answerApplet(ex, applet, versionBySequence(applet, Integer.parseInt(seg[3])));
        }
        if (path.equals("runtime/gray-release/app")) {
            JsonObject applet = applet(str(req, "appId"));
            return answerApplet(ex, applet, grayVersion(applet, firstArray(req)));
        }
        if (path.equals("runtime/gray-release/batch/app")) {
            JsonArray found = new JsonArray();
            JsonArray failed = new JsonArray();
            JsonArray items = firstArray(req);
            for (int i = 0; items != null && i < items.size(); i++) {
                String appId = str(items.get(i).getAsJsonObject(), "appId");
                try {
                    JsonObject applet = applet(appId);
                    JsonObject item = new JsonObject();
                    item.addProperty("appId", appId);
                    item.add("appletInfo", appletAnswer(applet, grayVersion(applet, firstArray(items.get(i).getAsJsonObject()))));
                    found.add(item);
                } catch (StoreError e) {
                    failed.add(appId);
                }
            }
            JsonObject resp = new JsonObject();
            resp.add("succDataList", found);
            resp.add("failList", failed);
            return resp;
        }
        if (path.equals("runtime/build/app-info")) {
            return buildInfo(ex, str(req, "codeId"));
        }
        if (path.equals("runtime/search/app")) {
            return search(q.getOrDefault("searchText", ""));
        }
        if (path.equals("runtime/qrcode/app")) {
            return qrcode(q.get("qrcode"));
        }
        if (path.equals("runtime/latest-basic-pack")) {
            File f = new File(dataDir, "framework.json");
            if (!f.isFile()) {
                throw new StoreError(404, "FS_FRAMEWORK_NOT_FOUND", "no framework package");
            }
            JsonObject fw = readJson(f);
            addFile(fw, "downUrl", "downMd5");
            return fw;
        }
        if (path.equals("runtime/domain/crt")) {
            return domainCrts(req);
        }
        if (path.equals("runtime/user/info")) {
            return userInfo(q.getOrDefault("userId", ""));
        }
        if (path.equals("runtime/data-report/config")) {
            // The report settings a test gave the store (report-config.json), for every device.
            File f = new File(dataDir, "report-config.json");
            if (!f.isFile()) {
                throw new StoreError(404, "FS_REPORT_CONFIG_NOT_FOUND", "no report config");
            }
            return readJson(f);
        }
        if (path.equals("runtime/data-report/apm/private")) {
            // Kept as sent; the answer counts the events taken.
            reports.add(req);
            JsonObject taken = new JsonObject();
            taken.addProperty("received", req.has("events") ? req.getAsJsonArray("events").size() : 0);
            return taken;
        }
        if (path.equals("runtime/crypto/get-latest-user-key")) {
            return userKey(req);
        }
        if (path.equals("runtime/manage/app-list")) {
            return managedApplets(extValue(req, "userId"));
        }
        if (path.equals("runtime/manage/ver-list")) {
            return managedVersions(extValue(req, "userId"), str(req, "appId"));
        }
        if (path.equals("finclip-app-ext-svr/favorite/list")) {
            return favoriteList(q.getOrDefault("currentUserId", ""), q.get("pageNo"), q.get("pageSize"));
        }
        if (path.equals("finclip-app-ext-svr/favorite/del")) {
            return favoriteDelete(str(req, "currentUserId"), str(req, "appId"));
        }
        if (path.equals("runtime/app/file/upload")) {
            // The upload (kept by handle) is answered with its id: its place among the uploads.
            JsonObject file = new JsonObject();
            file.addProperty("id", "upload-" + uploads.size());
            return file;
        }
        if (path.equals("mop-feedback-svr/data")) {
            // Kept as sent.
            feedbacks.add(req);
            return JsonNull.INSTANCE;
        }
        throw new StoreError(404, "FS_NOT_FOUND", "no such service: " + path);
    }

    // ---- applets ----

    private File appletFile(String appId) {
        if (appId == null || !appId.matches("[A-Za-z0-9_.-]+")) {
            return null;
        }
        File f = new File(new File(dataDir, "applets"), appId + ".json");
        return f.isFile() ? f : null;
    }

    private JsonObject applet(String appId) throws StoreError, IOException {
        File f = appletFile(appId);
        if (f == null) {
            throw new StoreError(404, "FS_APP_ID_NOT_FOUND", "applet not found: " + appId);
        }
        JsonObject applet = readJson(f);
        applet.addProperty("appId", appId);
        return applet;
    }

    private static List<JsonObject> versions(JsonObject applet) {
        List<JsonObject> out = new ArrayList<>();
        JsonArray arr = applet.getAsJsonArray("versions");
        for (int i = 0; arr != null && i < arr.size(); i++) {
            out.add(arr.get(i).getAsJsonObject());
        }
        return out;
    }

    private static JsonObject versionBySequence(JsonObject applet, int sequence) throws StoreError {
        for (JsonObject v : versions(applet)) {
            if (intOf(v.get("sequence")) == sequence) {
                return v;
            }
        }
        throw new StoreError(404, "FS_APP_SEQUENCE_NOT_FOUND",
                "applet " + str(applet, "appId") + " has no version " + sequence);
    }

    /**
     * The highest-sequence version whose "gray" conditions ({key: value}) all match the client's
     * gray configs ([{fieldName, fieldValue}]); a version without conditions matches everyone.
     */
    private static JsonObject grayVersion(JsonObject applet, JsonArray configs) throws StoreError {
        Map<String, String> client = new TreeMap<>();
        for (int i = 0; configs != null && i < configs.size(); i++) {
            JsonObject c = configs.get(i).getAsJsonObject();
            client.put(str(c, "fieldName"), str(c, "fieldValue"));
        }
        JsonObject best = null;
        for (JsonObject v : versions(applet)) {
            JsonObject gray = v.getAsJsonObject("gray");
            boolean match = true;
            for (String key : gray == null ? List.<String>of() : gray.keySet()) {
                match &= gray.get(key).getAsString().equals(client.get(key));
            }
            if (match && (best == null || intOf(v.get("sequence")) > intOf(best.get("sequence")))) {
                best = v;
            }
        }
        if (best == null) {
            throw new StoreError(404, "FS_APP_NOT_PUBLISHED", "no version of " + str(applet, "appId") + " for this client");
        }
        return best;
    }

    /** Fields of "info" or a version that the client's FinStoreApp reads under "customData". */
    private static final List<String> CUSTOM_DATA_KEYS =
            List.of("detailDescription", "versionDescription", "appRuntimeDomain", "menuInfo", "apiInfo");

    /** Fields of a version that describe its code archive: customData.sourceFile[0]. */
    private static final List<String> SOURCE_FILE_KEYS =
            List.of("file", "basicPackVer", "packages", "packageConfig", "ftpkgUrl", "ftpkgSha256");

    /**
     * The applet answer in the client's FinStoreApp form: the version over "info", the archive
     * fields in customData.sourceFile[0] ("file" becomes name, url and fileMd5; each package's
     * "file" becomes filename, fileUrl and fileMd5), the publisher's texts in customData.
     */
    private JsonObject appletAnswer(JsonObject applet, JsonObject version) throws IOException {
        JsonObject merged = applet.has("info") ? applet.getAsJsonObject("info").deepCopy() : new JsonObject();
        for (String key : version.keySet()) {
            if (!key.equals("gray")) {
                merged.add(key, version.get(key).deepCopy());
            }
        }
        JsonObject out = new JsonObject();
        JsonObject customData = new JsonObject();
        JsonObject sourceFile = new JsonObject();
        for (String key : merged.keySet()) {
            JsonObject target = SOURCE_FILE_KEYS.contains(key) ? sourceFile
                    : CUSTOM_DATA_KEYS.contains(key) ? customData : out;
            target.add(key, merged.get(key));
        }
        out.addProperty("appId", str(applet, "appId"));
        String file = str(sourceFile, "file");
        addFile(sourceFile, "url", "fileMd5");
        if (file != null) {
            sourceFile.addProperty("name", file);
        }
        JsonArray packages = sourceFile.getAsJsonArray("packages");
        for (int i = 0; packages != null && i < packages.size(); i++) {
            JsonObject pkg = packages.get(i).getAsJsonObject();
            String pkgFile = str(pkg, "file");
            addFile(pkg, "fileUrl", "fileMd5");
            if (pkgFile != null) {
                pkg.addProperty("filename", pkgFile);
            }
        }
        JsonArray sourceFiles = new JsonArray();
        sourceFiles.add(sourceFile);
        customData.add("sourceFile", sourceFiles);
        out.add("customData", customData);
        return out;
    }

    /** Sends the applet, or no data when the client's hashcode says it already has this one. */
    private JsonElement answerApplet(HttpExchange ex, JsonObject applet, JsonObject version) throws IOException {
        JsonObject answer = appletAnswer(applet, version);
        String hash = StoreCrypto.md5(GSON.toJson(answer));
        ex.getResponseHeaders().set("hashcode", hash);
        return hash.equals(ex.getRequestHeaders().getFirst("hashcode")) ? null : answer;
    }

    private JsonElement buildInfo(HttpExchange ex, String codeId) throws StoreError, IOException {
        File[] files = new File(dataDir, "applets").listFiles((d, n) -> n.endsWith(".json"));
        for (File f : files == null ? new File[0] : files) {
            JsonObject applet = applet(f.getName().replaceFirst("\\.json$", ""));
            for (JsonObject v : versions(applet)) {
                if (codeId != null && codeId.equals(str(v, "codeId"))) {
                    return answerApplet(ex, applet, v);
                }
            }
        }
        throw new StoreError(404, "FS_CODE_ID_NOT_FOUND", "no build with codeId " + codeId);
    }

    /** Applets whose appId, name or description contains the text, ignoring case. */
    private JsonElement search(String text) throws StoreError, IOException {
        JsonArray list = new JsonArray();
        String needle = text.toLowerCase(Locale.ROOT);
        File[] files = new File(dataDir, "applets").listFiles((d, n) -> n.endsWith(".json"));
        for (File f : files == null ? new File[0] : files) {
            JsonObject applet = applet(f.getName().replaceFirst("\\.json$", ""));
            JsonObject info = applet.has("info") ? applet.getAsJsonObject("info").deepCopy() : new JsonObject();
            info.addProperty("appId", str(applet, "appId"));
            for (String key : new String[]{"appId", "name", "description"}) {
                String value = str(info, key);
                if (!needle.isEmpty() && value != null && value.toLowerCase(Locale.ROOT).contains(needle)) {
                    list.add(info);
                    break;
                }
            }
        }
        JsonObject resp = new JsonObject();
        resp.addProperty("total", list.size());
        resp.add("list", list);
        return resp;
    }

    private JsonElement qrcode(String qrcode) throws StoreError, IOException {
        File[] files = new File(dataDir, "applets").listFiles((d, n) -> n.endsWith(".json"));
        for (File f : files == null ? new File[0] : files) {
            JsonObject applet = applet(f.getName().replaceFirst("\\.json$", ""));
            JsonArray codes = applet.getAsJsonArray("qrcodes");
            for (int i = 0; codes != null && i < codes.size(); i++) {
                JsonObject code = codes.get(i).getAsJsonObject().deepCopy();
                if (qrcode != null && qrcode.equals(str(code, "qrcode"))) {
                    code.remove("qrcode");
                    code.addProperty("appId", str(applet, "appId"));
                    return code;
                }
            }
        }
        throw new StoreError(404, "FS_QRCODE_NOT_FOUND", "unknown qrcode");
    }

    /**
     * The certificates that differ from what the client holds (its map of domain to {md5, expired}),
     * plus a blank certificate for each domain the store no longer lists; encoded for decodeKey.
     */
    private JsonElement domainCrts(JsonObject req) throws StoreError, IOException {
        JsonObject applet = applet(str(req, "appId"));
        JsonObject held = null;
        for (String key : req.keySet()) {
            if (req.get(key).isJsonObject() && !key.equals("exp")) {
                held = req.getAsJsonObject(key);
            }
        }
        held = held == null ? new JsonObject() : held.deepCopy();
        JsonArray out = new JsonArray();
        JsonArray domains = applet.getAsJsonArray("domains");
        for (int i = 0; domains != null && i < domains.size(); i++) {
            JsonObject d = domains.get(i).getAsJsonObject();
            String domain = str(d, "domain");
            JsonElement mine = held.remove(domain);
            JsonObject theirs = mine != null && mine.isJsonObject() ? mine.getAsJsonObject() : new JsonObject();
            boolean same = StoreCrypto.md5(String.valueOf(str(d, "crt"))).equalsIgnoreCase(firstString(theirs))
                    && bool(d, "expired") == bool(theirs, "expired");
            if (!same) {
                out.add(d);
            }
        }
        for (String gone : held.keySet()) {
            JsonObject d = new JsonObject();
            d.addProperty("domain", gone);
            d.addProperty("crt", "");
            d.addProperty("expired", false);
            out.add(d);
        }
        JsonObject resp = new JsonObject();
        resp.add("domains", out);
        return new com.google.gson.JsonPrimitive(StoreCrypto.encodeKey(GSON.toJson(resp)));
    }

    // ---- applet management and favourites ----

    /** The value of [key] in the request's "ext" list ([{key, value}]). */
    private static String extValue(JsonObject req, String key) {
        JsonArray ext = req.getAsJsonArray("ext");
        for (int i = 0; ext != null && i < ext.size(); i++) {
            JsonObject e = ext.get(i).getAsJsonObject();
            if (key.equals(str(e, "key"))) {
                return str(e, "value");
            }
        }
        return null;
    }

    /** The applets manage.json gives [userId], in its order. */
    private List<String> managedBy(String userId) throws IOException {
        File f = new File(dataDir, "manage.json");
        List<String> out = new ArrayList<>();
        JsonArray ids = f.isFile() && userId != null ? readJson(f).getAsJsonArray(userId) : null;
        for (int i = 0; ids != null && i < ids.size(); i++) {
            out.add(ids.get(i).getAsString());
        }
        return out;
    }

    /** The applets [userId] manages: each one's appId, name and logo, with the total. */
    private JsonElement managedApplets(String userId) throws StoreError, IOException {
        JsonArray list = new JsonArray();
        for (String appId : managedBy(userId)) {
            JsonObject applet = applet(appId);
            JsonObject info = applet.has("info") ? applet.getAsJsonObject("info") : new JsonObject();
            JsonObject item = new JsonObject();
            item.addProperty("appId", appId);
            item.addProperty("name", str(info, "name"));
            item.addProperty("logo", str(info, "logo"));
            list.add(item);
        }
        JsonObject resp = new JsonObject();
        resp.addProperty("total", list.size());
        resp.add("list", list);
        return resp;
    }

    /** The versions of [appId], newest first (sequence, version, description); only for a user who manages it. */
    private JsonElement managedVersions(String userId, String appId) throws StoreError, IOException {
        if (!managedBy(userId).contains(appId)) {
            throw new StoreError(403, "FS_NOT_MANAGER", "user " + userId + " does not manage " + appId);
        }
        List<JsonObject> versions = versions(applet(appId));
        versions.sort((a, b) -> Integer.compare(intOf(b.get("sequence")), intOf(a.get("sequence"))));
        JsonArray list = new JsonArray();
        for (JsonObject v : versions) {
            JsonObject item = new JsonObject();
            item.addProperty("sequence", intOf(v.get("sequence")));
            item.addProperty("version", str(v, "version"));
            item.addProperty("versionDescription", str(v, "versionDescription"));
            list.add(item);
        }
        JsonObject resp = new JsonObject();
        resp.addProperty("appId", appId);
        resp.add("list", list);
        return resp;
    }

    private File favoritesFile(String userId) throws StoreError {
        if (userId == null || !userId.matches("[A-Za-z0-9_.-]+")) {
            throw new StoreError(400, "FS_USER_INVALID", "invalid user " + userId);
        }
        return new File(new File(dataDir, "favorites"), userId + ".json");
    }

    private List<String> favorites(File f) throws IOException {
        List<String> out = new ArrayList<>();
        JsonArray ids = f.isFile() ? JsonParser.parseString(Files.readString(f.toPath())).getAsJsonArray() : null;
        for (int i = 0; ids != null && i < ids.size(); i++) {
            out.add(ids.get(i).getAsString());
        }
        return out;
    }

    /** Page [pageNo] (from 1) of [pageSize] of the user's favourites (all when either is absent), with the total. */
    private JsonElement favoriteList(String userId, String pageNo, String pageSize) throws StoreError, IOException {
        List<String> all = favorites(favoritesFile(userId));
        int from = 0;
        int to = all.size();
        if (pageNo != null && pageSize != null) {
            int size = Integer.parseInt(pageSize);
            from = Math.min(all.size(), Math.max(0, Integer.parseInt(pageNo) - 1) * size);
            to = Math.min(all.size(), from + size);
        }
        JsonArray list = new JsonArray();
        all.subList(from, to).forEach(list::add);
        JsonObject resp = new JsonObject();
        resp.addProperty("total", all.size());
        resp.add("list", list);
        return resp;
    }

    /** Takes [appId] out of the user's favourites file; an applet that is not there is an error. */
    private JsonElement favoriteDelete(String userId, String appId) throws StoreError, IOException {
        File f = favoritesFile(userId);
        List<String> all = favorites(f);
        if (!all.remove(appId)) {
            throw new StoreError(404, "FS_FAVORITE_NOT_FOUND", appId + " is no favourite of " + userId);
        }
        JsonArray left = new JsonArray();
        all.forEach(left::add);
        Files.writeString(f.toPath(), GSON.toJson(left));
        JsonObject resp = new JsonObject();
        resp.addProperty("appId", appId);
        return resp;
    }

    // ---- signature ----

    /** Checks the sdk key and the request's sign; returns the key's secret. */
    /** The profile of the host's user [userId] (operateWXData's user info): named after the id. */
    private static JsonObject userInfo(String userId) {
        JsonObject user = new JsonObject();
        user.addProperty("userId", userId);
        user.addProperty("nickName", userId.isEmpty() ? "guest" : "user " + userId);
        user.addProperty("avatarUrl", "");
        return user;
    }

    private String checkSignature(HttpExchange ex, String path, Map<String, String> query, JsonObject req)
            throws StoreError, IOException {
        String sdkKey = ex.getRequestHeaders().getFirst("mop-sdk-key");
        File keys = new File(dataDir, "keys.json");
        JsonObject known = keys.isFile() ? readJson(keys) : new JsonObject();
        if (sdkKey == null || !known.has(sdkKey)) {
            throw new StoreError(403, "FS_SDK_KEY_INVALID", "unknown sdk key");
        }
        String secret = known.get(sdkKey).getAsString();
        String type = ex.getRequestHeaders().getFirst("mop-encryption-type");
        if (path.equals("finclip-app-ext-svr/favorite/add") || path.equals("finclip-app-ext-svr/favorite/del")) {
            // The client signs no favourite add or delete: its body is all there is.
            return secret;
        }
        String sign = req.has("sign") ? str(req, "sign") : query.get("sign");
        if (sign == null || sign.isEmpty()) {
            throw new StoreError(403, "FS_SIGN_MISSING", "request is not signed");
        }
        if (path.equals("mop-feedback-svr/data")) {
            // The feedback signs its nonce and timestamp with the fixed api key text, no secret.
            String text = "nonce=" + query.get("nonce") + "&timestamp=" + query.get("timestamp") + "&apiKey=YOUR_API_KEY";
            String expected = "SM".equals(type) ? StoreCrypto.sm3(text) : StoreCrypto.md5(text);
            if (expected.equalsIgnoreCase(sign)) {
                return secret;
            }
            throw new StoreError(403, "FS_SIGN_INVALID", "signature check failed");
        }
        for (Map<String, String> fields : signedForms(path, query, req)) {
            // "key=value" pairs in key order, then "&secret=<sdkSecret>", hashed as the client's
            // crypt type says and compared in upper case.
            StringBuilder text = new StringBuilder();
            for (Map.Entry<String, String> e : fields.entrySet()) {
                text.append(e.getKey()).append('=').append(e.getValue()).append('&');
            }
            text.append("secret=").append(secret);
            String expected = "SM".equals(type) ? StoreCrypto.sm3(text.toString()) : StoreCrypto.md5(text.toString());
            if (expected.equalsIgnoreCase(sign)) {
                return secret;
            }
        }
        throw new StoreError(403, "FS_SIGN_INVALID", "signature check failed");
    }

    /**
     * The field sets a request's sign may cover. A GET signs all its query parameters but sign. A
     * body signs either its timestamp and uuid or all its plain fields, in either case with or
     * without each list field as "name=md5(json of the list)" (the V2 form). An encrypted gray-release
     * request (one with a uuid) must use the V2 form of its timestamp and uuid, as the client signs it.
     */
    private static List<Map<String, String>> signedForms(String path, Map<String, String> query, JsonObject req) {
        List<Map<String, String>> forms = new ArrayList<>();
        if (!req.has("sign")) {
            Map<String, String> fields = new TreeMap<>(query);
            fields.remove("sign");
            forms.add(fields);
            return forms;
        }
        Map<String, String> nonce = new TreeMap<>();
        Map<String, String> plain = new TreeMap<>();
        Map<String, String> lists = new TreeMap<>();
        for (String key : req.keySet()) {
            JsonElement e = req.get(key);
            if (e.isJsonPrimitive() && !key.equals("sign")) {
                plain.put(key, e.getAsString());
                if (key.equals("timestamp") || key.equals("uuid")) {
                    nonce.put(key, e.getAsString());
                }
            } else if (e.isJsonArray()) {
                lists.put(key, StoreCrypto.md5(GSON.toJson(e)));
            }
        }
        String uuid = str(req, "uuid");
        if (path.startsWith("runtime/gray-release/") && uuid != null && !uuid.isEmpty()) {
            nonce.putAll(lists);
            forms.add(nonce);
            return forms;
        }
        for (Map<String, String> base : List.of(nonce, plain)) {
            forms.add(base);
            Map<String, String> withLists = new TreeMap<>(base);
            withLists.putAll(lists);
            forms.add(withLists);
        }
        return forms;
    }

    // ---- user keys ----

    /**
     * The newest key of the request's user for its applet, worked out from the request alone: the
     * key is the MD5 of "appId:userId", the IV the first 16 characters of the MD5 of "userId:appId",
     * version 1, expiring an hour after the request's timestamp (ms).
     */
    private static JsonObject userKey(JsonObject req) throws StoreError {
        String appId = str(req, "appId");
        String userId = str(req, "userId");
        if (appId == null || userId == null || userId.isEmpty()) {
            throw new StoreError(400, "FS_USER_KEY_NO_USER", "no user to make a key for");
        }
        JsonObject key = new JsonObject();
        key.addProperty("encryptKey", StoreCrypto.md5(appId + ":" + userId));
        key.addProperty("iv", StoreCrypto.md5(userId + ":" + appId).substring(0, 16));
        key.addProperty("version", 1);
        key.addProperty("expireTime", req.get("timestamp").getAsLong() + 3_600_000L);
        return key;
    }

    // ---- helpers ----

    /** Adds the URL and MD5 of the zip named by "file" (served from dataDir) to the object. */
    private void addFile(JsonObject o, String urlField, String md5Field) throws IOException {
        String name = str(o, "file");
        if (name == null) {
            return;
        }
        File zip = new File(dataDir, name);
        o.addProperty(urlField, "http://127.0.0.1:" + server.getAddress().getPort() + "/files/" + name);
        o.addProperty(md5Field, StoreCrypto.md5(Files.readAllBytes(zip.toPath())));
        o.remove("file");
    }

    private void sendFile(HttpExchange ex, String name) throws IOException {
        File f = new File(dataDir, URLDecoder.decode(name, StandardCharsets.UTF_8));
        if (name.contains("..") || !f.isFile()) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        byte[] bytes = Files.readAllBytes(f.toPath());
        ex.getResponseHeaders().set("Content-Type", "application/zip");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void send(HttpExchange ex, int status, JsonObject answer) throws IOException {
        byte[] bytes = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> out = new TreeMap<>();
        if (raw == null || raw.isEmpty()) {
            return out;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return out;
    }

    private static JsonObject readJson(File f) throws IOException {
        return JsonParser.parseString(Files.readString(f.toPath())).getAsJsonObject();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    private static String firstString(JsonObject o) {
        for (String key : o.keySet()) {
            if (o.get(key).isJsonPrimitive() && o.get(key).getAsJsonPrimitive().isString()) {
                return o.get(key).getAsString();
            }
        }
        return null;
    }

    private static boolean bool(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonPrimitive() && o.get(key).getAsBoolean();
    }

    private static int intOf(JsonElement e) {
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    /** The request's first list field (the gray configs of a request, the items of a batch). */
    private static JsonArray firstArray(JsonObject o) {
        for (String key : o.keySet()) {
            if (o.get(key).isJsonArray()) {
                return o.getAsJsonArray(key);
            }
        }
        return null;
    }
}

// Stand-in for the team portal server: a small HTTPS JSON server on this machine, not the real portal.
/*
 * How routes register (for this file and TeamRoutes.java):
 *   server.route("GET", "/v1/partner/team/collectors/{id}", req -> ...);      // signed-in callers
 *   server.publicRoute("GET", "/v1/auth/captcha", req -> ...);                 // no session needed
 * A pattern is matched against the whole path; "{name}" matches one segment (no '/' or ':'),
 * so "/v1/partner/site-location-proposals/{id}:submit" works. Read it with req.param("name").
 * Routes that are not public answer 401 without a session cookie (ego_partner_session);
 * req.requireLeader() answers 403 for a CONTRIBUTOR. All handlers run under one lock (the server),
 * so state is plain JSON from the seed: server.rows("collectors") is the live JSONArray.
 * A handler returns a Response (Response.data / Response.page / Response.bytes / Response.empty)
 * or throws Failure (PortalServer.failure(status, code, message)) for the error envelope.
 * Rows with "row_version": server.checkIfMatch(req, row) then server.bump(row), answer with
 * Response.data(row).etag(row). POSTs with an Idempotency-Key go through server.idempotent(req, ...).
 * Seed sections (portal-seed.json, all arrays of rows with "id"): teams, projects, accounts
 * (password_sha256: never answer it), device_models, devices, collectors, sites, tasks, recordings
 * (keyed by segment_id; show them through recordingView), scene_types, task_items, site_proposals,
 * site_attachments, capture_bindings, capture_location_tickets. Other sections may be added.
 */
package portal;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PortalServer {
    public static final String SESSION_COOKIE = "ego_partner_session";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpsServer http;
    private final ExecutorService executor;
    private final List<Route> routes = new ArrayList<>();
    private final JSONObject seed;
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, Captcha> captchas = new HashMap<>();
    private volatile String latestCaptchaCode;
    private final Map<String, Stored> idempotency = new HashMap<>();
    private final Map<String, Blob> blobs = new HashMap<>();

    public interface Handler { Response handle(Request request) throws Exception; }

    private PortalServer(int port) throws IOException {
        seed = loadSeed();
        http = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "portal-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(executor);
        http.createContext("/", this::dispatch);
        CoreRoutes.register(this);
        TeamRoutes.register(this);
    }

    public static PortalServer start(int port) throws IOException {
        PortalServer server = new PortalServer(port);
        server.http.start();
        return server;
    }

    public String baseUrl() { return "https://localhost:" + http.getAddress().getPort(); }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        PortalServer server = start(Integer.getInteger("portal.port", 0));
        System.out.println(server.baseUrl());
    }

    /** The code the latest captcha image shows (for runs, which play the one who reads it). */
    public String latestCaptchaCode() { return latestCaptchaCode; }

    // ---- registration ----

    public void route(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, handler, true));
    }

    public void publicRoute(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, handler, false));
    }

    // ---- state ----

    /** The seed's array section by name (live: changes stay for the server's life). */
    public JSONArray rows(String section) {
        JSONArray rows = seed.optJSONArray(section);
        if (rows == null) {
            rows = new JSONArray();
            put(seed, section, rows);
        }
        return rows;
    }

    /** The row of a section whose "id" is id, or null. */
    public JSONObject find(String section, String id) {
        JSONArray rows = rows(section);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null && row.optString("id").equals(id)) return row;
        }
        return null;
    }

    /** The row of a section whose "id" is id, or a 404 failure. */
    public JSONObject require(String section, String id) {
        JSONObject row = find(section, id);
        if (row == null) throw failure(404, "NOT_FOUND", "记录不存在或无权查看");
        return row;
    }

    /** Rows of a section that pass the filter, in seed order. */
    public List<JSONObject> select(String section, Predicate<JSONObject> filter) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray rows = rows(section);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null && filter.test(row)) out.add(row);
        }
        return out;
    }

    /** A project's name from the "projects" section ("" when unknown). */
    public String projectName(String projectId) {
        JSONObject project = find("projects", projectId);
        return project == null ? "" : project.optString("name");
    }

    /**
     * A recording row ("recordings") joined with its task, collector, uploader and device, as the
     * recording lists and details show it (names are read now, so renames show).
     */
    public JSONObject recordingView(JSONObject recording) {
        JSONObject view = copy(recording);
        JSONObject task = find("tasks", recording.optString("task_id"));
        if (task != null) {
            for (String key : new String[] {"task_name", "task_item_name", "name", "job_title", "scene_name", "project_id"}) {
                if (task.has(key)) put(view, key, task.opt(key));
            }
            put(view, "project_name", projectName(task.optString("project_id")));
            JSONObject site = find("sites", task.optString("site_id"));
            if (site != null) put(view, "site_name", site.optString("name"));
        }
        JSONObject collector = find("collectors", recording.optString("collector_id"));
        if (collector != null) put(view, "collector_name", collector.optString("name"));
        JSONObject uploader = account(recording.optString("uploader_account_id"));
        if (uploader != null) put(view, "uploader_name", uploader.optString("display_name"));
        JSONObject device = find("devices", recording.optString("device_id"));
        if (device != null) {
            put(view, "device_key", device.optString("device_key"));
            put(view, "device_name", device.optString("display_name"));
            put(view, "asset_code", device.optString("asset_code"));
            put(view, "model_code", device.optString("model_code"));
        }
        return view;
    }

    /** The account row (section "accounts") by id, or null. */
    public JSONObject account(String accountId) { return find("accounts", accountId); }

    /** Keeps an upload and gives its id; read back with blob(id). */
    public String storeBlob(byte[] bytes, String contentType) {
        String id = newId();
        blobs.put(id, new Blob(bytes, contentType));
        return id;
    }

    public Blob blob(String id) {
        Blob blob = blobs.get(id);
        if (blob == null) throw failure(404, "NOT_FOUND", "文件不存在");
        return blob;
    }

    // ---- row versions ----

    /** The ETag of a row: its row_version in double quotes, e.g. "7". */
    public static String etagOf(JSONObject row) { return "\"" + row.optLong("row_version") + "\""; }

    /**
     * Refuses a write without If-Match (428) or with one that no longer names the row's current
     * version (412).
     */
    public void checkIfMatch(Request request, JSONObject row) { checkIfMatch(request, etagOf(row)); }

    /** The same check against a route's own ETag for the row. */
    public void checkIfMatch(Request request, String etag) {
        String ifMatch = request.header("If-Match");
        if (ifMatch == null || ifMatch.isEmpty())
            throw failure(428, "PRECONDITION_REQUIRED", "缺少版本信息，请刷新后重试");
        if (!ifMatch.trim().equals(etag))
            throw failure(412, "VERSION_CONFLICT", "记录已被更新，请刷新后重试");
    }

    /** Advances a row's version and updated_at after a change. */
    public void bump(JSONObject row) {
        put(row, "row_version", row.optLong("row_version") + 1);
        put(row, "updated_at", now());
    }

    /**
     * Runs a write once per Idempotency-Key (per account, method and path): a repeat with the same
     * body replays the first answer, a repeat with another body is refused. Without a key it just runs.
     */
    public Response idempotent(Request request, Handler write) throws Exception {
        String key = request.header("Idempotency-Key");
        if (key == null || key.isEmpty()) return write.handle(request);
        String scope = request.accountId() + " " + request.method() + " " + request.path() + " " + key;
        String fingerprint = request.fingerprint();
        Stored stored = idempotency.get(scope);
        if (stored != null) {
            if (!stored.fingerprint.equals(fingerprint))
                throw failure(422, "IDEMPOTENCY_KEY_REUSED", "请求标识已用于其他内容");
            return stored.response;
        }
        Response response = write.handle(request);
        idempotency.put(scope, new Stored(fingerprint, response));
        return response;
    }

    // ---- helpers ----

    public static String newId() { return UUID.randomUUID().toString(); }

    /** Now as ISO-8601 with an offset (UTC, "Z"), to the second. */
    public static String now() { return time(OffsetDateTime.now(ZoneOffset.UTC)); }

    public static String time(OffsetDateTime value) {
        return value.truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    /** True when q is empty or appears (case-insensitive) in one of the row's named fields. */
    public static boolean matches(JSONObject row, String q, String... fields) {
        if (q == null || q.trim().isEmpty()) return true;
        String needle = q.trim().toLowerCase(Locale.ROOT);
        for (String field : fields) {
            Object value = row.opt(field);
            if (value != null && value != JSONObject.NULL &&
                String.valueOf(value).toLowerCase(Locale.ROOT).contains(needle)) return true;
        }
        return false;
    }

    public static Failure failure(int status, String code, String message) {
        return new Failure(status, code, message);
    }

    /** Copies a JSON object (deep), for answers that must not share state with the store. */
    public static JSONObject copy(JSONObject source) { return parse(source.toString()); }

    /** Parses a JSON object; org.json's checked JSONException becomes a 400 failure. */
    public static JSONObject parse(String text) {
        try { return new JSONObject(text); }
        catch (JSONException e) { throw failure(400, "INVALID_JSON", "请求内容不是有效的 JSON"); }
    }

    /** JSONObject.put without the checked exception (a null value removes the key); gives the object. */
    public static JSONObject put(JSONObject target, String key, Object value) {
        try { return target.put(key, value); }
        catch (JSONException e) { throw new IllegalArgumentException(key + ": " + e.getMessage()); }
    }

    /** An object from key, value pairs: json("id", id, "name", name). */
    public static JSONObject json(Object... pairs) {
        JSONObject out = new JSONObject();
        for (int i = 0; i + 1 < pairs.length; i += 2) put(out, (String) pairs[i], pairs[i + 1]);
        return out;
    }

    /** An array of the given values (JSONObjects, strings, numbers). */
    public static JSONArray array(List<?> values) {
        JSONArray out = new JSONArray();
        for (Object value : values) out.put(value);
        return out;
    }

    /** A PNG (8-bit RGB, no filter) of width x height pixels given as 0xRRGGBB values, row by row. */
    public static byte[] png(int width, int height, int[] rgb) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0);
            for (int x = 0; x < width; x++) {
                int pixel = rgb[y * width + x];
                raw.write(pixel >> 16 & 0xff);
                raw.write(pixel >> 8 & 0xff);
                raw.write(pixel & 0xff);
            }
        }
        java.util.zip.Deflater deflater = new java.util.zip.Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) packed.write(buffer, 0, deflater.deflate(buffer));
        deflater.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        java.nio.ByteBuffer header = java.nio.ByteBuffer.allocate(13).putInt(width).putInt(height)
            .put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0);
        pngChunk(out, "IHDR", header.array());
        pngChunk(out, "IDAT", packed.toByteArray());
        pngChunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void pngChunk(ByteArrayOutputStream out, String type, byte[] data) {
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        byte[] name = type.getBytes(StandardCharsets.ISO_8859_1);
        crc.update(name);
        crc.update(data);
        out.writeBytes(java.nio.ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(name);
        out.writeBytes(data);
        out.writeBytes(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    static String randomHex(int bytes) {
        byte[] raw = new byte[bytes];
        RANDOM.nextBytes(raw);
        StringBuilder out = new StringBuilder();
        for (byte b : raw) out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }

    // ---- captcha and sessions (used by CoreRoutes) ----

    Captcha newCaptcha(String replaced) {
        if (replaced != null) captchas.remove(replaced);
        String id = randomHex(32);
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 4; i++) code.append((char) ('0' + RANDOM.nextInt(10)));
        Captcha captcha = new Captcha(id, code.toString(), OffsetDateTime.now(ZoneOffset.UTC).plusMinutes(5));
        captchas.put(id, captcha);
        latestCaptchaCode = captcha.code;
        return captcha;
    }

    /** Takes the captcha (one attempt each) and tells whether the code was right and in time. */
    boolean spendCaptcha(String id, String code) {
        Captcha captcha = captchas.remove(id);
        if (captcha == null) return false;
        return OffsetDateTime.now(ZoneOffset.UTC).isBefore(captcha.expiresAt) &&
            captcha.code.equalsIgnoreCase(code == null ? "" : code.trim());
    }

    String openSession(String accountId) {
        String token = randomHex(32);
        sessions.put(token, accountId);
        return token;
    }

    void closeSession(String token) { sessions.remove(token); }

    /** Ends every open session, so the next call of a signed-in client gets a 401 (session expiry). */
    public synchronized void expireSessions() { sessions.clear(); }

    // ---- dispatch ----

    private void dispatch(HttpExchange exchange) throws IOException {
        String requestId = "req_" + randomHex(8);
        Response response;
        try {
            byte[] body = readAll(exchange.getRequestBody());
            String path = exchange.getRequestURI().getRawPath();
            Route found = null;
            Matcher matcher = null;
            boolean pathKnown = false;
            for (Route route : routes) {
                Matcher m = route.pattern.matcher(path);
                if (!m.matches()) continue;
                pathKnown = true;
                if (route.method.equals(exchange.getRequestMethod())) {
                    found = route;
                    matcher = m;
                    break;
                }
            }
            if (found == null) {
                throw pathKnown ? failure(405, "METHOD_NOT_ALLOWED", "不支持的请求方法")
                    : failure(404, "NOT_FOUND", "接口不存在");
            }
            synchronized (this) {
                Request request = new Request(this, exchange, found, matcher, body);
                if (found.signedIn && request.account == null)
                    throw failure(401, "UNAUTHENTICATED", "登录已失效，请重新登录");
                response = found.handler.handle(request);
            }
        } catch (Failure failure) {
            response = Response.error(failure);
        } catch (JSONException | IllegalArgumentException | ClassCastException invalid) {
            response = Response.error(failure(400, "INVALID_REQUEST", "请求格式不正确"));
        } catch (Exception unexpected) {
            unexpected.printStackTrace();
            response = Response.error(failure(500, "INTERNAL_ERROR", "服务暂时不可用"));
        }
        response.send(exchange, requestId);
    }

    private static byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        input.transferTo(out);
        return out.toByteArray();
    }

    private static JSONObject loadSeed() throws IOException {
        try (InputStream input = PortalServer.class.getResourceAsStream("/portal-seed.json")) {
            if (input == null) throw new IOException("portal-seed.json is not on the class path");
            return parse(new String(readAll(input), StandardCharsets.UTF_8));
        }
    }

    private static SSLContext sslContext() throws IOException {
        String path = System.getProperty("portal.keystore");
        String password = System.getProperty("portal.keystore.password", "");
        if (path == null) throw new IOException("system property portal.keystore is not set");
        try (InputStream input = new FileInputStream(path)) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(input, password.toCharArray());
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, password.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("portal keystore: " + e.getMessage(), e);
        }
    }

    // ---- types ----

    private static final class Route {
        final String method;
        final Pattern pattern;
        final List<String> names = new ArrayList<>();
        final Handler handler;
        final boolean signedIn;

        Route(String method, String template, Handler handler, boolean signedIn) {
            this.method = method;
            this.handler = handler;
            this.signedIn = signedIn;
            StringBuilder regex = new StringBuilder();
            Matcher m = Pattern.compile("\\{([a-z_]+)\\}").matcher(template);
            int last = 0;
            while (m.find()) {
                regex.append(Pattern.quote(template.substring(last, m.start()))).append("([^/:]+)");
                names.add(m.group(1));
                last = m.end();
            }
            regex.append(Pattern.quote(template.substring(last)));
            pattern = Pattern.compile(regex.toString());
        }
    }

    static final class Captcha {
        final String id;
        final String code;
        final OffsetDateTime expiresAt;

        Captcha(String id, String code, OffsetDateTime expiresAt) {
            this.id = id;
            this.code = code;
            this.expiresAt = expiresAt;
        }
    }

    private static final class Stored {
        final String fingerprint;
        final Response response;

        Stored(String fingerprint, Response response) {
            this.fingerprint = fingerprint;
            this.response = response;
        }
    }

    public static final class Blob {
        public final byte[] bytes;
        public final String contentType;

        Blob(byte[] bytes, String contentType) {
            this.bytes = bytes;
            this.contentType = contentType;
        }
    }

    /** A multipart form part. */
    public static final class Part {
        public final String name;
        public final String filename;
        public final String contentType;
        public final byte[] bytes;

        Part(String name, String filename, String contentType, byte[] bytes) {
            this.name = name;
            this.filename = filename;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    /** An error answered as {error:{code,message}, meta:{request_id}}. */
    public static final class Failure extends RuntimeException {
        public final int status;
        public final String code;

        Failure(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    public static final class Request {
        private final PortalServer server;
        private final HttpExchange exchange;
        private final Map<String, String> params = new HashMap<>();
        private final Map<String, String> query = new LinkedHashMap<>();
        private final byte[] body;
        final JSONObject account;
        final String sessionToken;
        private JSONObject json;
        private Map<String, Part> parts;

        Request(PortalServer server, HttpExchange exchange, Route route, Matcher matcher, byte[] body) {
            this.server = server;
            this.exchange = exchange;
            this.body = body;
            for (int i = 0; i < route.names.size(); i++)
                params.put(route.names.get(i), decode(matcher.group(i + 1)));
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    if (pair.isEmpty()) continue;
                    int eq = pair.indexOf('=');
                    query.put(decode(eq < 0 ? pair : pair.substring(0, eq)),
                        eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
            String token = null;
            String cookieHeader = exchange.getRequestHeaders().getFirst("Cookie");
            if (cookieHeader != null) {
                for (String cookie : cookieHeader.split(";")) {
                    String c = cookie.trim();
                    if (c.startsWith(SESSION_COOKIE + "=")) token = c.substring(SESSION_COOKIE.length() + 1);
                }
            }
            String accountId = token == null ? null : server.sessions.get(token);
            sessionToken = accountId == null ? null : token;
            account = accountId == null ? null : server.account(accountId);
        }

        public String method() { return exchange.getRequestMethod(); }
        public String path() { return exchange.getRequestURI().getRawPath(); }
        /** A "{name}" segment of the route, decoded. */
        public String param(String name) { return params.get(name); }
        /** A query parameter, decoded, or null. */
        public String query(String name) { return query.get(name); }
        /** A query parameter trimmed, "" when missing. */
        public String queryText(String name) {
            String value = query.get(name);
            return value == null ? "" : value.trim();
        }
        public int queryInt(String name, int fallback) {
            String value = query.get(name);
            try { return value == null || value.isEmpty() ? fallback : Integer.parseInt(value.trim()); }
            catch (NumberFormatException e) { throw failure(400, "INVALID_QUERY", "参数 " + name + " 无效"); }
        }
        public String header(String name) { return exchange.getRequestHeaders().getFirst(name); }
        public String bodyText() { return new String(body, StandardCharsets.UTF_8); }
        /** The body as a JSON object ({} when empty); a body that is not an object is a 400. */
        public JSONObject body() {
            if (json == null) {
                String text = bodyText().trim();
                json = text.isEmpty() ? new JSONObject() : parse(text);
            }
            return json;
        }
        /**
         * What a repeated write must match to replay: the JSON body, or for an upload the parts'
         * names, types and a digest of their bytes (the boundary changes on every try).
         */
        String fingerprint() throws java.security.NoSuchAlgorithmException {
            String type = header("Content-Type");
            if (type == null || !type.startsWith("multipart/")) return bodyText();
            if (parts == null) parts = parseMultipart(type, body);
            StringBuilder out = new StringBuilder();
            for (Part p : parts.values()) {
                byte[] digest = java.security.MessageDigest.getInstance("SHA-256").digest(p.bytes);
                out.append(p.name).append(' ').append(p.contentType).append(' ')
                    .append(java.util.HexFormat.of().formatHex(digest)).append('\n');
            }
            return out.toString();
        }

        /** A multipart/form-data part by field name, or null. */
        public Part part(String name) {
            if (parts == null) parts = parseMultipart(header("Content-Type"), body);
            return parts.get(name);
        }

        /** The signed-in account row (null only on public routes). */
        public JSONObject account() { return account; }
        public String accountId() { return account == null ? "" : account.optString("id"); }
        /** LEADER or CONTRIBUTOR. */
        public String role() { return account == null ? "" : account.optString("portal_role"); }
        public boolean isLeader() { return "LEADER".equals(role()); }
        /** The signed-in account's team id. */
        public String teamId() { return account == null ? "" : account.optString("team_id"); }
        public void requireLeader() {
            if (!isLeader()) throw failure(403, "FORBIDDEN", "无权限：仅团队负责人可以使用此功能");
        }
        HttpExchange exchange() { return exchange; }

        private static String decode(String value) {
            return URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8);
        }
    }

    private static Map<String, Part> parseMultipart(String contentType, byte[] body) {
        Map<String, Part> parts = new HashMap<>();
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (contentType == null || !contentType.startsWith("multipart/form-data") || !b.find())
            throw failure(400, "INVALID_UPLOAD", "上传须为 multipart/form-data");
        byte[] delimiter = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the delimiter
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delimiter, start);
            if (headerEnd < 0 || next < 0) break;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int contentEnd = next - 2; // CRLF before the next delimiter
            byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, contentEnd));
            String name = null, filename = null, type = null;
            for (String line : headers.split("\r\n")) {
                String lower = line.toLowerCase(Locale.ROOT);
                if (lower.startsWith("content-disposition:")) {
                    Matcher n = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(line);
                    if (n.find()) name = n.group(1);
                    Matcher f = Pattern.compile("filename=\"([^\"]*)\"").matcher(line);
                    if (f.find()) filename = f.group(1);
                } else if (lower.startsWith("content-type:")) {
                    type = line.substring("content-type:".length()).trim();
                }
            }
            if (name != null) parts.put(name, new Part(name, filename, type, content));
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] target, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - target.length; i++) {
            for (int j = 0; j < target.length; j++) if (data[i + j] != target[j]) continue outer;
            return i;
        }
        return -1;
    }

    public static final class Response {
        final int status;
        final String contentType;
        final byte[] bytes;
        final JSONObject envelope;
        final Map<String, String> headers = new LinkedHashMap<>();

        private Response(int status, String contentType, byte[] bytes, JSONObject envelope) {
            this.status = status;
            this.contentType = contentType;
            this.bytes = bytes;
            // A snapshot, so a stored (idempotent) answer does not follow later changes of the rows.
            this.envelope = envelope == null ? null : parse(envelope.toString());
        }

        /** 200 {data, meta}. data is a JSONObject or JSONArray, copied as it is now. */
        public static Response data(Object data) { return data(200, data); }

        public static Response data(int status, Object data) {
            return new Response(status, null, null, json("data", data, "meta", new JSONObject()));
        }

        /**
         * One page of rows: page (1-based, default 1) and limit (default given, at most 200) from the
         * query; meta carries page, limit, total and total_pages (at least 1).
         */
        public static Response page(Request request, List<JSONObject> rows, int defaultLimit) {
            int page = Math.max(1, request.queryInt("page", 1));
            int limit = Math.min(200, Math.max(1, request.queryInt("limit", defaultLimit)));
            int total = rows.size();
            int totalPages = Math.max(1, (total + limit - 1) / limit);
            JSONArray data = new JSONArray();
            for (int i = (page - 1) * limit; i < Math.min(total, page * limit); i++) data.put(rows.get(i));
            return data(data).meta("page", page).meta("limit", limit).meta("total", total)
                .meta("total_pages", totalPages);
        }

        /** Raw bytes (an image or video), no envelope. */
        public static Response bytes(String contentType, byte[] bytes) {
            return new Response(200, contentType, bytes, null);
        }

        public static Response empty() { return new Response(204, null, null, null); }

        static Response error(Failure failure) {
            return new Response(failure.status, null, null, json(
                "error", json("code", failure.code, "message", failure.getMessage()),
                "meta", new JSONObject()));
        }

        /** An extra top-level field beside data and meta (e.g. the task lists' "projects"). */
        public Response with(String key, Object value) {
            put(envelope, key, value);
            return this;
        }

        /** Extra fields in meta. */
        public Response meta(String key, Object value) {
            put(envelope.optJSONObject("meta"), key, value);
            return this;
        }

        public Response header(String name, String value) {
            headers.put(name, value);
            return this;
        }

        /** Sets the ETag header from the row's row_version. */
        public Response etag(JSONObject row) { return header("ETag", etagOf(row)); }

        void send(HttpExchange exchange, String requestId) throws IOException {
            Headers out = exchange.getResponseHeaders();
            out.set("X-Request-ID", requestId);
            for (Map.Entry<String, String> h : headers.entrySet()) out.set(h.getKey(), h.getValue());
            byte[] payload = bytes;
            if (envelope != null) {
                JSONObject copy = parse(envelope.toString());
                put(copy.optJSONObject("meta"), "request_id", requestId);
                payload = copy.toString().getBytes(StandardCharsets.UTF_8);
                out.set("Content-Type", "application/json; charset=utf-8");
            } else if (contentType != null) {
                out.set("Content-Type", contentType);
            }
            if (payload == null) {
                exchange.sendResponseHeaders(status, -1);
            } else {
                exchange.sendResponseHeaders(status, payload.length);
                try (OutputStream body = exchange.getResponseBody()) { body.write(payload); }
            }
            exchange.close();
        }
    }
}

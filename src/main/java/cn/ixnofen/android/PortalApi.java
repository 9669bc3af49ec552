/*
 * A client for a partner JSON API served from one HTTPS root. Every network call resolves a /v1/
 * path against that root. It opens an HttpURLConnection carrying fixed partner headers and the
 * cookies held in a private CookieManager. A 2xx JSON body becomes a JSONObject, and any other
 * status becomes an ApiException. Login must follow captcha(): captcha() records the latest
 * captcha id, and login() accepts only that id, once. Multipart helpers stream JPG/PNG photos and
 * MP4/WebM videos up and down with size caps, and downloads land in temporary files. The cookies,
 * captcha id and submitted flag are shared state, touched only inside synchronized methods.
 */
package cn.ixnofen.android;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class PortalApi {
    private static final String DEV_BASE = "http://127.0.0.1:18090";
    private static final String CAPTCHA_PATH = "/v1/auth/captcha";
    private static final String LOGIN_PATH = "/v1/auth/sessions";
    private static final String PNG_PREFIX = "data:image/png;base64,";
    /**
     * Caps JSON and error bodies read by readText at 16 MiB (16,777,216 bytes); media transfers
     * use copyMedia's own limits instead.
     */
    private static final int MAX_RESPONSE_BYTES = 16 * 1024 * 1024;
    private final URI baseUri;
    /**
     * A null store gives an in-memory store that lives as long as this instance.
     * ACCEPT_ORIGINAL_SERVER drops cookies whose domain does not match the responding host. This
     * manager is never installed as the default handler, so openRequest attaches cookies by hand
     * and status() stores them.
     */
    private final CookieManager cookies =
        new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    /**
     * Null until the first successful captcha() and again after logout(). login() requires an
     * exact match, and the next captcha() sends it as replace_captcha_id.
     */
    private String latestCaptchaId;
    /**
     * True once login() has spent the current captcha, even if that attempt failed, so a retry
     * needs a fresh captcha(). Only captcha() and logout() reset it.
     */
    private boolean captchaSubmitted;

    /**
     * A null or blank address still constructs, but leaves baseUri null, so every later call fails
     * in endpoint with SERVER_NOT_CONFIGURED. Any other value must be an https URI naming a bare
     * root, otherwise IllegalArgumentException is thrown.
     */
    public PortalApi(String configuredBaseUrl) {
        String raw = configuredBaseUrl == null ? "" : configuredBaseUrl.trim();
        if (raw.isEmpty()) { baseUri = null; return; }
        final URI parsed;
        try { parsed = new URI(raw); }
        catch (URISyntaxException e) { throw new IllegalArgumentException("服务器地址格式无效"); }
        // Requires a host, no user info, query or fragment, and a path that is empty or "/". For
        // example, an https address ending in /api is rejected. Because endpoint resolves paths
        // starting with "/", such a base path would be replaced anyway.
        boolean root =
            parsed.getHost() != null &&
            parsed.getRawUserInfo() == null &&
            parsed.getRawQuery() == null &&
            parsed.getRawFragment() == null &&
            (parsed.getRawPath().isEmpty() || "/".equals(parsed.getRawPath()));
        if (!root || !"https".equalsIgnoreCase(parsed.getScheme())) {
            throw new IllegalArgumentException("服务器须配置 HTTPS，开发版仅允许连接本机开发后端");
        }
        baseUri = parsed;
    }
    public synchronized JSONObject get(String path) throws IOException {
        return request("GET", path, null, null, null);
    }
    /**
     * Delegates with no idempotency key and no If-Match header.
     */
    public synchronized JSONObject post(String path, JSONObject body) throws IOException {
        return post(path, body, null, null);
    }
    /**
     * A null body is sent as "{}", so a POST always carries a JSON body. patch and put below pass
     * null through, and request then writes no body at all.
     */
    public synchronized JSONObject post(
        String path, JSONObject body, String idempotencyKey, String ifMatch) throws IOException {
        return request("POST", path, body == null ? new JSONObject() : body,
            idempotencyKey, ifMatch);
    }
    public synchronized JSONObject patch(
        String path, JSONObject body, String idempotencyKey, String ifMatch) throws IOException {
        return request("PATCH", path, body, idempotencyKey, ifMatch);
    }
    public synchronized JSONObject put(
        String path, JSONObject body, String idempotencyKey, String ifMatch) throws IOException {
        return request("PUT", path, body, idempotencyKey, ifMatch);
    }

    /**
     * Only image/jpeg and image/png are accepted, and the part's file name is fixed to "site.jpg"
     * or "site.png". The body is capped at 5 MiB by copyMedia. The caller still owns and must
     * close source.
     */
    synchronized JSONObject uploadSitePhoto(
        InputStream source, String mime, String idempotencyKey) throws IOException {
        String extension;
        switch (mime == null ? "" : mime) {
            case "image/jpeg": extension = ".jpg"; break;
            case "image/png": extension = ".png"; break;
            default:
                throw new IOException("场地和场景照片支持 JPG 或 PNG，单张不超过 5 MiB");
        }
        URI uri = endpoint("/v1/partner/site-attachments");
        HttpURLConnection connection = openRequest(uri, "POST", idempotencyKey, null);
        try {
            // A fresh random boundary per request makes a collision with bytes inside the image
            // unlikely.
            String boundary = "ego-site-" + UUID.randomUUID();
            connection.setRequestProperty("Content-Type",
                "multipart/form-data; boundary=" + boundary);
            connection.setDoOutput(true);
            // Chunked mode streams the photo without buffering it, since its length is unknown
            // before copying.
            connection.setChunkedStreamingMode(8192);
            try (OutputStream output = connection.getOutputStream()) {
                output.write((
                    "--" + boundary + "\r\n" +
                    "Content-Disposition: form-data; name=\"file\"; filename=\"site" + extension + "\"\r\n" +
                    "Content-Type: " + mime + "\r\n\r\n"
                ).getBytes(StandardCharsets.UTF_8));
                // If copyMedia throws (empty or oversized input), the stream is closed, the
                // finally disconnects, and no response is read.
                copyMedia(source, output, true);
                output.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            }
            return responseJson(connection, uri);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The path must be exactly the attachment content URL with a 36-character hex-and-dash id,
     * checked before any connection. On success the returned temporary file belongs to the caller,
     * who must delete it.
     */
    synchronized File downloadSitePhoto(String path, File tempDir) throws IOException {
        if (!path.matches("/v1/partner/site-attachments/[0-9a-fA-F-]{36}/content")) {
            throw new IOException("场地照片地址无效");
        }
        URI uri = endpoint(path);
        HttpURLConnection connection = openRequest(uri, "GET", null, null);
        File temporary = null;
        try {
            connection.setRequestProperty("Accept", "image/jpeg, image/png");
            // Non-2xx statuses throw here, before any temporary file exists.
            status(connection, uri);
            String mime = connection.getContentType();
            // Prefix matching lets parameters such as "; charset=..." follow the media type.
            if (mime == null || (!mime.startsWith("image/jpeg") && !mime.startsWith("image/png"))) {
                throw new IOException("此附件不是 JPG 或 PNG 照片，请在团队门户查看");
            }
            temporary = File.createTempFile("site-photo-", ".image", tempDir);
            try (InputStream input = connection.getInputStream();
                 OutputStream output = new FileOutputStream(temporary)) {
                copyMedia(input, output, true);
            }
            connection.disconnect();
            return temporary;
        } catch (Throwable failure) {
            connection.disconnect();
            if (temporary != null) temporary.delete();
            throw failure;
        }
    }


    /**
     * A path ending in "/photo" must be paired with an image type; any other path needs a video
     * type. For example, "/photo" with "video/mp4" is rejected. Photos are capped at 5 MiB and
     * videos at 50 MiB.
     */
    synchronized JSONObject uploadCollectorMedia(
        String path, InputStream source, String mime, String idempotencyKey, String ifMatch
    ) throws IOException {
        String mediaExtension;
        switch (mime == null ? "" : mime) {
            case "image/jpeg": mediaExtension = ".jpg"; break;
            case "image/png": mediaExtension = ".png"; break;
            case "video/mp4": mediaExtension = ".mp4"; break;
            case "video/webm": mediaExtension = ".webm"; break;
            default:
                throw new IOException("支持 JPG、PNG 照片及 MP4、WebM 视频");
        }
        boolean photo = path.endsWith("/photo");
        // mime cannot be null here, because the default branch above already threw for null.
        if (photo != mime.startsWith("image/")) {
            throw new IOException("请选择对应类型的媒体文件");
        }
        URI uri = endpoint(path);
        HttpURLConnection connection =
            openRequest(uri, "POST", idempotencyKey, ifMatch);
        try {
            String boundary = "ego-" + UUID.randomUUID();
            connection.setRequestProperty(
                "Content-Type", "multipart/form-data; boundary=" + boundary);
            connection.setDoOutput(true);
            connection.setChunkedStreamingMode(8192);
            try (OutputStream output = connection.getOutputStream()) {
                String part = "--" + boundary + "\r\n" +
                    "Content-Disposition: form-data; name=\"file\"; " +
                    "filename=\"collector" + mediaExtension + "\"\r\n" +
                    "Content-Type: " + mime + "\r\n\r\n";
                output.write(part.getBytes(StandardCharsets.UTF_8));
                copyMedia(source, output, photo);
                output.write(("\r\n--" + boundary + "--\r\n")
                    .getBytes(StandardCharsets.UTF_8));
            }
            return responseJson(connection, uri);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Unlike downloadSitePhoto, the path is only checked by endpoint, so it must start with /v1/.
     * The expected media kind again comes from a "/photo" suffix. The caller owns and must delete
     * the returned file.
     */
    synchronized File downloadCollectorMedia(String path, File privateDirectory)
        throws IOException {
        URI uri = endpoint(path);
        HttpURLConnection connection = openRequest(uri, "GET", null, null);
        File temporary = null;
        try {
            boolean photo = path.endsWith("/photo");
            connection.setRequestProperty("Accept",
                photo ? "image/*" : "video/*");
            status(connection, uri);
            String mime = connection.getContentType();
            if (mime == null || (photo ? !mime.startsWith("image/")
                : !mime.startsWith("video/"))) {
                throw new IOException("媒体响应格式不正确");
            }
            temporary = File.createTempFile("collector-media-", photo ? ".image" : ".video",
                privateDirectory);
            try (InputStream input = connection.getInputStream();
                 OutputStream output = new FileOutputStream(temporary)) {
                copyMedia(input, output, photo);
            }
            connection.disconnect();
            return temporary;
        } catch (Throwable t) {
            connection.disconnect();
            if (temporary != null) temporary.delete();
            throw t;
        }
    }

    /**
     * The limit is 5,242,880 bytes for photos and 52,428,800 for videos. Counting happens before
     * each write, so the chunk that crosses the limit is never written: a 5,242,881-byte photo
     * fails on its last chunk. An empty source fails after the loop. Neither stream is closed
     * here.
     */
    private static void copyMedia(InputStream source, OutputStream target, boolean photo)
        throws IOException {
        long limit = (photo ? 5L : 50L) * 1024 * 1024;
        long copied = 0L;
        byte[] buffer = new byte[16 * 1024];
        int read;
        while ((read = source.read(buffer)) != -1) {
            copied += read;
            if (copied > limit) {
                throw new IOException(photo ? "照片不能超过 5 MiB" : "视频不能超过 50 MiB");
            }
            target.write(buffer, 0, read);
        }
        if (copied == 0) throw new IOException("选定的媒体文件为空");
    }

    public synchronized Captcha captcha() throws IOException {
        // Passing the previous id as replace_captcha_id tells the server which captcha this
        // request replaces.
        String captchaPath = latestCaptchaId == null
            ? CAPTCHA_PATH
            : CAPTCHA_PATH + "?replace_captcha_id=" + latestCaptchaId;
        JSONObject wrapper = get(captchaPath);
        // get returns null for a 204 response, which cannot hold a captcha.
        if (wrapper == null)
            throw invalidResponse(null, "服务没有返回验证码");
        try {
        JSONObject data = wrapper.getJSONObject("data");
        String id = data.getString("captcha_id");
        String image = data.getString("image_data_url");
        String expiresAt = data.getString("expires_at");
        // The id must be exactly 64 lowercase hex characters, and the image must be a PNG data
        // URL.
        if (!id.matches("[a-f0-9]{64}") || !image.startsWith(PNG_PREFIX) ||
            expiresAt.isEmpty()) {
            throw invalidResponse(wrapper, "验证码响应格式不正确");
        }
        // Malformed Base64 raises IllegalArgumentException, which the catch below maps to
        // INVALID_RESPONSE.
        byte[] bytes = Base64.decode(image.substring(PNG_PREFIX.length()), Base64.DEFAULT);
        // The decoded image must start with the PNG file signature.
        if (bytes.length < 8 || bytes[0] != (byte) 0x89 || bytes[1] != 0x50 ||
            bytes[2] != 0x4E || bytes[3] != 0x47 || bytes[4] != 0x0D ||
            bytes[5] != 0x0A || bytes[6] != 0x1A || bytes[7] != 0x0A) {
            throw invalidResponse(wrapper, "验证码图片格式不正确");
        }
        // State changes only after every check passes, so a rejected response leaves the previous
        // captcha in force.
        latestCaptchaId = id;
        captchaSubmitted = false;
        return new Captcha(id, bytes, expiresAt);
        } catch (JSONException | IllegalArgumentException invalid) {
            throw invalidResponse(wrapper, "验证码响应格式不正确");
        }
    }

    /**
     * Succeeds only when the response data has context "partner", a non-empty account_id, and a
     * session cookie has been stored. Otherwise any session cookie is removed and INVALID_RESPONSE
     * is thrown.
     */
    public synchronized JSONObject login(
        String username, String password, String captchaId, String captchaCode)
        throws IOException {
        // Because captchaId must equal latestCaptchaId, calling login before any captcha() always
        // fails here.
        if (username == null || username.trim().isEmpty() || password == null || password.isEmpty() ||
            captchaId == null || !captchaId.equals(latestCaptchaId) ||
            captchaCode == null || captchaCode.trim().isEmpty()) {
            throw new ApiException(0, "LOGIN_INPUT_REQUIRED", "请输入账号、密码和当前验证码", "", 0);
        }
        if (captchaSubmitted) {
            throw new ApiException(0, "CAPTCHA_REFRESH_REQUIRED", "请刷新验证码后重新登录", "", 0);
        }
        // Set before the network call, so even a timeout or a wrong password uses up this captcha.
        captchaSubmitted = true;
        JSONObject response;
        try {
            JSONObject body = new JSONObject()
                .put("username", username.trim())
                .put("password", password)
                .put("captcha_id", captchaId)
                .put("captcha_code", captchaCode.trim());
            response = post(LOGIN_PATH, body);
            JSONObject session = response == null ? null : response.optJSONObject("data");
            boolean strictSession = session != null &&
                "partner".equals(session.optString("context")) &&
                !session.optString("account_id").isEmpty();
            if (!strictSession || !hasSessionCookie()) {
                clearSessionCookie();
                throw invalidResponse(response, "登录会话未建立，请刷新验证码后重试");
            }
            return response;
        } catch (JSONException invalid) {
            throw new ApiException(0, "LOGIN_INPUT_INVALID", "登录输入格式不正确", "", 0);
        }
    }
    /**
     * The DELETE runs first. If it throws, the lines below are skipped and cookies and captcha
     * state remain; for a 401, status() has already removed the session cookie.
     */
    public synchronized void logout() throws IOException {
        request("DELETE", LOGIN_PATH, null, null, null);
        cookies.getCookieStore().removeAll();
        latestCaptchaId = null;
        captchaSubmitted = false;
    }
    /**
     * With a body, the exact UTF-8 byte count sets a fixed length. For example, {"a":"é"} is 9
     * characters but 10 bytes. A null body sends no Content-Type.
     */
    private JSONObject request(
        String method, String path, JSONObject body, String idempotencyKey, String ifMatch)
        throws IOException {
        URI uri = endpoint(path);
        HttpURLConnection connection =
            openRequest(uri, method, idempotencyKey, ifMatch);
        try {
            if (body != null) {
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(bytes);
                }
            }
            return responseJson(connection, uri);
        } finally {
            connection.disconnect();
        }
    }

    private HttpURLConnection openRequest(
        URI uri, String method, String idempotencyKey, String ifMatch) throws IOException {
        // Redirects are not followed, so a 3xx reaches status() and is thrown as an error. Connect
        // and read timeouts are 8 and 20 seconds.
        HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        connection.setRequestMethod(method);
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(8_000);
        connection.setReadTimeout(20_000);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("X-EGO-Context", "partner");
        connection.setRequestProperty("X-EGO-Client", "app");
        // CookieManager.get returns the matching cookies under the "Cookie" key, and they are
        // joined into one header.
        List<String> sessionCookieHeader = cookies.get(uri, Collections.emptyMap())
            .get("Cookie");
        if (sessionCookieHeader != null && !sessionCookieHeader.isEmpty()) {
            connection.setRequestProperty("Cookie", String.join("; ", sessionCookieHeader));
        }
        if (idempotencyKey != null) {
            connection.setRequestProperty("Idempotency-Key", idempotencyKey);
        }
        if (ifMatch != null) connection.setRequestProperty("If-Match", ifMatch);
        return connection;
    }

    /**
     * A 204 returns null, which the JSON callers must handle. A response ETag is copied into the
     * returned object under "etag", where it is available for a later If-Match. A non-JSON 2xx
     * body keeps its real status in the exception.
     */
    private JSONObject responseJson(HttpURLConnection connection, URI uri) throws IOException {
        int code = status(connection, uri);
        if (code == 204) return null;
        try (InputStream input = connection.getInputStream()) {
            JSONObject response = new JSONObject(readText(input));
            String etag = connection.getHeaderField("ETag");
            if (etag != null) response.put("etag", etag);
            return response;
        } catch (JSONException invalid) {
            throw new ApiException(
                code, "INVALID_RESPONSE", "服务返回的响应格式不正确",
                validRequestId(connection.getHeaderField("X-Request-ID")), 0);
        }
    }

    /**
     * Cookies from any non-3xx response are stored, including error responses. A 401 from any path
     * except the login path clears the session cookie. Every non-2xx status is thrown; for
     * example, a 302 stores nothing and throws HTTP_302 through apiError.
     */
    private int status(HttpURLConnection connection, URI uri) throws IOException {
        int code = connection.getResponseCode();
        if (code < 300 || code >= 400) cookies.put(uri, connection.getHeaderFields());
        if (code == 401 && !LOGIN_PATH.equals(uri.getPath())) clearSessionCookie();
        if (code < 200 || code >= 300) {
            throw apiError(
                connection, code, validRequestId(connection.getHeaderField("X-Request-ID")));
        }
        return code;
    }

    /**
     * The path must be relative, carry no authority or fragment, and start with "/v1/"; a query is
     * allowed, which captcha() relies on. For example, "//host/v1/x" is rejected because it has an
     * authority. The local URISyntaxException lets both failure kinds share one catch.
     */
    private URI endpoint(String path) throws ApiException {
        if (baseUri == null)
            throw new ApiException(0, "SERVER_NOT_CONFIGURED", "尚未配置服务器地址", "", 0);
        try {
            URI relative = new URI(path);
            if (relative.isAbsolute() || relative.getRawAuthority() != null ||
                relative.getRawFragment() != null || !path.startsWith("/v1/")) {
                throw new URISyntaxException("", "Not a local v1 API path");
            }
            return baseUri.resolve(relative);
        } catch (URISyntaxException invalid) {
            throw new ApiException(0, "INVALID_API_PATH", "接口地址格式无效", "", 0);
        }
    }

    /**
     * Either of the two session cookie names counts, but only with a non-empty value.
     */
    private boolean hasSessionCookie() {
        for (HttpCookie cookie : cookies.getCookieStore().getCookies()) {
            if (isSessionCookie(cookie) && !cookie.getValue().isEmpty()) return true;
        }
        return false;
    }

    /**
     * Removes both session cookie names as stored against baseUri, leaving other cookies in place.
     */
    private void clearSessionCookie() {
        // A copy: the JDK's store (the host's) hands out a live view, which remove would break.
        for (HttpCookie cookie : List.copyOf(cookies.getCookieStore().getCookies())) {
            if (isSessionCookie(cookie))
                cookies.getCookieStore().remove(baseUri, cookie);
        }
    }

    private static boolean isSessionCookie(HttpCookie cookie) {
        return "ego_partner_session".equals(cookie.getName()) ||
            "ego_production_partner_session".equals(cookie.getName());
    }

    /**
     * A null stream gives "", which makes the JSONObject constructor throw JSONException in the
     * callers. The size test subtracts so the sum can never overflow: exactly 16 MiB is accepted,
     * and one byte more is rejected.
     */
    private static String readText(InputStream input) throws IOException {
        if (input == null) return "";
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            if (read > MAX_RESPONSE_BYTES - output.size()) {
                throw new ApiException(0, "RESPONSE_LIMIT", "服务响应超过可读取大小", "", 0);
            }
            output.write(buffer, 0, read);
        }
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }
    /**
     * Defaults are HTTP_<status> and a generic message. Retry-After counts only as 1 to 9 digits,
     * which always fit an int; an HTTP-date value gives 0. A server code replaces the default only
     * if it is 1–80 uppercase letters, digits or underscores. A message replaces it only if
     * non-blank and at most 512 characters. For example, a 429 with Retry-After "30" and error
     * code RATE_LIMITED yields status 429, code RATE_LIMITED, the default message and
     * retryAfterSeconds 30.
     */
    private static ApiException apiError(HttpURLConnection connection, int status, String requestId)
        throws IOException {
        String code = "HTTP_" + status;
        String message = "请求未完成（HTTP " + status + "）";
        String retry = connection.getHeaderField("Retry-After");
        int retryAfter = retry != null && retry.matches("[0-9]{1,9}")
            ? Integer.parseInt(retry) : 0;
        try (InputStream error = connection.getErrorStream()) {
            JSONObject wrapper = new JSONObject(readText(error));
            JSONObject errorBody = wrapper.optJSONObject("error");
            if (errorBody != null) {
                String rawCode = errorBody.optString("code");
                String rawMessage = errorBody.optString("message").trim();
                if (rawCode.matches("[A-Z0-9_]{1,80}")) code = rawCode;
                if (!rawMessage.isEmpty() && rawMessage.length() <= 512) message = rawMessage;
            }
            // The X-Request-ID header wins, and meta.request_id from the body is used only when
            // the header is absent or invalid.
            if (requestId.isEmpty()) requestId = responseRequestId(wrapper);
        } catch (JSONException ignored) {
            // A non-JSON error body keeps the status-specific default message.
        }
        return new ApiException(status, code, message, requestId, retryAfter);
    }
    /**
     * Status 0 marks a 2xx body that this client rejected.
     */
    private static ApiException invalidResponse(JSONObject wrapper, String message) {
        return new ApiException(0, "INVALID_RESPONSE", message, responseRequestId(wrapper), 0);
    }

    private static String responseRequestId(JSONObject wrapper) {
        if (wrapper == null) return "";
        JSONObject meta = wrapper.optJSONObject("meta");
        return meta == null ? "" : validRequestId(meta.optString("request_id"));
    }

    /**
     * Accepts only 1–64 letters, digits, underscores or hyphens, and returns "" otherwise, so any
     * request id in an exception stays short and plain.
     */
    private static String validRequestId(String requestId) {
        return requestId == null || !requestId.matches("[A-Za-z0-9_-]{1,64}") ? "" : requestId;
    }

    /**
     * Holds a validated captcha. imageBytes is the decoded array itself, not a copy.
     */
    public static final class Captcha {
        public final String id;
        public final byte[] imageBytes;
        public final String expiresAt;

        private Captcha(String id, byte[] imageBytes, String expiresAt) {
            this.id = id;
            this.imageBytes = imageBytes;
            this.expiresAt = expiresAt;
        }
    }

    /**
     * status is the HTTP code when one applies and 0 for errors raised locally. requestId is ""
     * when no valid id was found, and retryAfterSeconds is 0 when the server gave no usable value.
     */
    public static final class ApiException extends IOException {
        public final int status;
        public final String code;
        public final String requestId;
        public final int retryAfterSeconds;

        private ApiException(int status, String code, String message, String requestId,
            int retryAfterSeconds) {
            super(message);
            this.status = status;
            this.code = code;
            this.requestId = requestId;
            this.retryAfterSeconds = retryAfterSeconds;
        }
    }
}

// Stand-in for the team portal server: collectors, my and team recordings, custodies, accounts and requests.
package portal;

import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import portal.PortalServer.Failure;
import portal.PortalServer.Part;
import portal.PortalServer.Request;
import portal.PortalServer.Response;

/**
 * Reads the core's seed sections collectors, recordings, accounts, tasks, devices, device_models,
 * projects and teams; its own are collector_media (seeded uploads), recording_outcomes (failed
 * clips by submission_id), custodies and partner_requests. Every list is scoped to the caller's team.
 */
final class TeamRoutes {
    private static final String COLLECTORS = "/v1/partner/team/collectors";
    private static final String REQUESTS = "/v1/partner/requests";
    private static final String PREVIEW_CONTENT = "/v1/partner/preview-objects/{object_id}/content";
    /** How long a clip-preview grant (and its URL) stays valid. */
    private static final long GRANT_MINUTES = 10;
    /** A few bytes of an MP4 (ftyp and an empty mdat box) served for every preview object. */
    private static final byte[] PREVIEW_MP4 = {
        0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
        'i', 's', 'o', 'm', 'm', 'p', '4', '1', 0, 0, 0, 8, 'm', 'd', 'a', 't'
    };

    private final PortalServer server;
    /** Preview grants by token: the object they open and when they end. */
    private final Map<String, Grant> grants = new HashMap<>();

    private TeamRoutes(PortalServer server) { this.server = server; }

    static void register(PortalServer server) {
        TeamRoutes team = new TeamRoutes(server);
        try { team.seedMedia(); }
        catch (JSONException invalid) { throw new IllegalStateException("portal-seed.json: collector_media", invalid); }
        server.route("GET", COLLECTORS, team::collectors);
        server.route("POST", COLLECTORS, team::createCollector);
        server.route("PATCH", COLLECTORS + "/{id}", team::updateCollector);
        server.route("POST", COLLECTORS + "/{id}/photo", request -> team.uploadMedia(request, "photo"));
        server.route("POST", COLLECTORS + "/{id}/video", request -> team.uploadMedia(request, "video"));
        server.route("GET", COLLECTORS + "/{id}/photo", request -> team.media(request, "photo"));
        server.route("GET", COLLECTORS + "/{id}/video", request -> team.media(request, "video"));
        for (String scope : new String[]{"me", "team"}) {
            String base = "/v1/partner/" + scope + "/execution-recordings";
            boolean mine = "me".equals(scope);
            server.route("GET", base, request -> team.recordings(request, mine));
            server.route("GET", base + "/{segment_id}", request -> team.recording(request, mine));
            server.route("GET", base + "/{segment_id}/outcomes/{ordinal}/original-preview",
                request -> team.previewGrant(request, mine));
        }
        server.publicRoute("GET", PREVIEW_CONTENT, team::previewContent);
        server.route("GET", "/v1/partner/team/custodies", team::custodies);
        server.route("GET", "/v1/partner/team/accounts", team::accounts);
        server.route("GET", REQUESTS, team::requests);
        server.route("POST", REQUESTS, team::createRequest);
        server.route("GET", REQUESTS + "/{id}", team::requestDetail);
        server.route("POST", REQUESTS + "/{id}:submit", team::submitRequest);
    }

    // ---- collectors ----

    /** Seeded media (collector_media: collector_id, kind photo or video, content_type, base64 data) become kept uploads. */
    private void seedMedia() throws JSONException {
        for (JSONObject media : server.select("collector_media", row -> true)) {
            JSONObject row = server.find("collectors", media.getString("collector_id"));
            if (row == null) continue;
            row.put(media.getString("kind") + "_blob",
                server.storeBlob(Base64.getDecoder().decode(media.getString("data")), media.getString("content_type")));
        }
    }

    private Response collectors(Request request) throws JSONException {
        String state = request.queryText("state");
        String q = request.queryText("q");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject row : teamRows(request, "collectors")) {
            if ((state.isEmpty() || state.equals(row.optString("state"))) && PortalServer.matches(row, q, "name"))
                rows.add(collectorView(row));
        }
        return Response.page(request, newestFirst(rows, "created_at"), 25);
    }

    private Response createCollector(Request request) throws Exception {
        request.requireLeader();
        return server.idempotent(request, r -> {
            JSONObject body = r.body();
            JSONObject row = new JSONObject()
                .put("id", PortalServer.newId())
                .put("team_id", r.teamId())
                .put("state", "ACTIVE")
                .put("row_version", 1)
                .put("created_at", PortalServer.now())
                .put("updated_at", PortalServer.now());
            applyProfile(row, body, true);
            server.rows("collectors").put(row);
            JSONObject view = collectorView(row);
            return Response.data(201, view).etag(view);
        });
    }

    private Response updateCollector(Request request) throws Exception {
        request.requireLeader();
        return server.idempotent(request, r -> {
            JSONObject row = teamRow(r, "collectors", r.param("id"));
            server.checkIfMatch(r, row);
            JSONObject body = r.body();
            applyProfile(row, body, false);
            // Only null is taken for the media URLs: it removes the kept upload.
            for (String kind : new String[]{"photo", "video"}) {
                if (body.has(kind + "_url") && body.isNull(kind + "_url")) row.remove(kind + "_blob");
            }
            server.bump(row);
            JSONObject view = collectorView(row);
            return Response.data(view).etag(view);
        });
    }

    /** name (1 to 200 characters), height_cm and weight_kg (numbers above 0); all required on create. */
    private static void applyProfile(JSONObject row, JSONObject body, boolean create) throws JSONException {
        if (create || body.has("name")) {
            String name = body.optString("name").trim();
            int length = name.codePointCount(0, name.length());
            if (length < 1 || length > 200)
                throw PortalServer.failure(422, "VALIDATION_FAILED", "请填写 1 到 200 字的姓名");
            row.put("name", name);
        }
        for (String field : new String[]{"height_cm", "weight_kg"}) {
            if (!create && !body.has(field)) continue;
            Object value = body.opt(field);
            if (!(value instanceof Number) || ((Number) value).doubleValue() <= 0)
                throw PortalServer.failure(422, "VALIDATION_FAILED", "身高和体重须为大于 0 的数字");
            row.put(field, value);
        }
    }

    /** Multipart field "file": JPG or PNG up to 5 MiB for a photo, MP4 or WebM up to 50 MiB for a video. */
    private Response uploadMedia(Request request, String kind) throws Exception {
        request.requireLeader();
        Part file = request.part("file");
        if (file == null || file.bytes.length == 0)
            throw PortalServer.failure(422, "FILE_REQUIRED", "请选择要上传的文件");
        String type = file.contentType == null ? "" : file.contentType;
        boolean photo = "photo".equals(kind);
        boolean accepted = photo ? type.equals("image/jpeg") || type.equals("image/png")
            : type.equals("video/mp4") || type.equals("video/webm");
        if (!accepted)
            throw PortalServer.failure(415, "UNSUPPORTED_MEDIA_TYPE", photo ? "照片须为 JPG 或 PNG" : "视频须为 MP4 或 WebM");
        if (file.bytes.length > (photo ? 5L : 50L) * 1024 * 1024)
            throw PortalServer.failure(413, "FILE_TOO_LARGE", photo ? "照片不能超过 5 MiB" : "视频不能超过 50 MiB");
        // A repeat of the same file under the same key answers as the first time.
        return server.idempotent(request, r -> {
            JSONObject row = teamRow(r, "collectors", r.param("id"));
            server.checkIfMatch(r, row);
            row.put(kind + "_blob", server.storeBlob(file.bytes, type));
            server.bump(row);
            JSONObject view = collectorView(row);
            return Response.data(view).etag(view);
        });
    }

    private Response media(Request request, String kind) throws JSONException {
        JSONObject row = teamRow(request, "collectors", request.param("id"));
        String blobId = row.optString(kind + "_blob");
        if (blobId.isEmpty()) throw PortalServer.failure(404, "NOT_FOUND", "未上传" + ("photo".equals(kind) ? "照片" : "视频"));
        PortalServer.Blob blob = server.blob(blobId);
        return Response.bytes(blob.contentType, blob.bytes);
    }

    private static JSONObject collectorView(JSONObject row) throws JSONException {
        JSONObject view = new JSONObject();
        for (String field : new String[]{"id", "name", "height_cm", "weight_kg", "state", "row_version", "created_at", "updated_at"})
            view.put(field, row.opt(field));
        String path = COLLECTORS + "/" + row.optString("id");
        view.put("photo_url", row.has("photo_blob") ? path + "/photo" : JSONObject.NULL);
        view.put("video_url", row.has("video_blob") ? path + "/video" : JSONObject.NULL);
        return view;
    }

    // ---- recordings ----

    /**
     * Own recordings (uploaded by this account) or, for leaders, the team's. q looks in the ids
     * and names; project_id, quality_state and from_time / until_time (on verified_at, until
     * exclusive) narrow the list.
     */
    private Response recordings(Request request, boolean mine) throws JSONException {
        if (!mine) request.requireLeader();
        String q = request.queryText("q");
        String project = request.queryText("project_id");
        String quality = request.queryText("quality_state");
        OffsetDateTime from = instant(request, "from_time");
        OffsetDateTime until = instant(request, "until_time");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject stored : visibleRecordings(request, mine)) {
            JSONObject row = recordingView(stored, false);
            if (!PortalServer.matches(row, q, "segment_id", "submission_id", "recording_name",
                "task_name", "task_item_name", "name")) continue;
            if (!project.isEmpty() && !project.equals(row.optString("project_id"))) continue;
            if (!quality.isEmpty() && !quality.equals(row.optString("raw_quality_state"))) continue;
            if (from != null || until != null) {
                String verified = text(row, "verified_at");
                if (verified.isEmpty()) continue;
                OffsetDateTime at = OffsetDateTime.parse(verified);
                if (from != null && at.isBefore(from)) continue;
                if (until != null && !at.isBefore(until)) continue;
            }
            rows.add(row);
        }
        return Response.page(request, newestFirst(rows, "submitted_at"), 25);
    }

    /**
     * One recording by segment: the submission named by submission_id, or the segment's latest.
     * The ETag names that submission's current result, which the preview grants repeat.
     */
    private Response recording(Request request, boolean mine) throws JSONException {
        if (!mine) request.requireLeader();
        JSONObject row = submission(request, mine);
        return Response.data(recordingView(row, true)).header("ETag", resultTag(row));
    }

    /**
     * Grants to play original footage of one failed clip: each object_id must be in that outcome's
     * original_preview, else the result has changed (409). Answers data.objects[] and expires_at,
     * with the recording's ETag.
     */
    private Response previewGrant(Request request, boolean mine) throws JSONException {
        if (!mine) request.requireLeader();
        JSONObject row = submission(request, mine);
        List<String> objectIds = queryValues(request, "object_id");
        if (objectIds.isEmpty()) throw PortalServer.failure(400, "INVALID_QUERY", "缺少 object_id");
        JSONObject outcome = null;
        JSONArray outcomes = outcomes(row);
        for (int i = 0; outcomes != null && i < outcomes.length(); i++) {
            if (String.valueOf(outcomes.getJSONObject(i).optInt("ordinal")).equals(request.param("ordinal")))
                outcome = outcomes.getJSONObject(i);
        }
        if (outcome == null) throw changed();
        OffsetDateTime expires = OffsetDateTime.now(ZoneOffset.UTC).plusMinutes(GRANT_MINUTES);
        JSONArray objects = new JSONArray();
        for (String objectId : objectIds) {
            JSONObject source = null;
            JSONArray preview = outcome.optJSONArray("original_preview");
            for (int i = 0; preview != null && i < preview.length(); i++) {
                if (preview.getJSONObject(i).optString("object_id").equals(objectId)) source = preview.getJSONObject(i);
            }
            if (source == null) throw changed();
            String token = PortalServer.randomHex(24);
            grants.put(token, new Grant(objectId, expires));
            JSONObject object = new JSONObject()
                .put("object_id", objectId)
                .put("view_code", source.getString("view_code"))
                .put("time_offset_ms", source.getLong("start_ms"))
                .put("url", server.baseUrl() + PREVIEW_CONTENT.replace("{object_id}", objectId) + "?grant=" + token);
            if (source.has("duration_ms")) object.put("preview_duration_ms", source.getLong("duration_ms"));
            objects.put(object);
        }
        return Response.data(new JSONObject().put("objects", objects).put("expires_at", PortalServer.time(expires)))
            .header("ETag", resultTag(row));
    }

    /** The footage behind a grant URL (no session: the grant is the key), until the grant ends. */
    private Response previewContent(Request request) throws JSONException {
        Grant grant = grants.get(request.queryText("grant"));
        if (grant == null || !grant.objectId.equals(request.param("object_id"))
            || !OffsetDateTime.now(ZoneOffset.UTC).isBefore(grant.expiresAt))
            throw PortalServer.failure(403, "GRANT_INVALID", "预览授权无效或已到期");
        return Response.bytes("video/mp4", PREVIEW_MP4);
    }

    private List<JSONObject> visibleRecordings(Request request, boolean mine) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject row : teamRows(request, "recordings")) {
            if (!mine || request.accountId().equals(row.optString("uploader_account_id"))) rows.add(row);
        }
        return rows;
    }

    private JSONObject submission(Request request, boolean mine) throws JSONException {
        String segment = request.param("segment_id").toLowerCase(java.util.Locale.ROOT);
        String submissionId = request.queryText("submission_id");
        JSONObject latest = null;
        for (JSONObject row : visibleRecordings(request, mine)) {
            if (!segment.equals(row.optString("segment_id"))) continue;
            if (!submissionId.isEmpty()) {
                if (submissionId.equalsIgnoreCase(row.optString("submission_id"))) return row;
            } else if (latest == null || at(row, "submitted_at").isAfter(at(latest, "submitted_at"))) {
                latest = row;
            }
        }
        if (latest == null) throw PortalServer.failure(404, "NOT_FOUND", "录制不存在或无权查看");
        return latest;
    }

    /**
     * A recording with the names the app shows: task (task_name and task_item_name, or name),
     * project, device, collector and uploader; the detail adds its outcomes.
     */
    private JSONObject recordingView(JSONObject row, boolean detail) throws JSONException {
        JSONObject view = PortalServer.copy(row);
        view.remove("team_id");
        JSONObject task = server.find("tasks", row.optString("task_id"));
        if (task != null) {
            for (String field : new String[]{"task_name", "task_item_name", "name", "project_id"})
                if (task.has(field)) view.put(field, task.get(field));
            JSONObject project = server.find("projects", task.optString("project_id"));
            if (project != null) view.put("project_name", project.optString("name"));
        }
        JSONObject device = server.find("devices", row.optString("device_id"));
        if (device != null) {
            view.put("device_key", device.optString("device_key"))
                .put("device_name", device.optString("display_name"))
                .put("asset_code", device.optString("asset_code"))
                .put("hardware_serial", device.optString("hardware_serial"));
        }
        JSONObject collector = server.find("collectors", row.optString("collector_id"));
        if (collector != null) view.put("collector_name", collector.optString("name"));
        JSONObject uploader = server.account(row.optString("uploader_account_id"));
        if (uploader != null) view.put("uploader_name", uploader.optString("display_name"));
        if (detail) view.put("outcomes", outcomes(row));
        return view;
    }

    /** The failed clips of a submission (recording_outcomes), [] when it has none. */
    private JSONArray outcomes(JSONObject row) {
        for (JSONObject entry : server.select("recording_outcomes",
            entry -> entry.optString("submission_id").equals(row.optString("submission_id")))) {
            JSONArray outcomes = entry.optJSONArray("outcomes");
            if (outcomes != null) return outcomes;
        }
        return new JSONArray();
    }

    private static String resultTag(JSONObject row) {
        return "\"" + row.optString("submission_id") + "." + row.optLong("row_version") + "\"";
    }

    private static Failure changed() {
        return PortalServer.failure(409, "OUTCOME_CHANGED", "当前片段已变化或不可访问。请关闭预览并查看最新质检结果。");
    }

    // ---- custodies and accounts ----

    /** The team's device custodies; state=current keeps those not yet returned. q looks in the device fields. */
    private Response custodies(Request request) throws JSONException {
        request.requireLeader();
        String state = request.queryText("state");
        String q = request.queryText("q");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject row : teamRows(request, "custodies")) {
            if ("current".equals(state) && !row.isNull("returned_at")) continue;
            JSONObject view = custodyView(row);
            if (PortalServer.matches(view, q, "hardware_serial", "asset_code", "device_key", "device_name", "model_code", "model_name"))
                rows.add(view);
        }
        return Response.page(request, newestFirst(rows, "issued_at"), 25);
    }

    /** A custody with its device's identity, model, team and project names. */
    private JSONObject custodyView(JSONObject row) throws JSONException {
        JSONObject view = PortalServer.copy(row);
        view.remove("team_id");
        JSONObject device = server.find("devices", row.optString("device_id"));
        if (device != null) {
            view.put("device_key", device.optString("device_key"))
                .put("device_name", device.optString("display_name"))
                .put("hardware_serial", device.optString("hardware_serial"))
                .put("asset_code", device.optString("asset_code"))
                .put("model_id", device.optString("model_id"))
                .put("model_code", device.optString("model_code"));
            JSONObject model = server.find("device_models", device.optString("model_id"));
            if (model != null) view.put("model_name", model.optString("name"));
        }
        JSONObject team = server.find("teams", row.optString("team_id"));
        if (team != null) view.put("team_name", team.optString("name"));
        JSONObject project = server.find("projects", row.optString("project_id"));
        if (project != null) view.put("project_name", project.optString("name"));
        return view;
    }

    /** The team's portal accounts (the core's accounts section), without their credentials. */
    private Response accounts(Request request) throws JSONException {
        request.requireLeader();
        String q = request.queryText("q");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject row : teamRows(request, "accounts")) {
            JSONObject view = accountView(row);
            if (PortalServer.matches(view, q, "display_name", "login_name")) rows.add(view);
        }
        return Response.page(request, rows, 25);
    }

    private static JSONObject accountView(JSONObject row) throws JSONException {
        JSONObject view = new JSONObject()
            .put("id", row.optString("id"))
            .put("display_name", row.optString("display_name"))
            .put("login_name", row.optString("login_name", row.optString("username")))
            .put("portal_role", row.optString("portal_role"))
            .put("state", row.optString("state", "ACTIVE"))
            .put("row_version", row.optLong("row_version", 1));
        if (row.has("upload_enabled")) view.put("upload_enabled", row.get("upload_enabled"));
        return view;
    }

    // ---- requests ----

    private Response requests(Request request) throws JSONException {
        request.requireLeader();
        String type = request.queryText("request_type");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject row : teamRows(request, "partner_requests")) {
            if (type.isEmpty() || type.equals(row.optString("request_type"))) rows.add(requestView(row));
        }
        return Response.page(request, newestFirst(rows, "created_at"), 25);
    }

    private Response requestDetail(Request request) throws JSONException {
        request.requireLeader();
        JSONObject view = requestView(teamRow(request, "partner_requests", request.param("id")));
        return Response.data(view).etag(view);
    }

    /**
     * A DRAFT account request of this account. ACCOUNT_CREATE takes payload display_name,
     * username (not yet in use) and portal_role; ACCOUNT_CHANGE takes account_id (a team account),
     * target_row_version (its current version, else 409) and requested_state.
     */
    private Response createRequest(Request request) throws Exception {
        request.requireLeader();
        return server.idempotent(request, r -> {
            JSONObject body = r.body();
            String type = body.optString("request_type");
            String title = body.optString("title").trim();
            JSONObject payload = body.optJSONObject("payload");
            if (!"ACCOUNT_CREATE".equals(type) && !"ACCOUNT_CHANGE".equals(type))
                throw PortalServer.failure(422, "VALIDATION_FAILED", "不支持的申请类型");
            if (title.isEmpty() || payload == null)
                throw PortalServer.failure(422, "VALIDATION_FAILED", "申请标题和内容不能为空");
            String projectId = body.optString("project_id");
            JSONObject project = server.find("projects", projectId);
            JSONObject team = server.find("teams", r.teamId());
            JSONArray teamProjects = team == null ? new JSONArray() : team.optJSONArray("project_ids");
            boolean ours = false;
            for (int i = 0; teamProjects != null && i < teamProjects.length(); i++)
                ours |= projectId.equals(teamProjects.optString(i));
            if (project == null || !ours)
                throw PortalServer.failure(422, "VALIDATION_FAILED", "请选择当前团队可访问的项目");
            String reason = payload.optString("reason").trim();
            if (reason.codePointCount(0, reason.length()) < 3)
                throw PortalServer.failure(422, "VALIDATION_FAILED", "请至少填写 3 个字的申请说明");
            if ("ACCOUNT_CREATE".equals(type)) {
                String username = payload.optString("username");
                if (payload.optString("display_name").trim().isEmpty()
                    || !username.matches("(?:[a-z0-9][a-z0-9._-]{2,63}|[\u4e00-\u9fff]{2,3})")
                    || !"CONTRIBUTOR".equals(payload.optString("portal_role")))
                    throw PortalServer.failure(422, "VALIDATION_FAILED", "请填写成员姓名和有效的账号");
                for (JSONObject account : server.select("accounts", row -> true)) {
                    if (username.equals(account.optString("login_name", account.optString("username"))))
                        throw PortalServer.failure(409, "USERNAME_TAKEN", "该账号已被使用");
                }
            } else {
                JSONObject target = server.find("accounts", payload.optString("account_id"));
                if (target == null || !r.teamId().equals(target.optString("team_id")))
                    throw PortalServer.failure(422, "VALIDATION_FAILED", "成员不存在或不属于当前团队");
                if (payload.optLong("target_row_version") != target.optLong("row_version", 1))
                    throw PortalServer.failure(409, "VERSION_CONFLICT", "成员账号已更新，请刷新后重试");
                String requested = payload.optString("requested_state");
                if (!"ACTIVE".equals(requested) && !"SUSPENDED".equals(requested))
                    throw PortalServer.failure(422, "VALIDATION_FAILED", "不支持的账号状态");
            }
            String now = PortalServer.now();
            JSONObject row = new JSONObject()
                .put("id", PortalServer.newId())
                .put("team_id", r.teamId())
                .put("project_id", projectId)
                .put("request_type", type)
                .put("title", title)
                .put("approval_state", "DRAFT")
                .put("applicant_account_id", r.accountId())
                .put("current_revision", new JSONObject().put("revision_no", 1).put("payload", payload).put("created_at", now))
                .put("execution", JSONObject.NULL)
                .put("row_version", 1)
                .put("created_at", now)
                .put("updated_at", now);
            server.rows("partner_requests").put(row);
            JSONObject view = requestView(row);
            return Response.data(201, view).etag(view);
        });
    }

    /** Sends a DRAFT for approval: only its applicant, with If-Match naming its current version. */
    private Response submitRequest(Request request) throws Exception {
        request.requireLeader();
        return server.idempotent(request, r -> {
            JSONObject row = teamRow(r, "partner_requests", r.param("id"));
            if (!r.accountId().equals(row.optString("applicant_account_id")))
                throw PortalServer.failure(403, "FORBIDDEN", "只有申请人可以提交此申请");
            server.checkIfMatch(r, row);
            if (!"DRAFT".equals(row.optString("approval_state")))
                throw PortalServer.failure(409, "INVALID_STATE", "申请已提交，无需重复提交");
            row.put("approval_state", "SUBMITTED").put("submitted_at", PortalServer.now());
            server.bump(row);
            JSONObject view = requestView(row);
            return Response.data(view).etag(view);
        });
    }

    private static JSONObject requestView(JSONObject row) throws JSONException {
        JSONObject view = PortalServer.copy(row);
        view.remove("team_id");
        return view;
    }

    // ---- helpers ----

    /** Rows of a section that belong to the caller's team. */
    private List<JSONObject> teamRows(Request request, String section) {
        String team = request.teamId();
        return server.select(section, row -> team.equals(row.optString("team_id")));
    }

    /** The caller's team's row by id, or 404 (another team's row is not shown either). */
    private JSONObject teamRow(Request request, String section, String id) {
        JSONObject row = server.require(section, id);
        if (!request.teamId().equals(row.optString("team_id")))
            throw PortalServer.failure(404, "NOT_FOUND", "记录不存在或无权查看");
        return row;
    }

    /** Sorted by an ISO-8601 time field, newest first (stable for equal times). */
    private static List<JSONObject> newestFirst(List<JSONObject> rows, String field) {
        rows.sort(Comparator.comparing((JSONObject row) -> at(row, field)).reversed());
        return rows;
    }

    /** An ISO-8601 time field as an instant, the earliest one when missing. */
    private static java.time.Instant at(JSONObject row, String field) {
        String value = text(row, field);
        return value.isEmpty() ? java.time.Instant.MIN : OffsetDateTime.parse(value).toInstant();
    }

    /** A field as text, "" when missing or JSON null. */
    private static String text(JSONObject row, String field) {
        return row.isNull(field) ? "" : row.optString(field);
    }

    private static OffsetDateTime instant(Request request, String name) {
        String value = request.queryText(name);
        if (value.isEmpty()) return null;
        try { return OffsetDateTime.parse(value); }
        catch (java.time.format.DateTimeParseException e) {
            throw PortalServer.failure(400, "INVALID_QUERY", "参数 " + name + " 无效");
        }
    }

    /** Every value of a repeated query parameter, decoded. */
    private static List<String> queryValues(Request request, String name) {
        List<String> values = new ArrayList<>();
        String raw = request.exchange().getRequestURI().getRawQuery();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0 || !name.equals(pair.substring(0, eq))) continue;
            String value = java.net.URLDecoder.decode(pair.substring(eq + 1).replace("+", "%2B"), StandardCharsets.UTF_8).trim();
            if (!value.isEmpty()) values.add(value);
        }
        return values;
    }

    private static final class Grant {
        final String objectId;
        final OffsetDateTime expiresAt;

        Grant(String objectId, OffsetDateTime expiresAt) {
            this.objectId = objectId;
            this.expiresAt = expiresAt;
        }
    }
}

// Stand-in for the team portal server: auth, capture, site proposal and device model endpoints.
package portal;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import static portal.PortalServer.copy;
import static portal.PortalServer.failure;
import static portal.PortalServer.json;
import static portal.PortalServer.matches;
import static portal.PortalServer.put;

final class CoreRoutes {
    private static final String UUID_TEXT = "[0-9a-fA-F]{8}(?:-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}";
    private static final long PHOTO_LIMIT = 5L * 1024 * 1024;
    /** 5x7 glyphs of the captcha digits 0-9, one string of 35 cells each. */
    private static final String[] DIGITS = {
        "01110100011001110101110011000101110", "00100011000010000100001000010001110",
        "01110100010000100010001000100011111", "11110000010000101110000010000111110",
        "00010001100101010010111110001000010", "11111100001111000001000011000101110",
        "00110010001000011110100011000101110", "11111000010001000100010000100001000",
        "01110100011000101110100011000101110", "01110100011000101111000010001001100",
    };

    private final PortalServer server;

    private CoreRoutes(PortalServer server) { this.server = server; }

    static void register(PortalServer server) {
        CoreRoutes routes = new CoreRoutes(server);
        // Auth
        server.publicRoute("GET", "/v1/auth/captcha", routes::captcha);
        server.publicRoute("POST", "/v1/auth/sessions", routes::login);
        server.publicRoute("DELETE", "/v1/auth/sessions", routes::logout);
        server.route("GET", "/v1/collection-client/bootstrap", routes::bootstrap);
        server.route("GET", "/v1/partner/context", routes::context);
        // Capture
        server.route("GET", "/v1/collection-client/active-tasks", req -> routes.tasks(req, false));
        server.route("GET", "/v1/collection-client/task-history", req -> routes.tasks(req, true));
        server.route("GET", "/v1/collection-client/active-tasks/{source}/{id}", req -> routes.task(req, false));
        server.route("GET", "/v1/collection-client/task-history/{source}/{id}", req -> routes.task(req, true));
        server.route("GET", "/v1/collection-client/task-history/{source}/{id}/recordings", routes::historyRecordings);
        server.route("GET", "/v1/collection-client/task-history/{source}/{id}/recordings/{segment_id}",
            routes::historyRecording);
        server.route("GET", "/v1/collection-client/assignments/{id}/source-devices",
            req -> routes.sourceDevices(req, "assignment"));
        server.route("GET", "/v1/collection-client/execution-items/{id}/source-devices",
            req -> routes.sourceDevices(req, "execution"));
        server.route("POST", "/v1/collection-client/capture-bindings", routes::createBinding);
        server.route("GET", "/v1/collection-client/capture-bindings/{id}", routes::binding);
        server.route("POST", "/v1/collection-client/capture-bindings/{id}/result", routes::bindingResult);
        server.route("POST", "/v1/collection-client/capture-location-tickets", routes::locationTicket);
        server.route("GET", "/v1/collection-client/device-models", routes::deviceModels);
        // Site proposals
        server.route("GET", "/v1/partner/collection-task-assignments", routes::taskItems);
        server.route("GET", "/v1/partner/business-options/scene_type", req ->
            PortalServer.Response.data(server.rows("scene_types")));
        server.route("GET", "/v1/partner/site-location-proposals", routes::proposals);
        server.route("POST", "/v1/partner/site-location-proposals", req -> server.idempotent(req, routes::createProposal));
        server.route("GET", "/v1/partner/site-location-proposals/{id}", routes::proposal);
        server.route("PUT", "/v1/partner/site-location-proposals/{id}", req -> server.idempotent(req, routes::updateProposal));
        server.route("POST", "/v1/partner/site-location-proposals/{id}:submit",
            req -> server.idempotent(req, r -> routes.proposalAction(r, true)));
        server.route("POST", "/v1/partner/site-location-proposals/{id}:withdraw",
            req -> server.idempotent(req, r -> routes.proposalAction(r, false)));
        server.route("POST", "/v1/partner/site-attachments", req -> server.idempotent(req, routes::upload));
        server.route("GET", "/v1/partner/site-attachments/{id}/content", routes::attachment);
    }

    // ---- auth ----

    private PortalServer.Response captcha(PortalServer.Request req) {
        PortalServer.Captcha captcha = server.newCaptcha(req.query("replace_captcha_id"));
        return PortalServer.Response.data(json(
            "captcha_id", captcha.id,
            "image_data_url", "data:image/png;base64," + Base64.getEncoder().encodeToString(captchaImage(captcha.code)),
            "expires_at", PortalServer.time(captcha.expiresAt)));
    }

    /** The code drawn as 5x7 pixel glyphs, 4 pixels a cell, on a light ground with a few specks. */
    static byte[] captchaImage(String code) {
        int scale = 4, width = 16 + code.length() * 28, height = 44;
        int[] pixels = new int[width * height];
        java.util.Arrays.fill(pixels, 0xEAF2FC);
        java.util.Random noise = new java.util.Random(code.hashCode());
        for (int i = 0; i < 60; i++) pixels[noise.nextInt(pixels.length)] = 0x9FB3C8;
        for (int c = 0; c < code.length(); c++) {
            String glyph = DIGITS[code.charAt(c) - '0'];
            int left = 8 + c * 28 + 2, top = 6 + noise.nextInt(5);
            for (int cell = 0; cell < 35; cell++) {
                if (glyph.charAt(cell) != '1') continue;
                for (int dy = 0; dy < scale; dy++)
                    for (int dx = 0; dx < scale; dx++)
                        pixels[(top + cell / 5 * scale + dy) * width + left + cell % 5 * scale + dx] = 0x203B56;
            }
        }
        return PortalServer.png(width, height, pixels);
    }

    private PortalServer.Response login(PortalServer.Request req) throws Exception {
        JSONObject body = req.body();
        String username = body.optString("username").trim();
        String password = body.optString("password");
        String captchaId = body.optString("captcha_id");
        String code = body.optString("captcha_code");
        if (username.isEmpty() || password.isEmpty() || captchaId.isEmpty() || code.trim().isEmpty())
            throw failure(400, "LOGIN_INPUT_REQUIRED", "请输入账号、密码和图形验证码");
        // The captcha is spent by this attempt whatever its outcome.
        if (!server.spendCaptcha(captchaId, code))
            throw failure(400, "CAPTCHA_INVALID", "图形验证码错误或已失效，请刷新后重试");
        List<JSONObject> named = server.select("accounts", a -> a.optString("login_name").equalsIgnoreCase(username));
        JSONObject account = named.isEmpty() ? null : named.get(0);
        if (account == null || !account.optString("password_sha256").equals(sha256(password)))
            throw failure(401, "INVALID_CREDENTIALS", "账号或密码错误");
        if (!"partner".equals(account.optString("context")))
            throw failure(403, "PARTNER_ACCOUNT_REQUIRED", "此账号不是团队成员账号，请使用团队成员账号登录");
        if (!"ACTIVE".equals(account.optString("state")))
            throw failure(403, "ACCOUNT_DISABLED", "账号已停用，请联系团队负责人");
        String token = server.openSession(account.optString("id"));
        return PortalServer.Response.data(json(
                "context", "partner",
                "account_id", account.optString("id"),
                "login_name", account.optString("login_name"),
                "display_name", account.optString("display_name"),
                "portal_role", account.optString("portal_role")))
            .header("Set-Cookie", PortalServer.SESSION_COOKIE + "=" + token + "; Path=/; Secure; HttpOnly; SameSite=Lax");
    }

    private PortalServer.Response logout(PortalServer.Request req) {
        if (req.sessionToken != null) server.closeSession(req.sessionToken);
        return PortalServer.Response.empty()
            .header("Set-Cookie", PortalServer.SESSION_COOKIE + "=; Path=/; Max-Age=0; Secure; HttpOnly");
    }

    private JSONArray teamProjects(PortalServer.Request req) {
        JSONObject team = server.find("teams", req.teamId());
        JSONArray ids = team == null ? new JSONArray() : team.optJSONArray("project_ids");
        JSONArray out = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            String id = ids.optString(i);
            out.put(json("id", id, "name", server.projectName(id)));
        }
        return out;
    }

    private PortalServer.Response bootstrap(PortalServer.Request req) {
        JSONObject account = req.account();
        return PortalServer.Response.data(json(
            "account_id", account.optString("id"),
            "login_name", account.optString("login_name"),
            "display_name", account.optString("display_name"),
            "portal_role", account.optString("portal_role"),
            "team_id", account.optString("team_id"),
            "project_details", teamProjects(req),
            "server_time", PortalServer.now()));
    }

    private PortalServer.Response context(PortalServer.Request req) {
        JSONObject team = server.find("teams", req.teamId());
        return PortalServer.Response.data(json(
            "context", "partner",
            "account_id", req.accountId(),
            "portal_role", req.role(),
            "team_id", req.teamId(),
            "team_name", team == null ? "" : team.optString("name"),
            "project_options", teamProjects(req)));
    }

    // ---- capture tasks ----

    private JSONObject taskView(JSONObject task, boolean history) {
        JSONObject view = copy(task);
        put(view, history ? "source" : "task_source", task.optString("source"));
        put(view, "project_name", server.projectName(task.optString("project_id")));
        JSONObject site = server.find("sites", task.optString("site_id"));
        if (site != null) {
            put(view, "site_name", site.optString("name"));
            put(view, "site_address", site.optString("address"));
            put(view, "location_snapshot", json(
                "site_name", site.optString("name"),
                "scene_name", task.optString("scene_name"),
                "address", site.optString("address"),
                "location", json("latitude", site.opt("latitude"), "longitude", site.opt("longitude"),
                    "coordinate_system", site.optString("coordinate_system"))));
        }
        if (history) {
            put(view, "recording_count", server.select("recordings",
                r -> r.optString("task_id").equals(task.optString("id"))).size());
        }
        return view;
    }

    private boolean visible(PortalServer.Request req, JSONObject task, boolean history) {
        return task.optString("team_id").equals(req.teamId()) && task.isNull("history_state") != history;
    }

    private PortalServer.Response tasks(PortalServer.Request req, boolean history) {
        String project = req.queryText("project_id");
        String q = req.queryText("q");
        List<JSONObject> mode = server.select("tasks", t -> visible(req, t, history));
        Map<String, JSONObject> projects = new LinkedHashMap<>();
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject task : mode) {
            String projectId = task.optString("project_id");
            projects.putIfAbsent(projectId, json("id", projectId, "name", server.projectName(projectId)));
            JSONObject view = taskView(task, history);
            if ((project.isEmpty() || project.equals(projectId)) && matches(view, q,
                    "task_name", "task_item_name", "name", "site_name", "scene_name", "project_name", "job_title")) {
                rows.add(view);
            }
        }
        return PortalServer.Response.page(req, rows, 20).with("projects", PortalServer.array(new ArrayList<>(projects.values())));
    }

    private JSONObject requireTask(PortalServer.Request req, String source, boolean history) {
        String id = req.param("id").toLowerCase(Locale.ROOT);
        JSONObject task = server.find("tasks", id);
        if (task == null || !task.optString("source").equals(source) || !visible(req, task, history))
            throw failure(404, "TASK_NOT_FOUND", "采集任务不存在或已不可用");
        return task;
    }

    private PortalServer.Response task(PortalServer.Request req, boolean history) {
        return PortalServer.Response.data(taskView(requireTask(req, req.param("source"), history), history));
    }

    private List<JSONObject> taskRecordings(JSONObject task) {
        List<JSONObject> rows = server.select("recordings", r -> r.optString("task_id").equals(task.optString("id")));
        rows.sort(Comparator.comparing((JSONObject r) -> r.optString("submitted_at")).reversed());
        List<JSONObject> views = new ArrayList<>();
        for (JSONObject row : rows) views.add(server.recordingView(row));
        return views;
    }

    private PortalServer.Response historyRecordings(PortalServer.Request req) {
        return PortalServer.Response.page(req, taskRecordings(requireTask(req, req.param("source"), true)), 25);
    }

    private PortalServer.Response historyRecording(PortalServer.Request req) {
        JSONObject task = requireTask(req, req.param("source"), true);
        String segment = req.param("segment_id").toLowerCase(Locale.ROOT);
        for (JSONObject view : taskRecordings(task)) {
            if (view.optString("segment_id").equals(segment)) return PortalServer.Response.data(view);
        }
        throw failure(404, "RECORDING_NOT_FOUND", "录制不存在或无权查看");
    }

    private List<JSONObject> taskDevices(JSONObject task) {
        return server.select("devices", d -> d.optString("team_id").equals(task.optString("team_id"))
            && contains(d.optJSONArray("project_ids"), task.optString("project_id")));
    }

    private static boolean contains(JSONArray values, String value) {
        for (int i = 0; values != null && i < values.length(); i++) if (value.equals(values.optString(i))) return true;
        return false;
    }

    private PortalServer.Response sourceDevices(PortalServer.Request req, String source) {
        JSONObject task = requireTask(req, source, false);
        String project = req.queryText("project_id");
        if (!project.isEmpty() && !project.equals(task.optString("project_id")))
            throw failure(422, "PROJECT_MISMATCH", "任务不属于所选项目");
        String deviceId = req.queryText("device_id");
        String q = req.queryText("q");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject device : taskDevices(task)) {
            JSONObject view = deviceView(device);
            if ((deviceId.isEmpty() || deviceId.equals(view.optString("device_id")))
                && matches(view, q, "device_key", "display_name", "hardware_serial", "model_code", "asset_code")) {
                rows.add(view);
            }
        }
        return PortalServer.Response.page(req, rows, 30);
    }

    /**
     * The name the app shows for a task: task_name / task_item_name for execution items (one of
     * them when equal or missing), the name field for assignments (ExecutionItem.name's rule).
     */
    private static String taskName(JSONObject task) {
        String parent = task.optString("task_name");
        String child = task.optString("task_item_name");
        if (parent.isEmpty()) parent = task.optString("name");
        if (child.isEmpty()) return parent.isEmpty() ? "采集项" : parent;
        return parent.isEmpty() || parent.equals(child) ? child : parent + " / " + child;
    }

    /** A device row ("devices") as the app reads it: device_id, device_key, display_name, serial, model. */
    private JSONObject deviceView(JSONObject device) {
        JSONObject model = server.find("device_models", device.optString("model_id"));
        return json("device_id", device.optString("id"), "device_key", device.optString("device_key"),
            "display_name", device.optString("display_name"),
            "hardware_serial", device.optString("hardware_serial"),
            "model_id", device.optString("model_id"), "model_code", device.optString("model_code"),
            "model_name", model == null ? null : model.optString("name"),
            "asset_code", device.optString("asset_code"));
    }

    // ---- capture bindings ----

    private PortalServer.Response createBinding(PortalServer.Request req) throws Exception {
        JSONObject body = req.body();
        String clientRequestId = body.optString("client_request_id");
        if (!clientRequestId.matches(UUID_TEXT))
            throw failure(400, "CLIENT_REQUEST_ID_REQUIRED", "缺少有效的申请编号");
        // A repeated client_request_id of this account gives back the binding it created.
        for (JSONObject existing : server.select("capture_bindings", b -> b.optString("account_id").equals(req.accountId())
                && b.optString("client_request_id").equalsIgnoreCase(clientRequestId))) {
            if (!existing.optString("_request").equals(body.toString()))
                throw failure(409, "CLIENT_REQUEST_ID_REUSED", "申请编号已用于其他绑定内容");
            return PortalServer.Response.data(bindingView(existing));
        }
        boolean assignment = !body.isNull("assignment_id");
        boolean execution = !body.isNull("execution_item_id");
        if (assignment == execution)
            throw failure(400, "TASK_REFERENCE_INVALID", "须且只能指定一个采集任务");
        String idField = assignment ? "assignment_id" : "execution_item_id";
        JSONObject task = server.find("tasks", body.optString(idField).toLowerCase(Locale.ROOT));
        if (task == null || !task.optString("source").equals(assignment ? "assignment" : "execution")
                || !visible(req, task, false))
            throw failure(404, "TASK_NOT_FOUND", "采集任务不存在或已不可用");
        if (!task.optString("project_id").equals(body.optString("project_id")))
            throw failure(422, "PROJECT_MISMATCH", "任务不属于所选项目");
        if (!task.optBoolean("can_collect"))
            throw failure(409, "TASK_NOT_COLLECTABLE", task.optString("collect_block_reason", "当前任务暂不能采集"));
        JSONObject device = null;
        for (JSONObject row : taskDevices(task)) if (row.optString("id").equals(body.optString("device_id"))) device = row;
        if (device == null)
            throw failure(422, "DEVICE_NOT_ALLOWED", "当前任务未授权使用此设备");
        if (!device.optString("hardware_serial").equals(body.optString("hardware_serial")))
            throw failure(422, "DEVICE_SERIAL_MISMATCH", "设备序列号与设备档案不一致");
        JSONObject collector = server.find("collectors", body.optString("collector_id"));
        if (collector == null || !collector.optString("team_id").equals(req.teamId()))
            throw failure(422, "COLLECTOR_NOT_FOUND", "采集员不存在");
        if (!"ACTIVE".equals(collector.optString("state")))
            throw failure(422, "COLLECTOR_DISABLED", "采集员已停用");
        JSONObject location = body.optJSONObject("location");
        String now = PortalServer.now();
        JSONObject binding = json(
            "id", PortalServer.newId(),
            "account_id", req.accountId(),
            "team_id", req.teamId(),
            "project_id", task.optString("project_id"),
            idField, task.optString("id"),
            "device_id", device.optString("id"),
            "hardware_serial", device.optString("hardware_serial"),
            "collector_id", collector.optString("id"),
            "client_request_id", clientRequestId,
            "location", location == null ? JSONObject.NULL : location,
            "status", "PENDING",
            "is_current", true,
            "expires_at", PortalServer.time(OffsetDateTime.now(ZoneOffset.UTC).plusMinutes(10)),
            "result_message", JSONObject.NULL,
            "reported_at", JSONObject.NULL,
            "created_at", now,
            "updated_at", now,
            "_request", body.toString());
        if (payload(binding).toString().getBytes(StandardCharsets.UTF_8).length > 1000)
            throw failure(422, "DEVICE_PAYLOAD_TOO_LARGE", "写入位置信息过长，无法写入设备");
        // A new binding of a device replaces the device's earlier ones.
        for (JSONObject earlier : server.select("capture_bindings", b -> b.optString("device_id").equals(binding.optString("device_id"))
                && b.optBoolean("is_current"))) {
            put(earlier, "is_current", false);
            put(earlier, "updated_at", now);
        }
        server.rows("capture_bindings").put(binding);
        return PortalServer.Response.data(201, bindingView(binding));
    }

    /** What the phone writes to the device: this binding, its task id key only, and the write location. */
    private static JSONObject payload(JSONObject binding) {
        boolean assignment = binding.has("assignment_id");
        JSONObject payload = json(
            "schema_version", assignment ? 1 : 2,
            "binding_id", binding.optString("id"),
            assignment ? "assignment_id" : "execution_item_id",
            binding.optString(assignment ? "assignment_id" : "execution_item_id"),
            "project_id", binding.optString("project_id"),
            "device_id", binding.optString("device_id"),
            "collector_id", binding.optString("collector_id"),
            "account_id", binding.optString("account_id"),
            "expires_at", binding.optString("expires_at"));
        JSONObject location = binding.optJSONObject("location");
        if (location != null && location.has("write_requested_at")) put(payload, "task_write_location", location);
        return payload;
    }

    private JSONObject bindingView(JSONObject binding) {
        JSONObject view = copy(binding);
        view.remove("_request");
        String status = binding.optString("status");
        boolean open = "PENDING".equals(status) || "UNKNOWN".equals(status);
        boolean live = OffsetDateTime.now().isBefore(OffsetDateTime.parse(binding.optString("expires_at")));
        put(view, "can_write", open && binding.optBoolean("is_current") && live);
        JSONObject task = server.find("tasks", binding.optString(binding.has("assignment_id") ? "assignment_id" : "execution_item_id"));
        if (task != null) {
            put(view, "task_name", taskName(task));
            JSONObject site = server.find("sites", task.optString("site_id"));
            put(view, "site_name", site == null ? JSONObject.NULL : site.optString("name"));
            put(view, "site_address", site == null ? JSONObject.NULL : site.optString("address"));
        }
        JSONObject collector = server.find("collectors", binding.optString("collector_id"));
        if (collector != null) put(view, "collector_name", collector.optString("name"));
        JSONObject writer = server.account(binding.optString("account_id"));
        if (writer != null) put(view, "writer_name", writer.optString("display_name"));
        JSONObject device = server.find("devices", binding.optString("device_id"));
        if (device != null) {
            put(view, "device_name", device.optString("display_name"));
            put(view, "device_key", device.optString("device_key"));
        }
        if (open) put(view, "device_payload", payload(binding));
        return view;
    }

    private JSONObject requireBinding(PortalServer.Request req) {
        JSONObject binding = server.find("capture_bindings", req.param("id").toLowerCase(Locale.ROOT));
        if (binding == null || !binding.optString("account_id").equals(req.accountId()))
            throw failure(404, "BINDING_NOT_FOUND", "绑定不存在或无权查看");
        return binding;
    }

    private PortalServer.Response binding(PortalServer.Request req) {
        return PortalServer.Response.data(bindingView(requireBinding(req)));
    }

    private PortalServer.Response bindingResult(PortalServer.Request req) {
        JSONObject binding = requireBinding(req);
        String status = req.body().optString("status");
        if (!status.equals("WRITTEN") && !status.equals("FAILED") && !status.equals("UNKNOWN"))
            throw failure(400, "RESULT_STATUS_INVALID", "写入结果只能是 WRITTEN、FAILED 或 UNKNOWN");
        String current = binding.optString("status");
        if (current.equals("WRITTEN") || current.equals("FAILED")) {
            // A repeated report of the settled result is accepted as it is; another one is refused.
            if (!current.equals(status))
                throw failure(409, "BINDING_RESULT_SETTLED", "此绑定的写入结果已确认，不能更改");
            return PortalServer.Response.data(bindingView(binding));
        }
        String now = PortalServer.now();
        put(binding, "status", status);
        put(binding, "result_message", req.body().optString("message"));
        put(binding, "reported_at", now);
        put(binding, "updated_at", now);
        return PortalServer.Response.data(bindingView(binding));
    }

    private PortalServer.Response locationTicket(PortalServer.Request req) {
        JSONObject body = req.body();
        String captureId = body.optString("capture_id");
        if (captureId.isEmpty())
            throw failure(400, "CAPTURE_ID_REQUIRED", "缺少采集记录编号");
        for (JSONObject ticket : server.select("capture_location_tickets", t -> t.optString("account_id").equals(req.accountId())
                && t.optString("capture_id").equals(captureId))) {
            return PortalServer.Response.data(ticketView(ticket));
        }
        JSONObject ticket = json(
            "id", PortalServer.newId(),
            "ticket", "CL-" + PortalServer.randomHex(5).toUpperCase(Locale.ROOT),
            "account_id", req.accountId(),
            "team_id", req.teamId(),
            "capture_id", captureId,
            "request", body,
            "created_at", PortalServer.now());
        server.rows("capture_location_tickets").put(ticket);
        return PortalServer.Response.data(201, ticketView(ticket));
    }

    private static JSONObject ticketView(JSONObject ticket) {
        return json("ticket", ticket.optString("ticket"), "capture_id", ticket.optString("capture_id"),
            "created_at", ticket.optString("created_at"));
    }

    private PortalServer.Response deviceModels(PortalServer.Request req) {
        String q = req.queryText("q");
        return PortalServer.Response.page(req,
            server.select("device_models", m -> matches(m, q, "model_code", "name")), 25);
    }

    // ---- site proposals ----

    private JSONObject proposalFor(String taskItemId) {
        List<JSONObject> found = server.select("site_proposals", p -> p.optString("task_item_team_id").equals(taskItemId));
        return found.isEmpty() ? null : found.get(0);
    }

    /** A proposal's ETag is opaque: not its row_version in quotes, so only the tag given back matches. */
    private static String proposalTag(JSONObject proposal) {
        return "\"" + proposal.optString("id") + "." + proposal.optLong("row_version") + "\"";
    }

    private PortalServer.Response taskItems(PortalServer.Request req) {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject item : server.select("task_items", t -> t.optString("team_id").equals(req.teamId()))) {
            JSONObject view = copy(item);
            put(view, "project_name", server.projectName(item.optString("project_id")));
            JSONObject proposal = proposalFor(item.optString("id"));
            put(view, "proposal_id", proposal == null ? JSONObject.NULL : proposal.optString("id"));
            put(view, "proposal_state", proposal == null ? JSONObject.NULL : proposal.optString("state"));
            rows.add(view);
        }
        return PortalServer.Response.data(PortalServer.array(rows));
    }

    private PortalServer.Response proposals(PortalServer.Request req) {
        String q = req.queryText("q");
        List<JSONObject> rows = server.select("site_proposals", p -> p.optString("team_id").equals(req.teamId())
            && (req.isLeader() || p.optString("created_by_account_id").equals(req.accountId())));
        rows.sort(Comparator.comparing((JSONObject p) -> p.optString("updated_at")).reversed());
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject p : rows) {
            JSONObject location = p.optJSONObject("document") == null ? null : p.optJSONObject("document").optJSONObject("location");
            JSONObject item = server.find("task_items", p.optString("task_item_team_id"));
            if (matches(p, q, "name", "id", "state")
                || location != null && matches(location, q, "address", "city", "district", "province")
                || item != null && matches(item, q, "name")) {
                found.add(p);
            }
        }
        return PortalServer.Response.page(req, found, 25);
    }

    private JSONObject requireProposal(PortalServer.Request req) {
        JSONObject proposal = server.find("site_proposals", req.param("id").toLowerCase(Locale.ROOT));
        if (proposal == null || !proposal.optString("team_id").equals(req.teamId()))
            throw failure(404, "PROPOSAL_NOT_FOUND", "提报不存在或无权查看");
        return proposal;
    }

    private PortalServer.Response proposal(PortalServer.Request req) {
        JSONObject proposal = requireProposal(req);
        return PortalServer.Response.data(proposal).header("ETag", proposalTag(proposal));
    }

    /** Checks a document's shape and that every photo is an attachment of this team. */
    private JSONObject document(PortalServer.Request req) {
        JSONObject document = req.body().optJSONObject("document");
        if (document == null) throw failure(400, "DOCUMENT_REQUIRED", "缺少场地资料");
        if (document.optString("name").length() > 200)
            throw failure(422, "DOCUMENT_INVALID", "场地名称不能超过 200 字");
        List<JSONArray> photoLists = new ArrayList<>();
        if (document.optJSONArray("photos") != null) photoLists.add(document.optJSONArray("photos"));
        JSONArray scenes = document.optJSONArray("scenes");
        if (scenes != null && scenes.length() > 100) throw failure(422, "DOCUMENT_INVALID", "最多填写 100 个场景");
        for (int i = 0; scenes != null && i < scenes.length(); i++) {
            JSONObject scene = scenes.optJSONObject(i);
            if (scene != null && scene.optJSONArray("photos") != null) photoLists.add(scene.optJSONArray("photos"));
        }
        for (JSONArray photos : photoLists) {
            for (int i = 0; i < photos.length(); i++) {
                JSONObject attachment = server.find("site_attachments", photos.optString(i));
                if (attachment == null || !attachment.optString("team_id").equals(req.teamId()))
                    throw failure(422, "ATTACHMENT_NOT_FOUND", "照片不存在或未上传完成，请重新上传");
            }
        }
        return document;
    }

    private PortalServer.Response createProposal(PortalServer.Request req) {
        String itemId = req.body().optString("task_item_team_id").toLowerCase(Locale.ROOT);
        JSONObject item = server.find("task_items", itemId);
        if (item == null || !item.optString("team_id").equals(req.teamId()))
            throw failure(404, "TASK_ITEM_NOT_FOUND", "任务明细不存在");
        if (!item.optBoolean("can_submit"))
            throw failure(409, "TASK_ITEM_CLOSED", "当前任务不允许提报或已截止");
        if (proposalFor(itemId) != null)
            throw failure(409, "PROPOSAL_EXISTS", "此任务明细已有提报，请在我的提报中继续");
        JSONObject document = document(req);
        String now = PortalServer.now();
        JSONObject proposal = json(
            "id", PortalServer.newId(),
            "team_id", req.teamId(),
            "task_item_team_id", itemId,
            "created_by_account_id", req.accountId(),
            "name", document.optString("name"),
            "state", "DRAFT",
            "document", document,
            "reviews", new JSONArray(),
            "review_reason", JSONObject.NULL,
            "row_version", 1,
            "created_at", now,
            "updated_at", now,
            "submitted_at", JSONObject.NULL);
        server.rows("site_proposals").put(proposal);
        return PortalServer.Response.data(201, proposal).header("ETag", proposalTag(proposal));
    }

    private JSONObject writableProposal(PortalServer.Request req) {
        JSONObject proposal = requireProposal(req);
        if (!req.isLeader() && !proposal.optString("created_by_account_id").equals(req.accountId()))
            throw failure(403, "FORBIDDEN", "只能修改本人创建的提报");
        server.checkIfMatch(req, proposalTag(proposal));
        return proposal;
    }

    private PortalServer.Response updateProposal(PortalServer.Request req) {
        JSONObject proposal = writableProposal(req);
        String state = proposal.optString("state");
        if (!state.equals("DRAFT") && !state.equals("CHANGES_REQUESTED"))
            throw failure(409, "PROPOSAL_NOT_EDITABLE", "当前状态的提报不能修改");
        JSONObject document = document(req);
        put(proposal, "document", document);
        put(proposal, "name", document.optString("name"));
        server.bump(proposal);
        return PortalServer.Response.data(proposal).header("ETag", proposalTag(proposal));
    }

    private PortalServer.Response proposalAction(PortalServer.Request req, boolean submit) {
        JSONObject proposal = writableProposal(req);
        String state = proposal.optString("state");
        if (submit) {
            if (!state.equals("DRAFT") && !state.equals("CHANGES_REQUESTED"))
                throw failure(409, "PROPOSAL_NOT_SUBMITTABLE", "当前状态的提报不能提交");
            JSONObject item = server.find("task_items", proposal.optString("task_item_team_id"));
            if (item == null || !item.optBoolean("can_submit"))
                throw failure(409, "TASK_ITEM_CLOSED", "当前任务不允许提报或已截止");
            String issue = submissionIssue(proposal.optJSONObject("document"));
            if (!issue.isEmpty()) throw failure(422, "DOCUMENT_INCOMPLETE", issue);
            put(proposal, "state", "PENDING");
            put(proposal, "submitted_at", PortalServer.now());
        } else {
            if (!state.equals("PENDING"))
                throw failure(409, "PROPOSAL_NOT_WITHDRAWABLE", "只有待审核的提报可以撤回");
            put(proposal, "state", "DRAFT");
        }
        server.bump(proposal);
        return PortalServer.Response.data(proposal).header("ETag", proposalTag(proposal));
    }

    /** The server's own check before review: the first missing piece, or "". */
    private static String submissionIssue(JSONObject document) {
        JSONObject location = document == null ? null : document.optJSONObject("location");
        if (document == null || document.optString("name").trim().isEmpty()) return "请填写场地名称";
        if (location == null || location.optString("address").trim().isEmpty()) return "请填写详细地址";
        if (!(location.opt("latitude") instanceof Number) || !(location.opt("longitude") instanceof Number))
            return "请填写有效经纬度";
        JSONArray scenes = document.optJSONArray("scenes");
        if (scenes == null || scenes.length() == 0) return "请至少添加一个场景";
        int photos = document.optJSONArray("photos") == null ? 0 : document.optJSONArray("photos").length();
        for (int i = 0; i < scenes.length(); i++) {
            JSONObject scene = scenes.optJSONObject(i);
            if (scene == null || scene.optString("name").trim().isEmpty() || scene.optString("type_code").isEmpty())
                return "场景 " + (i + 1) + " 资料不完整";
            if (scene.optJSONArray("photos") != null) photos += scene.optJSONArray("photos").length();
        }
        return photos == 0 ? "请至少上传一张场地或场景照片" : "";
    }

    private PortalServer.Response upload(PortalServer.Request req) {
        PortalServer.Part file = req.part("file");
        if (file == null || file.bytes.length == 0) throw failure(400, "FILE_REQUIRED", "请选择照片");
        String type = file.contentType == null ? "" : file.contentType;
        boolean jpeg = type.equals("image/jpeg") && file.bytes.length > 2
            && (file.bytes[0] & 0xff) == 0xFF && (file.bytes[1] & 0xff) == 0xD8;
        boolean png = type.equals("image/png") && file.bytes.length > 8 && (file.bytes[0] & 0xff) == 0x89
            && file.bytes[1] == 'P' && file.bytes[2] == 'N' && file.bytes[3] == 'G';
        if (!jpeg && !png) throw failure(415, "UNSUPPORTED_MEDIA_TYPE", "场地和场景照片支持 JPG 或 PNG");
        if (file.bytes.length > PHOTO_LIMIT) throw failure(413, "FILE_TOO_LARGE", "照片不能超过 5 MiB");
        String blob = server.storeBlob(file.bytes, type);
        JSONObject attachment = json(
            "id", PortalServer.newId(),
            "team_id", req.teamId(),
            "account_id", req.accountId(),
            "content_type", type,
            "filename", file.filename,
            "size_bytes", file.bytes.length,
            "blob_id", blob,
            "created_at", PortalServer.now());
        server.rows("site_attachments").put(attachment);
        JSONObject view = copy(attachment);
        view.remove("blob_id");
        return PortalServer.Response.data(201, view);
    }

    private PortalServer.Response attachment(PortalServer.Request req) {
        JSONObject attachment = server.find("site_attachments", req.param("id").toLowerCase(Locale.ROOT));
        if (attachment == null || !attachment.optString("team_id").equals(req.teamId()))
            throw failure(404, "ATTACHMENT_NOT_FOUND", "照片不存在或无权查看");
        if (attachment.has("blob_id")) {
            PortalServer.Blob blob = server.blob(attachment.optString("blob_id"));
            return PortalServer.Response.bytes(blob.contentType, blob.bytes);
        }
        // A seeded attachment has no upload behind it: a plain picture stands for it.
        int[] pixels = new int[64 * 48];
        for (int i = 0; i < pixels.length; i++) pixels[i] = i / 64 < 30 ? 0x8EC5FC : 0x6B8E5A;
        return PortalServer.Response.bytes("image/png", PortalServer.png(64, 48, pixels));
    }

    private static String sha256(String text) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
    }
}

/*
 * Builds read-only screens for a task history entry: a task detail page, a paged list of its
 * recordings, and a single-recording page, each fetched through Host.get from paths under PATH.
 * show turns the item into a TaskRef and opens the page with a disabled records button. loadTask
 * fills that page and enables the button, which pushes the list; each recording card with a
 * well-formed segment id pushes the recording page. All three loaders share the generation
 * counter, and a response renders only if its token is still the latest and its container is still
 * attached. A failure replaces the content with a message and a retry button that reruns the same
 * loader.
 */
package cn.ixnofen.android;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class CaptureHistoryScreens {
    static final String PATH = "/v1/collection-client/task-history";
    private static final int PAGE_SIZE = 25;
    /**
     * Times always render in Asia/Shanghai whatever the device zone, so a value of 00:30Z shows as
     * 08:30 on that day.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.CHINA)
            .withZone(ZoneId.of("Asia/Shanghai"));
    private final Ui ui;
    private final Host host;
    /**
     * One counter for all three loaders, so a newer request from any of these screens makes every
     * older pending response stale.
     */
    private long generation;

    CaptureHistoryScreens(Context context, Ui ui, Host host) {
        this.ui = ui;
        this.host = host;
    }

    /**
     * The page opens before validation, so an unusable item still gets a page, showing an error
     * and a button that stays disabled.
     */
    void show(JSONObject item) {
        TaskRef task = TaskRef.from(item);
        LinearLayout content = ui.column();
        Button records = ui.button("查看关联录制", true);
        records.setEnabled(false);
        host.openChild("采集任务", content, records);
        if (task == null) {
            ui.add(content, ui.text("任务信息不可用", 14, Ui.RED));
            return;
        }
        loadTask(content, records, task);
    }

    private void loadTask(LinearLayout content, Button records, TaskRef task) {
        // Claims a fresh token; an earlier request still in flight will then fail the active check
        // and render nothing.
        long token = ++generation;
        loading(content);
        records.setEnabled(false);
        host.get(task.path(), (data, error) -> {
            if (!active(content, token)) return;
            JSONObject detail = body(data);
            // The response must echo the same source and id; a detail for another task is treated
            // as a failure, not shown.
            if (error != null || detail == null || !task.equals(TaskRef.from(detail))) {
                failure(content, error, () -> loadTask(content, records, task));
                return;
            }
            content.removeAllViews();

            LinearLayout card = ui.card();
            card.setBackground(ui.shape(Ui.TINT, 14, 0));
            ui.add(card, ui.text(value(detail, "project_name"), 14, Ui.MUTED));
            ui.gap(card, 4);
            ui.add(card, ui.heading(name(detail), 20));
            ui.gap(card, 8);
            LinearLayout state = ui.row();
            state.addView(ui.chip(stateLabel(detail), Ui.MUTED, 0xFFEDF3F9));
            ui.add(card, state);
            ui.gap(card, 8);

            JSONObject location = detail.optJSONObject("location_snapshot");
            taskLine(card, "采集场地", first(detail, location, "site_name"));
            taskLine(card, "采集场景", first(detail, location, "scene_name"));
            taskLine(card, "采集岗位", value(detail, "job_title"));
            String approved = OutcomePresentation.duration(detail, "approved_duration_ms");
            // Skipped when the duration formatter yields the dash placeholder.
            if (!approved.equals("—")) taskLine(card, "批准时长", approved);
            taskLine(card, "采集时段",
                    time(detail, "starts_at") + " – " + time(detail, "ends_at"));
            ui.add(content, card);

            // Fallback order depends on the source: assignments prefer business_requirements and
            // then job_sop, executions the reverse, and both finally try instructions.
            String instructions = text(detail, task.source().equals("assignment")
                    ? "business_requirements" : "job_sop");
            if (instructions.isEmpty()) instructions = text(detail,
                    task.source().equals("assignment") ? "job_sop" : "business_requirements");
            if (instructions.isEmpty()) instructions = text(detail, "instructions");
            if (!instructions.isEmpty()) {
                ui.gap(content, 20);
                ui.add(content, ui.heading("任务要求", 16));
                ui.gap(content, 8);
                TextView body = ui.text(instructions, 14, Ui.INK);
                body.setTextIsSelectable(true);
                ui.add(content, body);
            }

            Object countValue = detail.opt("recording_count");
            // A count shows only when it is a non-negative JSON number: 3 gives the label with
            // (3), while "3" or -1 gives the plain label.
            String countText = countValue instanceof Number count && count.longValue() >= 0
                    ? "查看关联录制（" + count.longValue() + "）" : "查看关联录制";
            records.setText(countText);
            records.setEnabled(true);
            records.setOnClickListener(view -> {
                // A new RecordingPage per click, so every visit to the list starts at page 1.
                RecordingPage page = new RecordingPage(task, name(detail));
                host.push(() -> showRecordings(page));
            });
        });
    }

    private void showRecordings(RecordingPage page) {
        LinearLayout content = ui.column();
        ui.add(content, ui.heading(page.taskName, 18));
        ui.gap(content, 12);
        LinearLayout list = ui.column();
        ui.add(content, list);
        host.openChild("关联录制", content, null);
        loadRecordings(list, page);
    }

    private void loadRecordings(LinearLayout list, RecordingPage page) {
        long token = ++generation;
        loading(list);
        host.get(page.task.path() + "/recordings?page=" + page.page + "&limit=" + PAGE_SIZE,
                (data, error) -> {
                    if (!active(list, token)) return;
                    // A null response leaves recordings null and takes the failure path, so data
                    // is non-null from here on.
                    JSONArray recordings = data == null ? null : data.optJSONArray("data");
                    if (error != null || recordings == null) {
                        failure(list, error, () -> loadRecordings(list, page));
                        return;
                    }
                    list.removeAllViews();
                    for (int i = 0; i < recordings.length(); i++) {
                        JSONObject recording = recordings.optJSONObject(i);
                        // Non-object entries are skipped, while the empty message below tests the
                        // raw array length.
                        if (recording == null) continue;
                        ui.add(list, recordingCard(page, recording));
                        ui.gap(list, 12);
                    }
                    if (recordings.length() == 0) {
                        ui.add(list, ui.text("暂无可查看的关联录制", 14, Ui.MUTED));
                    }
                    JSONObject meta = data.optJSONObject("meta");
                    // With no meta the total equals the current page, so no next page is offered;
                    // a total_pages of 0 is clamped to 1. Page 3 with total_pages 5 shows 3 / 5
                    // with both directions active.
                    int totalPages = meta == null ? page.page : Math.max(1, meta.optInt("total_pages", page.page));
                    // Pagination controls only appear when there is more than one page.
                    if (page.page <= 1 && totalPages <= 1) return;
                    ui.gap(list, 8);
                    LinearLayout nav = ui.row();
                    ui.flexible(nav, ui.button("上一页", false,
                            page.page <= 1 ? null : () -> { page.page--; loadRecordings(list, page); }));
                    TextView position = ui.text("第 " + page.page + " / " + totalPages + " 页", 12, Ui.MUTED);
                    position.setGravity(Gravity.CENTER);
                    position.setPadding(ui.dp(12), 0, ui.dp(12), 0);
                    nav.addView(position);
                    ui.flexible(nav, ui.button("下一页", false,
                            page.page >= totalPages ? null : () -> { page.page++; loadRecordings(list, page); }));
                    ui.add(list, nav);
                });
    }

    private View recordingCard(RecordingPage page, JSONObject item) {
        LinearLayout card = ui.card();
        // Normalised to a lowercase UUID or empty; an empty id leaves the card without a ripple or
        // a click handler.
        String segmentId = uuid(text(item, "segment_id"));
        ui.add(card, ui.heading(recordingName(item), 16));
        ui.gap(card, 6);
        taskLine(card, "采集员", person(item, "collector_name"));
        taskLine(card, "上传人", person(item, "uploader_name"));
        ui.gap(card, 8);
        taskLine(card, "原始时长", OutcomePresentation.duration(item, "original_duration_ms"));
        taskLine(card, "上传状态", submissionState(text(item, "state")));
        taskLine(card, "机器质检", ExecutionItem.qualityLabel(text(item, "raw_quality_state")));
        if (!segmentId.isEmpty()) ui.ripple(card, Ui.WHITE, 12, Ui.LINE);
        if (!segmentId.isEmpty()) {
            card.setFocusable(true);
            card.setOnClickListener(view -> host.push(() -> showRecording(page.task, segmentId)));
        }
        return card;
    }

    private void showRecording(TaskRef task, String segmentId) {
        LinearLayout content = ui.column();
        host.openChild("采集录制", content, null);
        loadRecording(content, task, segmentId);
    }

    private void loadRecording(LinearLayout content, TaskRef task, String segmentId) {
        long token = ++generation;
        loading(content);
        host.get(task.path() + "/recordings/" + segmentId, (data, error) -> {
            if (!active(content, token)) return;
            JSONObject detail = body(data);
            // segmentId is already lowercase, and the echoed id goes through the same
            // normalisation, so an uppercase echo still matches.
            if (error != null || detail == null || !segmentId.equals(uuid(text(detail, "segment_id")))) {
                failure(content, error, () -> loadRecording(content, task, segmentId));
                return;
            }
            content.removeAllViews();
            ui.add(content, ui.heading(recordingName(detail), 20));
            ui.gap(content, 16);

            LinearLayout card = ui.card();
            detail(card, "实际采集员", person(detail, "collector_name"));
            detail(card, "上传人", person(detail, "uploader_name"));
            detail(card, "上传状态", submissionState(text(detail, "state")));
            detail(card, "机器质检", ExecutionItem.qualityLabel(text(detail, "raw_quality_state")));
            detail(card, "原始时长", OutcomePresentation.duration(detail, "original_duration_ms"));
            detail(card, "项目", value(detail, "project_name"));
            detail(card, "采集任务", name(detail));
            detail(card, "场地", value(detail, "site_name"));
            detail(card, "场景", value(detail, "scene_name"));
            detail(card, "岗位", value(detail, "job_title"));
            // The first non-empty of the three device keys, with no fallback object.
            detail(card, "设备", first(detail, null, "asset_code", "device_name", "device_key"));
            detail(card, "提交时间", time(detail, "submitted_at"));
            detail(card, "接收完成时间", time(detail, "verified_at"));
            ui.add(content, card);

            ui.gap(content, 16);
            ui.add(content, ui.heading("录制编号", 16));
            ui.gap(content, 8);
            detail(content, "原始录制 ID", segmentId);
            detail(content, "上传记录编号", value(detail, "submission_id"));
        });
    }

    private void loading(LinearLayout content) {
        content.removeAllViews();
        ui.add(content, ui.text("正在加载…", 14, Ui.MUTED));
    }

    private void failure(LinearLayout content, String message, Runnable retry) {
        content.removeAllViews();
        // A null or blank message falls back to the generic retry text.
        ui.add(content, ui.text(message == null || message.isBlank() ? "暂时无法读取，请重试" : message,
                14, Ui.RED));
        ui.gap(content, 12);
        ui.add(content, ui.button("重新加载", false, retry));
    }

    private boolean active(View child, long token) {
        // Attachment is checked too, so responses for a page that has left the window are dropped.
        return token == generation && child.isAttachedToWindow();
    }

    private void taskLine(LinearLayout parent, String label, String value) {
        ui.add(parent, ui.text(label + "  " + value, 14, Ui.MUTED));
    }

    private void detail(LinearLayout parent, String label, String value) {
        ui.detail(parent, label, value);
    }

    private static JSONObject body(JSONObject response) {
        return response == null ? null : response.optJSONObject("data");
    }

    private static String text(JSONObject object, String key) { return ExecutionItem.text(object, key); }

    private static String value(JSONObject object, String key) {
        String value = text(object, key);
        return value.isEmpty() ? "—" : value;
    }

    /**
     * Every key is tried in the object before any key in the fallback. If site_name is empty in
     * the detail but set in location_snapshot, the snapshot's value is used. Otherwise the result
     * is the dash.
     */
    private static String first(JSONObject object, JSONObject fallback, String... keys) {
        for (String key : keys) {
            String value = text(object, key);
            if (!value.isEmpty()) return value;
        }
        if (fallback != null) {
            for (String key : keys) {
                String value = text(fallback, key);
                if (!value.isEmpty()) return value;
            }
        }
        return "—";
    }

    /** A missing collector is shown as pending verification; any other missing person as not recorded. */
    private static String person(JSONObject object, String key) {
        String value = text(object, key);
        return value.isEmpty() ? (key.equals("collector_name") ? "待核实" : "未记录") : value;
    }

    /**
     * Execution sources always take ExecutionItem.name; other sources prefer their own name field
     * and fall back to it.
     */
    static String name(JSONObject object) {
        return text(object, "source").equals("execution")
                ? ExecutionItem.name(object) : emptyFallback(text(object, "name"), ExecutionItem.name(object));
    }

    private static String recordingName(JSONObject object) {
        return emptyFallback(text(object, "recording_name"), name(object));
    }

    private static String emptyFallback(String value, String fallback) {
        return value.isEmpty() ? fallback : value;
    }

    /**
     * A string that OffsetDateTime cannot parse, such as one with no offset, is shown exactly as
     * received.
     */
    private static String time(JSONObject object, String key) {
        String value = text(object, key);
        if (value.isEmpty()) return "—";
        try { return TIME.format(OffsetDateTime.parse(value)); }
        catch (DateTimeParseException ignored) { return value; }
    }

    static String stateLabel(JSONObject item) { return historyState(text(item, "history_state")); }

    /**
     * Only CLOSED and EXPIRED have labels; any other value, empty included, gets the
     * pending-confirmation label.
     */
    private static String historyState(String state) { return switch (state) { case "CLOSED" -> "已关闭";
            case "EXPIRED" -> "已结束"; default -> "状态待确认"; }; }

    /**
     * Unknown or empty states get the generic pending label instead of failing.
     */
    private static String submissionState(String state) { return switch (state) {
        case "VERIFIED" -> "上传完成";
        case "VERIFYING" -> "正在确认上传结果";
        case "UPLOADING" -> "上传中";
        case "DUPLICATE" -> "重复提交";
        case "ABORTED" -> "提交已终止";
        case "EXPIRED" -> "提交已过期";
        case "FAILED" -> "上传失败";
        default -> "上传状态待确认";
    }; }

    private static String uuid(String value) {
        // Accepts only the 8-4-4-4-12 hex form, in either case, and lowercases it; anything else
        // becomes empty, which callers treat as invalid.
        return value.matches("[0-9a-fA-F]{8}(?:-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}")
                ? value.toLowerCase(Locale.ROOT) : "";
    }

    /**
     * The screens' only link to navigation and the network: openChild shows a titled page with an
     * optional actions view (null here for none), push hands over a renderer that itself calls
     * openChild, and get reports a response or an error message to the callback.
     */
    interface Host {
        void openChild(String title, LinearLayout content, View actions);
        void push(Runnable renderer);
        void get(String path, SecondaryScreens.Callback callback);
    }

    private record TaskRef(String source, String id) {
        static TaskRef from(JSONObject object) {
            String source = text(object, "source");
            String id = uuid(text(object, "id"));
            // && binds tighter than ||, so the result is null when the source is neither value, or
            // when the id failed the UUID check.
            if (!source.equals("execution") && !source.equals("assignment") || id.isEmpty()) return null;
            return new TaskRef(source, id);
        }

        /**
         * For example PATH + "/assignment/" + id; the recording paths append to this.
         */
        String path() {
            return PATH + "/" + source + "/" + id;
        }
    }

    /**
     * Holds the one mutable page number that the pager buttons' closures change before reloading.
     */
    private static final class RecordingPage {
        final TaskRef task;
        final String taskName;
        /**
         * 1-based, as sent in the page query parameter.
         */
        int page = 1;

        RecordingPage(TaskRef task, String taskName) {
            this.task = task;
            this.taskName = taskName;
        }
    }
}

/*
 * Runs the phone side of a capture task: showing the task, choosing a device, checking the on-site
 * position, saving a local preparation draft, and running the countdown until recording stops.
 * task() opens a task and clears per-task state when the task or mode changes. prep, chooseDevices
 * and position then set shared fields (device, lastLocation, roomChecked, memo, timerOptions),
 * which preparedDraft writes into the journal draft. For bound recordings, prepareBound saves a
 * draft, and startTimer re-checks the task, the binding and the device assignment with chained
 * server calls before recording.start runs. timer() builds the countdown page, tick() refreshes it
 * and rebuilds through timer() when the due state flips, and finish closes the journal entry and
 * shows the record.
 */
package cn.ixnofen.android;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance holds all per-task state, so every page rebuilt after a push or a callback reads
 * the latest device, location and memo choices from these fields rather than from its views.
 */
final class CaptureScreens {
    /**
     * Request code passed to requestPermissions in locate; onPermissionsResult matches it to
     * resume locating.
     */
    static final int LOCATION_PERMISSION = 21;
    /**
     * Request code used by remindPermission when asking for the notification permission.
     */
    static final int NOTIFICATION_PERMISSION = 22;
    /**
     * Radius in metres. verifiedNearby requires distance plus reported accuracy to fit inside it:
     * 60 m away at ±25 m gives 85 and passes, while 80 m at ±25 m gives 105 and fails.
     */
    private static final float SITE_RADIUS = 100f;
    /**
     * Largest reported accuracy in metres that verifiedNearby accepts; a reading at ±31 m is
     * rejected even when it lies next to the site.
     */
    private static final float MAX_ACCURACY = 30f;
    /**
     * Five minutes in milliseconds (300000), compared against the age of the reading on the
     * elapsed-realtime clock.
     */
    private static final long MAX_LOCATION_AGE = 5 * 60_000L;
    /**
     * Task start and end instants are always shown in this fixed zone, whatever zone the phone is
     * set to.
     */
    private static final ZoneId TASK_ZONE = ZoneId.of("Asia/Shanghai");
    /**
     * Full day pattern, used unless compact mode applies.
     */
    private static final DateTimeFormatter TASK_DAY =
            DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.ROOT);
    /**
     * Short day pattern, chosen only in compact mode when both the start and end fall in the
     * current year of TASK_ZONE.
     */
    private static final DateTimeFormatter TASK_SHORT_DAY =
            DateTimeFormatter.ofPattern("MM-dd", Locale.ROOT);
    /**
     * Hour and minute pattern appended after the day for both ends of a period.
     */
    private static final DateTimeFormatter TASK_HOUR =
            DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT);

    private final MainActivity app;
    private final Ui ui;
    private final LocationManager locationManager;
    final CaptureLocationUi captureLocation;
    final RemoteRecordingControl recording;
    final FieldAlertPlayer alerts;
    /**
     * Task JSON currently on screen; replaced by task() or prepareBound and set to null by reset.
     */
    private JSONObject task;
    /**
     * Device chosen from the device list or taken from a binding; while it is null prep offers no
     * save action and restoreDraftForTask may refill it.
     */
    private JSONObject device;
    /**
     * Continuous-mode flag; its label is part of the key that restoreDraftForTask uses to match a
     * stored draft.
     */
    private boolean continuous;
    /**
     * The task's location_snapshot; siteLocation reads the reported site coordinates from it, and
     * placeName prefers its labels.
     */
    private JSONObject locationSource;
    /**
     * Latest position reading from locate; kept across rebuilds of the position page and cleared
     * when the task or mode changes.
     */
    private Location lastLocation;
    /**
     * Root of the most recent position page, kept so a late permission grant can restart locating
     * only while that page is still attached.
     */
    private LinearLayout positionPanel;
    private TextView positionProgress;
    /**
     * Pending single-update listener; only set while a reading is awaited, and cleared with
     * locationTimeout by cancelLocation.
     */
    private LocationListener locationListener;
    private Runnable locationTimeout;
    /**
     * Set by the work-area checkbox and cleared whenever a new device is picked or a new reading
     * is requested, so the check always refers to the current device and position.
     */
    private boolean roomChecked;
    /**
     * Live text of the prep note field, updated on each keystroke so it survives pushing the
     * device and position sub-pages.
     */
    private String memo = "";
    /**
     * Source of timer and voice settings for preparedDraft: a fresh empty object, a restored
     * draft, or the draft confirmed in the reminder settings.
     */
    private JSONObject timerOptions = new JSONObject();
    private ReminderSettingsUi reminderSettings;
    /**
     * Countdown views; detachClock sets them to null, which makes tick return early.
     */
    private TextView clock;
    private TextView stage;
    private TextView clockLabel;
    private Button timerDismiss;
    private TimerRing timerRing;
    /**
     * Whether the current timer page was built in its due layout; tick compares it with the live
     * state and rebuilds the page when the two differ.
     */
    private boolean showingDue;

    /**
     * Gets the platform LocationManager and creates the location, remote recording and alert
     * helpers, all bound to the same activity.
     */
    CaptureScreens(MainActivity app) {
        this.app = app;
        ui = app.ui;
        locationManager = app.getSystemService(LocationManager.class);
        captureLocation = new CaptureLocationUi(app);
        recording = new RemoteRecordingControl(app);
        alerts = new FieldAlertPlayer(app);
    }

    /**
     * Opens the task overview. Stored selections are kept only when the same task is reopened in
     * the same mode.
     */
    void task(JSONObject selected, boolean continuousMode) {
        // A null result means the selected JSON cannot identify a task, so nothing else on the
        // page is built.
        CaptureTask source = CaptureTask.fromTask(selected);
        if (source == null) {
            warning("无法打开任务", "任务来源或编号无法确认，请刷新后重试。");
            return;
        }
        // Compares the new task's identity with the task shown before; a task-identity change or a
        // mode change triggers the reset below.
        boolean sameTask = source.equals(CaptureTask.fromTask(task));
        // Dropping the device, position, room check, memo and timer options here keeps values
        // chosen for another task or mode out of this draft.
        if (!sameTask || continuous != continuousMode) {
            device = null;
            lastLocation = null;
            roomChecked = false;
            locationSource = null;
            memo = "";
            timerOptions = new JSONObject();
        }
        task = selected;
        continuous = continuousMode;
        // May refill device, memo and timerOptions from the saved draft, but only while no device
        // is held in memory.
        restoreDraftForTask();
        LinearLayout page = ui.column();
        ui.add(page, taskCard());
        ui.gap(page, 20);
        boolean usbReady = app.egoUsbConnection().isAvailable();
        // The site source is reloaded from the task every time, so the position check always uses
        // the snapshot in the latest task JSON.
        locationSource = task.optJSONObject("location_snapshot");
        // Legacy tasks read business_requirements and fall back to instructions; other tasks read
        // job_sop only.
        String notes = ExecutionItem.text(
                task, source.legacy() ? "business_requirements" : "job_sop");
        if (notes.isEmpty() && source.legacy()) notes = ExecutionItem.text(task, "instructions");
        if (!notes.isEmpty()) {
            ui.gap(page, 16);
            TextView collectionRequirement = ui.notice(notes, Ui.INK, Ui.CANVAS);
            collectionRequirement.setTextIsSelectable(true);
            ui.add(page, ui.heading(
                    source.legacy() ? "采集要求" : "本次岗位 SOP", 16));
            ui.gap(page, 8);
            ui.add(page, collectionRequirement);
        }
        ui.gap(page, 16);
        // A task that cannot be collected stops here with its block reason, or a generic message,
        // and the page gets no primary action.
        if (!task.optBoolean("can_collect")) {
            String reason = ExecutionItem.text(task, "collect_block_reason");
            ui.add(page, ui.notice(reason.isEmpty()
                            ? "当前任务暂不能开始采集，请核对任务状态或联系团队负责人。" : reason,
                    Ui.INK, Ui.TINT));
            app.showChild("采集任务", page);
            return;
        }
        ui.add(page, ui.notice(usbReady
                        ? "在当前任务下连接设备，核对实际采集员后写入任务信息。写入后可在手机上启停录制。"
                        : "当前安装包未集成设备连接组件，请使用设备实体键独立录制。",
                Ui.INK, Ui.TINT));
        ui.gap(page, 16);
        ui.add(page, ui.listAction("独立设备准备", "设备选择、现场核对和备注。使用实体键录制", this::openPrep));
        // The connect action is null when the USB component is unavailable. When it runs,
        // blockedByActive is checked before the binding flow opens for the selected task.
        app.showChild("采集任务", page, ui.button("连接设备", true,
                usbReady ? () -> { if (!app.blockedByActive()) app.captureBindings.open(selected); } : null));
    }

    /**
     * Refuses to push the prep page while blockedByActive reports an active session.
     */
    private void openPrep() { if (!app.blockedByActive()) app.push(this::prep); }

    /**
     * Builds the summary card shared by the overview and prep pages. The legacy flag picks both
     * the duration key and the label.
     */
    private LinearLayout taskCard() {
        boolean legacy = CaptureTask.fromTask(task).legacy();
        LinearLayout card = ui.card();
        card.setBackground(ui.shape(Ui.TINT, 14, 0));
        ui.add(card, ui.text(app.projectName(task.optString("project_id")) + " · "
                + (continuous ? "连续采集" : "任务采集"), 14, Ui.MUTED));
        ui.gap(card, 4);
        ui.add(card, ui.heading(ExecutionItem.name(task), 20));
        ui.gap(card, 8);
        ui.add(card, ui.text("采集场地  " + siteName(), 14, Ui.MUTED));
        ui.add(card, ui.text("采集场景  " + sceneName(), 14, Ui.MUTED));
        String jobTitle = ExecutionItem.text(task, "job_title");
        // Non-legacy tasks always show the job line, with a placeholder when it is empty; legacy
        // tasks show it only when a title exists.
        if (!legacy || !jobTitle.isEmpty()) {
            ui.add(card, ui.text("采集岗位  " + (jobTitle.isEmpty() ? "未提供" : jobTitle),
                    14, Ui.MUTED));
        }
        ui.add(card, ui.text((legacy ? "目标时长  " : "批准时长  ")
                        + OutcomePresentation.duration(
                                task, legacy ? "target_duration_ms" : "approved_duration_ms"),
                14, Ui.MUTED));
        String period = taskPeriod(task, false);
        // The period line is omitted when taskPeriod cannot parse either end and returns an empty
        // string.
        if (!period.isEmpty())
            ui.add(card, ui.text("采集时段  " + period, 14, Ui.MUTED));
        return card;
    }

    private String siteName() {
        return placeName("site_name", "任务未提供采集场地");
    }

    private String sceneName() {
        return placeName("scene_name", "任务未提供场景资料");
    }

    /**
     * Looks up the label in the location snapshot first, then in the task itself, and falls back
     * to the given missing text when both are empty.
     */
    private String placeName(String field, String missing) {
        String value = locationSource == null ? "" : MainActivity.taskLabel(locationSource, field);
        if (value.isEmpty()) value = MainActivity.taskLabel(task, field);
        return value.isEmpty() ? missing : value;
    }

    /**
     * Parses starts_at and ends_at as offset date-times and converts them to TASK_ZONE. The same
     * day yields "day HH:mm–HH:mm"; different days repeat the day before the end time.
     */
    static String taskPeriod(JSONObject source, boolean compact) {
        try {
            ZonedDateTime start = OffsetDateTime.parse(source.optString("starts_at"))
                    .atZoneSameInstant(TASK_ZONE);
            ZonedDateTime end = OffsetDateTime.parse(source.optString("ends_at"))
                    .atZoneSameInstant(TASK_ZONE);
            // The current year is taken in TASK_ZONE, so compact mode drops the year only when
            // both ends fall in that year.
            int currentYear = LocalDate.now(TASK_ZONE).getYear();
            DateTimeFormatter day = compact && start.getYear() == currentYear
                    && end.getYear() == currentYear ? TASK_SHORT_DAY : TASK_DAY;
            String startText = start.format(day) + " " + start.format(TASK_HOUR);
            if (start.toLocalDate().equals(end.toLocalDate()))
                return startText + "–" + end.format(TASK_HOUR);
            return startText + " 至 " + end.format(day) + " " + end.format(TASK_HOUR);
        } catch (DateTimeParseException exception) {
            return "";
        }
    }

    /**
     * Adds a toggle button and the content below it, with the content hidden at first. The no-op
     * action passed to ui.button is replaced by the listener that flips visibility and the label
     * prefix.
     */
    private void disclosure(LinearLayout parent, String label, View content) {
        content.setVisibility(View.GONE);
        Button toggle = ui.button("查看" + label, false, () -> { });
        toggle.setOnClickListener(ignored -> {
            boolean expanded = content.getVisibility() != View.VISIBLE;
            toggle.setText((expanded ? "收起" : "查看") + label);
            content.setVisibility(expanded ? View.VISIBLE : View.GONE);
        });
        ui.add(parent, toggle);
        ui.add(parent, content);
    }

    /**
     * Builds the standalone-device prep page from the shared fields, so every rebuild reflects the
     * device and position chosen on the sub-pages.
     */
    private void prep() {
        LinearLayout page = ui.column();
        ui.add(page, taskCard());
        ui.gap(page, 12);
        LinearLayout collector = ui.column();
        collector.setPadding(ui.dp(14), ui.dp(12), ui.dp(14), ui.dp(12));
        ui.add(collector, ui.heading("采集人", 16));
        ui.add(collector, ui.text(app.identity().optString("display_name", "当前成员") + " · "
                + app.identity().optString("team_name", "当前团队"), 14, Ui.MUTED));
        ui.add(page, collector);
        ui.gap(page, 10);
        // Device selection always starts at page 1 with an empty search.
        ui.add(page, ui.listAction("采集设备", device == null ? "选择任务允许的设备" : deviceLabel(device),
                () -> app.push(() -> chooseDevices(1, ""))));
        ui.gap(page, 8);
        ui.add(page, ui.listAction("现场位置", positionLabel(), () -> app.push(this::position)));
        ui.gap(page, 8);
        EditText note = ui.field("现场备注（选填）",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        note.setText(memo);
        // The watcher mirrors each edit into memo, so leaving for another sub-page and rebuilding
        // prep keeps the typed note.
        note.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { memo = s.toString(); }
            @Override public void afterTextChanged(Editable s) { }
        });
        ui.add(page, note);
        ui.gap(page, 10);
        ui.add(page, ui.notice("独立设备准备保存在此手机。场地提报请使用采集首页的场地提报入口。",
                Ui.MUTED, Ui.CANVAS));
        if (device == null) ui.add(page, ui.text("请先选择采集设备", 13, Ui.MUTED));
        // The save action stays null until a device is selected; save also checks for null itself.
        app.showChild("采集准备", page, ui.button("保存本机准备", true,
                device == null ? null : () -> save(note)));
    }

    /**
     * Refills device, memo and timer options from the stored draft only when it refers to the same
     * task, the same project and the same mode label.
     */
    private void restoreDraftForTask() {
        // A device already held in memory wins, so choices made in this session are never
        // overwritten by the stored draft.
        if (device != null) return;
        JSONObject current = app.journal.draft(app.account());
        if (!CaptureTask.fromTask(task).matchesReference(current)
                || !task.optString("project_id").equals(current.optString("project_id"))
                || !(continuous ? "连续采集" : "任务采集").equals(
                        current.optString("capture_mode"))) return;
        device = current.optJSONObject("device");
        memo = current.optString("memo");
        // The whole draft becomes timerOptions, so its timer fields and voice_enabled feed the
        // next preparedDraft.
        timerOptions = current;
    }

    /**
     * Shows one page of devices allowed for the task. A search or page change calls this method
     * again and rebuilds the whole panel.
     */
    private void chooseDevices(int page, String search) {
        LinearLayout panel = ui.column();
        ui.add(panel, ui.text("请选择本团队可用于当前任务的设备。", 14, Ui.MUTED));
        ui.gap(panel, 12);
        EditText query = ui.field("搜索或输入设备编号", InputType.TYPE_CLASS_TEXT);
        query.setSingleLine(true);
        query.setText(search);
        LinearLayout searchRow = ui.row();
        ui.flexible(searchRow, query);
        ui.gap(searchRow, 8);
        // A lookup hides the keyboard, trims the query and restarts at page 1.
        Runnable lookup = () -> { app.hideKeyboard(query); chooseDevices(1, query.getText().toString().trim()); };
        query.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        query.setOnEditorActionListener((ignored, action, event) -> {
            if (action != EditorInfo.IME_ACTION_SEARCH) return false;
            lookup.run();
            return true;
        });
        searchRow.addView(ui.button("查找", false, lookup));
        ui.add(panel, searchRow);
        ui.gap(panel, 20);
        ui.add(panel, ui.heading("可用设备", 16));
        ui.gap(panel, 8);
        LinearLayout list = ui.column();
        ui.add(panel, list);
        ui.add(list, ui.text("正在读取任务允许的设备…", 14, Ui.MUTED));
        app.showChild("选择设备", panel);
        // devicePath already ends with "&". Page 2 with the search "A1" appends
        // "page=2&limit=30&q=A1" (encoded), and an empty search omits q.
        app.get(devicePath() + "page=" + page + "&limit=30"
                        + (search.isEmpty() ? "" : "&q=" + MainActivity.encode(search)),
                (result, error) -> {
                    list.removeAllViews();
                    // On a request error the panel shows the error and a reload button that
                    // repeats the same page and search.
                    if (error != null) {
                        ui.add(list, ui.notice(error, Ui.RED, Ui.RED_BG));
                        ui.add(list, ui.button("重新加载", false, () -> chooseDevices(page, search)));
                        return;
                    }
                    // A response without a data array is reported as a structure mismatch, and no
                    // paging buttons are added.
                    JSONArray rows = result.optJSONArray("data");
                    if (rows == null) {
                        ui.add(list, ui.notice("设备返回结构与客户端不匹配", Ui.RED, Ui.RED_BG));
                        return;
                    }
                    if (rows.length() == 0) ui.add(list, ui.notice("未找到此任务可用设备", Ui.MUTED, Ui.CANVAS));
                    for (int index = 0; index < rows.length(); index++) {
                        JSONObject item = rows.optJSONObject(index);
                        // Rows without a non-blank device_id are skipped, because selection and
                        // highlighting compare by that id.
                        if (item == null || item.optString("device_id").trim().isEmpty()) continue;
                        LinearLayout row = ui.listAction(deviceLabel(item),
                                "设备编号 " + item.optString("device_key"), () -> {
                                    // Picking a device resets roomChecked, so the work-area
                                    // confirmation has to be redone for the new device, then
                                    // leaves the list.
                                    if (app.blockedByActive()) return;
                                    device = item;
                                    roomChecked = false;
                                    app.onBackPressed();
                                });
                        // The row whose device_id matches the current selection is highlighted and
                        // marked selected.
                        if (device != null && item.optString("device_id").equals(
                                device.optString("device_id"))) {
                            ui.ripple(row, Ui.TINT, 12, Ui.BRAND);
                            row.setSelected(true);
                        }
                        ui.add(list, row);
                        ui.gap(list, 8);
                    }
                    JSONObject paging = result.optJSONObject("meta");
                    // A previous-page button appears above page 1; a next-page button appears only
                    // when meta.total_pages (default 1) is larger than the current page.
                    if (page > 1) ui.add(list, ui.button("上一页", false,
                            () -> chooseDevices(page - 1, search)));
                    if (paging != null && paging.optInt("total_pages", 1) > page)
                        ui.add(list, ui.button("下一页", false, () -> chooseDevices(page + 1, search)));
                });
    }

    /**
     * Builds the device-list prefix with the encoded project_id, ending in "&" so callers can
     * append further query parameters directly.
     */
    private String devicePath() {
        return CaptureTask.fromTask(task).sourceDevicesPath()
                + "?project_id=" + MainActivity.encode(task.optString("project_id"))
                + "&";
    }

    /**
     * Builds the site check page. locate calls this again after each reading, so the whole page
     * reflects the latest state.
     */
    private void position() {
        LinearLayout page = ui.column();
        positionPanel = page;
        ui.add(page, ui.heading(siteName(), 20));
        ui.gap(page, 4);
        ui.add(page, ui.text("采集场景  " + sceneName(), 14, Ui.MUTED));
        ui.gap(page, 12);
        // Readiness is computed once per build; later changes show up only after the page is
        // rebuilt.
        boolean ready = verifiedNearby();
        LinearLayout status = ui.card();
        // Tinted when ready or when no reading exists yet, amber when a reading exists but fails
        // the checks.
        status.setBackground(ui.shape(ready ? Ui.TINT : lastLocation == null ? Ui.TINT : Ui.AMBER_BG, 16, 0));
        TextView statusTitle = ui.heading(ready ? "已到达采集场地" : lastLocation == null ? "获取现场位置" : "现场位置待确认", 20);
        statusTitle.setGravity(Gravity.CENTER);
        ui.add(status, statusTitle);
        ui.gap(status, 8);
        TextView detail = ui.text(positionLabel(), 14, Ui.MUTED);
        detail.setGravity(Gravity.CENTER);
        ui.add(status, detail);
        ui.add(page, status);
        ui.gap(page, 12);
        ui.add(page, ui.button(lastLocation == null ? "获取当前位置" : "重新定位",
                false, () -> locate(page)));
        positionProgress = ui.text("", 14, Ui.MUTED);
        positionProgress.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        positionProgress.setVisibility(View.GONE);
        ui.add(page, positionProgress);
        ui.gap(page, 8);
        // Both labels lead back to prep; only the text changes when the room is confirmed.
        Button confirm = ui.button(ready && roomChecked ? "确认位置" : "返回采集准备", true, app::onBackPressed);
        // The work-area checkbox is offered only when the position is verified, and toggling it
        // updates roomChecked and the button label at once.
        if (ready) {
            CheckBox room = new CheckBox(app);
            room.setText("我已在现场核对任务指定的作业区域");
            room.setTextColor(Ui.INK);
            room.setMinimumHeight(ui.dp(48));
            room.setChecked(roomChecked);
            room.setOnCheckedChangeListener((ignored, checked) -> {
                roomChecked = checked;
                confirm.setText(checked ? "确认位置" : "返回采集准备");
            });
            ui.add(page, room);
        }
        LinearLayout details = ui.card();
        JSONObject site = siteLocation();
        // The site coordinate shows its own coordinate system, or a placeholder when none is
        // given.
        if (site != null) ui.detail(details, "报备点坐标", coordinate(
                site.optDouble("latitude"), site.optDouble("longitude"))
                + " · " + site.optString("coordinate_system", "未知坐标系"));
        if (lastLocation != null) {
            ui.detail(details, "手机定位", coordinate(lastLocation.getLatitude(),
                    lastLocation.getLongitude()) + " · WGS84");
            ui.detail(details, "定位精度", String.format(Locale.CHINA, "±%.0f 米", lastLocation.getAccuracy()));
            ui.detail(details, "采样时间", Instant.ofEpochMilli(lastLocation.getTime()).toString());
            Float meters = distance();
            if (meters != null) ui.detail(details, "距报备点", Math.round(meters) + " 米");
        }
        // The collapsible detail section is added only when there is a site coordinate or a phone
        // reading to show.
        if (site != null || lastLocation != null) disclosure(page, "位置详情", details);
        app.showChild("确认位置", page, confirm);
    }

    /**
     * Returns the snapshot's nested location object when present; otherwise the snapshot itself is
     * treated as holding the coordinates.
     */
    private JSONObject siteLocation() {
        if (locationSource == null) return null;
        JSONObject location = locationSource.optJSONObject("location");
        return location == null ? locationSource : location;
    }

    /**
     * Returns metres between the phone reading and the site, or null when either is missing or the
     * site is not in WGS84 (compared case-insensitively), because phone readings are WGS84.
     */
    private Float distance() {
        JSONObject site = siteLocation();
        if (site == null || lastLocation == null
                || !"WGS84".equalsIgnoreCase(site.optString("coordinate_system"))) return null;
        double latitude = site.optDouble("latitude");
        double longitude = site.optDouble("longitude");
        // optDouble yields NaN for a missing key, so isFinite rejects absent coordinates as well
        // as out-of-range ones.
        if (!Double.isFinite(latitude) || !Double.isFinite(longitude)
                || Math.abs(latitude) > 90 || Math.abs(longitude) > 180) return null;
        float[] result = new float[1];
        // distanceBetween writes the distance in metres into result[0].
        Location.distanceBetween(lastLocation.getLatitude(), lastLocation.getLongitude(),
                latitude, longitude, result);
        return result[0];
    }

    /**
     * True only when every check passes: accuracy present, not a mock provider, younger than five
     * minutes, accuracy at most 30 m, distance known, and distance plus accuracy at most 100 m.
     */
    private boolean verifiedNearby() {
        Float meters = distance();
        return lastLocation != null && lastLocation.hasAccuracy()
                && !lastLocation.isFromMockProvider()
                && SystemClock.elapsedRealtime()
                - lastLocation.getElapsedRealtimeNanos() / 1_000_000L < MAX_LOCATION_AGE
                && lastLocation.getAccuracy() <= MAX_ACCURACY && meters != null
                && meters + lastLocation.getAccuracy() <= SITE_RADIUS;
    }

    /**
     * The checks run in order and the first failing reason is returned; preparedDraft also stores
     * this text as location_state.
     */
    private String positionLabel() {
        if (siteLocation() == null) return "任务未提供报备坐标，暂不能核验采集场地";
        if (lastLocation == null) return "尚未获取手机位置";
        if (lastLocation.isFromMockProvider()) return "系统返回模拟定位，暂不能核验采集场地";
        if (distance() == null) return "报备点坐标系与手机定位无法直接比较";
        if (verifiedNearby()) return roomChecked ? "已在本机确认作业区" : "距报备点在范围内，请核对作业区";
        return "定位不满足范围、精度或时效要求，请重新定位";
    }

    /**
     * Asks for one GPS reading with a 25-second timeout. Without fine-location permission it only
     * requests permissions, and onPermissionsResult calls back into this method.
     */
    private void locate(LinearLayout panel) {
        if (app.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            app.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_PERMISSION);
            return;
        }
        // Only the GPS provider is used, so a disabled GPS provider shows a dialog even if other
        // providers are on.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            warning("手机定位未开启", "请在系统设置开启定位后重试。");
            return;
        }
        // Cancelling first keeps at most one listener and one timeout pending.
        cancelLocation();
        // A new reading invalidates the previous work-area confirmation.
        roomChecked = false;
        // The local copy ties the timeout message to this page's progress view even if
        // positionProgress is later replaced.
        TextView progress = positionProgress;
        progress.setVisibility(View.VISIBLE);
        progress.setText("正在获取卫星定位…");
        locationListener = new LocationListener() {
            // Stores the reading, cancels the pending timeout and rebuilds the position page only
            // if it is still attached.
            @Override public void onLocationChanged(Location location) {
                lastLocation = location;
                cancelLocation();
                if (panel.isAttachedToWindow()) position();
            }

            @Override public void onStatusChanged(String provider, int status, Bundle extras) { }
            @Override public void onProviderEnabled(String provider) { }
            @Override public void onProviderDisabled(String provider) { }
        };
        // On timeout the listener is removed; the message is shown only when the page is still
        // attached.
        locationTimeout = () -> {
            cancelLocation();
            if (panel.isAttachedToWindow())
                progress.setText("未取得定位，请到视野开阔处重试。");
        };
        // Either exception cancels the pending listener and timeout and shows a message instead of
        // waiting for the timeout.
        try {
            locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER,
                    locationListener, app.getMainLooper());
            app.handler.postDelayed(locationTimeout, 25_000);
        } catch (SecurityException | IllegalArgumentException exception) {
            cancelLocation();
            progress.setText("定位权限或设备状态已改变，请检查后重试。");
        }
    }

    /**
     * Removes whatever is pending and nulls both fields; with nothing pending it only nulls them.
     */
    private void cancelLocation() {
        if (locationListener != null) locationManager.removeUpdates(locationListener);
        if (locationTimeout != null) app.handler.removeCallbacks(locationTimeout);
        locationListener = null;
        locationTimeout = null;
    }

    /**
     * Stops alerts, any pending location request and the capture-location helper, but keeps the
     * task selection, unlike reset.
     */
    void close() {
        alerts.stop();
        cancelLocation();
        captureLocation.reset();
    }

    /**
     * Plays the ready sound unless the stored draft sets voice_enabled to false; the default is
     * on.
     */
    void announceWritten() {
        JSONObject draft = app.journal.draft(app.account());
        if (draft.optBoolean("voice_enabled", true))
            alerts.play(R.raw.field_ready, false, true, false, false);
    }

    /**
     * Clears every piece of per-task state and the timer views; detachClock also cancels any
     * location request.
     */
    void reset() {
        alerts.stop();
        detachClock();
        captureLocation.reset();
        task = null;
        device = null;
        locationSource = null;
        lastLocation = null;
        positionPanel = null;
        positionProgress = null;
        roomChecked = false;
        memo = "";
        timerOptions = new JSONObject();
        reminderSettings = null;
    }

    /**
     * The reminder permission view is refreshed for every request code before the code is routed.
     */
    void onPermissionsResult(int requestCode) {
        refreshReminderPermission();
        if (requestCode == CaptureLocationUi.PERMISSION) {
            captureLocation.permissionResult();
        } else if (requestCode == LOCATION_PERMISSION && positionPanel != null
                && positionPanel.isAttachedToWindow()
                && app.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            locate(positionPanel);
        }
    }

    void refreshReminderPermission() {
        if (reminderSettings != null) reminderSettings.refreshPermission();
    }

    /**
     * Reuses the stored draft's timer settings only when it refers to the same task and project
     * and has duration_ms. Otherwise it configures a new object with a 60000 ms duration, a 10000
     * ms warning, and sound and vibration on.
     */
    private JSONObject boundReminderOptions(JSONObject source) {
        JSONObject draft = app.journal.draft(app.account());
        CaptureTask sourceTask = CaptureTask.fromTask(source);
        if (sourceTask == null || !sourceTask.matchesReference(draft)
                || !draft.has("duration_ms")
                || !source.optString("project_id").equals(draft.optString("project_id"))) {
            draft = new JSONObject();
            FieldJournal.configureTimer(draft, 60_000,
                    10_000, true, true);
        }
        return draft;
    }

    /**
     * Summarises the bound options: a 90000 ms duration with a 10000 ms warning gives "1 分钟 30 秒 ·
     * 提前 10 秒", and a zero warning adds the at-due-only suffix.
     */
    String reminderSummary(JSONObject source) {
        JSONObject options = boundReminderOptions(source);
        long warning = FieldJournal.warning(options);
        return durationLabel(FieldJournal.duration(options)) + (warning > 0
                ? " · 提前 " + durationLabel(warning) : " · 仅到时提醒");
    }

    /**
     * Enters prep for a written binding. Every id in bindingDetail must match the task, project,
     * collector and device, otherwise nothing changes.
     */
    void prepareBound(JSONObject sourceTask, JSONObject collector, JSONObject bindingDevice,
                      JSONObject bindingDetail, String serial,
                      String model, Button start, long deviceNow) {
        if (app.blockedByActive()) return;
        CaptureTask source = CaptureTask.fromTask(sourceTask);
        if (source == null || !"WRITTEN".equals(bindingDetail.optString("status"))
                || !bindingDetail.optBoolean("is_current")
                || !source.matchesReference(bindingDetail)
                || !sourceTask.optString("project_id").equals(bindingDetail.optString("project_id"))
                || !collector.optString("id").equals(bindingDetail.optString("collector_id"))
                || !bindingDevice.optString("device_id").equals(bindingDetail.optString("device_id"))) {
            warning("无法进入采集准备", "任务写入上下文已改变，请重新核对本次绑定。");
            return;
        }
        // The screen state is overwritten with the binding's context and forced to non-continuous
        // mode, so preparedDraft below describes exactly this binding.
        lastLocation = null;
        roomChecked = false;
        memo = "";
        continuous = false;
        // The options are computed from sourceTask before task is replaced, matching against the
        // draft stored before this call.
        timerOptions = boundReminderOptions(sourceTask);
        task = sourceTask;
        locationSource = sourceTask.optJSONObject("location_snapshot");
        device = bindingDevice;
        try {
            JSONObject draft = preparedDraft();
            // getString throws JSONException when the binding or collector id is missing, which is
            // caught below and reported without starting anything.
            draft.put("capture_binding_id", bindingDetail.getString("id"));
            draft.put("collector_id", collector.getString("id"));
            draft.put("collector_name", collector.optString("name",
                    bindingDetail.optString("collector_name")));
            draft.put("writer_name", app.identity().optString("display_name", "当前登录成员"));
            if (bindingDetail.optJSONObject("location") != null) {
                draft.put("binding_location", bindingDetail.getJSONObject("location"));
            }
            draft.put("recording_serial", serial).put("recording_model", model);
            app.journal.saveDraft(draft);
            // Without a start button the reminder settings page opens; with one, the server
            // re-checks begin.
            if (start == null) openReminderSettings(draft);
            else startTimer(draft, start, deviceNow);
        } catch (JSONException | IllegalArgumentException | IllegalStateException exception) {
            warning("未能保存采集准备", exception.getMessage());
        }
    }

    /**
     * Builds a new draft from the current fields. The id and name keys come from the task
     * reference, so legacy and current tasks store different keys.
     */
    private JSONObject preparedDraft() throws JSONException {
        JSONObject draft = new JSONObject();
        CaptureTask reference = CaptureTask.fromTask(task);
        draft.put("account_id", app.account());
        draft.put("team_id", app.identity().optString("team_id"));
        draft.put(reference.idField(), reference.id());
        draft.put(reference.nameField(), ExecutionItem.name(task));
        draft.put("project_id", task.optString("project_id"));
        if (device != null) {
            draft.put("device", device);
            // The device code falls back from device_key to hardware_serial to a generic label.
            draft.put("device_code", device.optString("device_key",
                    device.optString("hardware_serial", "设备")));
        }
        draft.put("capture_mode", continuous ? "连续采集" : "任务采集");
        draft.put("memo", memo);
        draft.put("location_state", positionLabel());
        // The location block is written only when a reading exists, and room_confirmed needs both
        // a passing check now and the ticked checkbox.
        if (lastLocation != null) {
            JSONObject data = new JSONObject();
            data.put("latitude", lastLocation.getLatitude());
            data.put("longitude", lastLocation.getLongitude());
            data.put("accuracy_m", lastLocation.getAccuracy());
            data.put("sampled_at", Instant.ofEpochMilli(lastLocation.getTime()).toString());
            data.put("coordinate_system", "WGS84");
            data.put("room_confirmed", verifiedNearby() && roomChecked);
            draft.put("location", data);
        }
        // Timer values pass through timerSettings before being written, so the draft always gets
        // values taken from timerOptions through timerSettings.
        FieldTimerPolicy.Settings timer = FieldJournal.timerSettings(timerOptions);
        FieldJournal.configureTimer(draft, timer.durationMs(), timer.warningMs(),
                timer.soundEnabled(), timer.vibrationEnabled());
        draft.put("voice_enabled", timerOptions.optBoolean("voice_enabled", true));
        return draft;
    }

    /**
     * Saves the prep draft and shows the ready page; does nothing without a device or while
     * another session is active.
     */
    private void save(EditText note) {
        if (device == null || app.blockedByActive()) return;
        app.hideKeyboard(note);
        try {
            JSONObject draft = preparedDraft();
            // The memo from preparedDraft is replaced with the trimmed field text; the memo field
            // itself keeps the untrimmed text.
            draft.put("memo", note.getText().toString().trim());
            app.journal.saveDraft(draft);
            app.push(() -> ready(draft));
        } catch (JSONException | IllegalArgumentException | IllegalStateException exception) {
            warning("未能保存本机准备", exception.getMessage());
        }
    }

    /**
     * Confirmation page built only from the saved draft, so it shows what was stored rather than
     * the live fields.
     */
    private void ready(JSONObject draft) {
        LinearLayout panel = ui.column();
        TextView check = ui.text("✓", 30, Ui.BRAND);
        check.setGravity(Gravity.CENTER);
        check.setBackground(ui.shape(Ui.TINT, 32, 0));
        LinearLayout.LayoutParams checkParams = new LinearLayout.LayoutParams(ui.dp(64), ui.dp(64));
        checkParams.gravity = Gravity.CENTER_HORIZONTAL;
        panel.addView(check, checkParams);
        ui.gap(panel, 12);
        TextView title = ui.heading("本机准备已保存", 24);
        title.setGravity(Gravity.CENTER);
        ui.add(panel, title);
        TextView note = ui.text("在头戴设备上按键开始录制，结束时再次按键并等待保存。",
                14, Ui.MUTED);
        note.setGravity(Gravity.CENTER);
        ui.add(panel, note);
        ui.gap(panel, 16);
        LinearLayout card = ui.card();
        ui.detail(card, "采集任务", ExecutionItem.localName(draft));
        ui.detail(card, "设备编号", draft.optString("device_code"));
        ui.detail(card, "现场位置", draft.optString("location_state"));
        ui.add(panel, card);
        app.showChild("独立设备准备", panel, ui.button("返回采集任务", true, app::showCaptureTasks));
    }

    /**
     * Starts the chain of server re-checks that ends in recording.start. The button is disabled
     * during the checks and re-enabled on each failure that reaches a dialog.
     */
    private void startTimer(JSONObject draft, Button button, long deviceNow) {
        if (app.blockedByActive()) return;
        CaptureTask draftTask = CaptureTask.fromReference(draft);
        // The draft must still reference the task on screen, otherwise nothing is requested.
        if (draftTask == null || !draftTask.equals(CaptureTask.fromTask(task))) {
            warning("无法开始录制", "当前任务与本机准备不一致，请返回采集首页重新选择。");
            return;
        }
        button.setEnabled(false);
        // Legacy tasks first refetch their detail; other tasks go straight to the binding check.
        if (draftTask.legacy()) {
            app.get(draftTask.detailPath(), (result, error) -> {
                // Responses that arrive after the button left the window or after the account
                // changed are dropped, and the button stays disabled.
                if (!button.isAttachedToWindow() || !app.account().equals(
                        draft.optString("account_id"))) return;
                JSONObject current = result == null ? null : result.optJSONObject("data");
                // The refreshed task must match, still allow collection and keep the same project;
                // otherwise the server error or a generic message is shown.
                if (!draftTask.equals(CaptureTask.fromTask(current))
                        || !current.optBoolean("can_collect")
                        || !draft.optString("project_id").equals(current.optString("project_id"))) {
                    button.setEnabled(true);
                    warning("无法开始录制", error == null ? "当前任务已不可采集，请刷新任务后重试。" : error);
                    return;
                }
                recheckBindingAndStart(draftTask, draft, button, deviceNow);
            });
            return;
        }
        recheckBindingAndStart(draftTask, draft, button, deviceNow);
    }

    /**
     * Refetches the binding named in the draft and requires it to be written, current and matching
     * the draft's task, project, collector and device.
     */
    private void recheckBindingAndStart(CaptureTask source, JSONObject draft,
                                        Button button, long deviceNow) {
        String id = draft.optString("capture_binding_id");
        // A draft without a binding id cannot start; the button is re-enabled with a prompt to
        // write the task first.
        if (id.isEmpty()) {
            button.setEnabled(true);
            warning("无法开始录制", "请先将任务写入当前设备。");
            return;
        }
        app.get("/v1/collection-client/capture-bindings/" + MainActivity.encode(id),
                (result, error) -> {
                    if (!button.isAttachedToWindow() || !app.account().equals(
                            draft.optString("account_id"))) return;
                    JSONObject current = result == null ? null : result.optJSONObject("data");
                    JSONObject currentDevice = draft.optJSONObject("device");
                    if (current == null || !id.equals(current.optString("id"))
                            || !"WRITTEN".equals(current.optString("status"))
                            || !current.optBoolean("is_current")
                            || !source.matchesReference(current)
                            || !draft.optString("project_id").equals(current.optString("project_id"))
                            || !draft.optString("collector_id").equals(current.optString("collector_id"))
                            || currentDevice == null || !currentDevice.optString("device_id").equals(
                            current.optString("device_id"))) {
                        button.setEnabled(true);
                        warning("无法开始录制", error == null ? "本次任务写入已改变，请返回任务重新核对。" : error);
                        return;
                    }
                    checkDeviceAndStart(source, draft, button, deviceNow);
                });
    }

    /**
     * Final check: lists the task's devices filtered by the draft's device_id and starts recording
     * only if a returned row has exactly that id.
     */
    private void checkDeviceAndStart(CaptureTask source, JSONObject draft,
                                     Button button, long deviceNow) {
        JSONObject currentDevice = draft.optJSONObject("device");
        String deviceId = currentDevice == null ? "" : currentDevice.optString("device_id");
        app.get(source.sourceDevicesPath() + "?project_id="
                        + MainActivity.encode(draft.optString("project_id")) + "&"
                        + "page=1&limit=10&device_id=" + MainActivity.encode(deviceId),
                (result, error) -> {
                    if (!button.isAttachedToWindow() || !app.account().equals(
                            draft.optString("account_id"))) return;
                    // The button is re-enabled before the decision, so recording.start receives an
                    // enabled button.
                    button.setEnabled(true);
                    JSONArray devices = result == null ? null : result.optJSONArray("data");
                    boolean assigned = false;
                    // A blank device id is never treated as assigned, even if rows come back.
                    if (devices != null && !deviceId.trim().isEmpty()) {
                        for (int index = 0; index < devices.length(); index++) {
                            JSONObject candidate = devices.optJSONObject(index);
                            if (candidate != null && deviceId.equals(candidate.optString("device_id")))
                                assigned = true;
                        }
                    }
                    if (!assigned) {
                        warning("无法开始录制", error == null
                                ? "该设备已不在任务可用清单中，请重新选择。" : error);
                        return;
                    }
                    recording.start(draft, button, deviceNow);
                });
    }

    /**
     * Builds the countdown page for the active journal entry; with no entry owned by this account
     * it refreshes the main screen instead.
     */
    void timer() {
        JSONObject draft = app.journal.active();
        if (!draft.has("id") || !app.account().equals(draft.optString("account_id"))) {
            app.refreshScreen();
            return;
        }
        long elapsed = app.journal.elapsed(draft);
        long goal = FieldJournal.duration(draft);
        boolean phoneRecording = draft.optBoolean("phone_recording");
        // The layout is fixed by whether the goal was reached at build time; tick rebuilds when
        // this changes.
        showingDue = elapsed >= goal;
        LinearLayout page = ui.column();
        ui.add(page, ui.text(ExecutionItem.localName(draft) + "  ·  采集员 "
                + draft.optString("collector_name", draft.optString("writer_name")),
                14, Ui.MUTED));
        ui.gap(page, 12);
        LinearLayout card = ui.card();
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(ui.dp(16), ui.dp(18), ui.dp(16), ui.dp(16));
        card.setBackground(ui.shape(showingDue ? Ui.AMBER_BG : Ui.HEADER, 20, 0));
        stage = ui.heading(showingDue ? "采集时间到了" : "手机计时中", showingDue ? 25 : 16);
        stage.setTextColor(showingDue ? Ui.AMBER : Color.WHITE);
        stage.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        ui.add(card, stage);
        FrameLayout circle = new FrameLayout(app);
        // The due layout uses a 104 dp circle without the ring, the counting layout a 190 dp
        // circle with the ring behind the readout.
        int size = ui.dp(showingDue ? 104 : 190);
        LinearLayout.LayoutParams circleParams = new LinearLayout.LayoutParams(size, size);
        circleParams.gravity = Gravity.CENTER;
        card.addView(circle, circleParams);
        timerRing = new TimerRing(app, ui.dp(4));
        if (!showingDue) circle.addView(timerRing, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout readout = ui.column();
        readout.setGravity(Gravity.CENTER);
        clockLabel = ui.text(showingDue ? "倒计时已结束" : "距离到时", 13, showingDue ? Ui.AMBER : Ui.HEADER_MUTED);
        clockLabel.setGravity(Gravity.CENTER);
        ui.add(readout, clockLabel);
        clock = ui.heading("", showingDue ? 24 : 40);
        clock.setTextColor(showingDue ? Ui.AMBER : Color.WHITE);
        clock.setGravity(Gravity.CENTER);
        ui.add(readout, clock);
        circle.addView(readout, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView footer = ui.text(showingDue
                        ? (phoneRecording ? "请在手机上停止设备录制，等待文件保存。"
                        : "请在设备上停止录制并等待保存。")
                        : "提前提醒  ·  " + (FieldJournal.warning(draft) == 0
                        ? "关闭" : durationLabel(FieldJournal.warning(draft))),
                14, showingDue ? Ui.AMBER : Ui.HEADER_MUTED);
        ui.add(card, footer);
        ui.add(page, card);
        ui.gap(page, 14);
        LinearLayout options = ui.card();
        ui.add(options, ui.heading("本次提醒", 16));
        ui.detail(options, "设定时长", durationLabel(FieldJournal.duration(draft)));
        List<String> styles = new ArrayList<>();
        if (draft.optBoolean("sound_enabled", true)) styles.add("铃声");
        // Voice defaults to the phone-recording flag, while sound and vibration default to on.
        if (draft.optBoolean("voice_enabled", phoneRecording)) styles.add("语音");
        if (draft.optBoolean("vibration_enabled", true)) styles.add("振动");
        ui.detail(options, "提醒方式", styles.isEmpty() ? "仅页面提示" : String.join("、", styles));
        ui.detail(options, "录制方式", phoneRecording
                ? "手机发起 · 设备已确认开录" : "旧版实体键计时");
        // Dismiss mutes the reminder in the journal, stops the reminder service, then tick updates
        // the button text and state.
        timerDismiss = ui.button("关闭本次提醒", false, () -> {
            app.journal.muteReminder(draft.optString("id"));
            FieldTimerService.stopReminder(app); tick();
        });
        // The dismiss button is attached only in the due layout; tick touches it only in that
        // layout as well.
        if (showingDue) ui.add(options, timerDismiss);
        ui.add(page, options);
        if (!notificationsEnabled())
            ui.add(page, ui.notice("通知未开启，无法显示锁屏通知。可在系统设置中开启通知。",
                    Ui.AMBER, Ui.AMBER_BG));
        ui.add(page, ui.button("收起计时", false, app::showCaptureTasks));
        // Phone-started recordings are stopped remotely; key-started ones go to the manual stop
        // confirmation.
        Button primary = ui.button(phoneRecording ? "停止设备录制" : "确认设备状态", true, () -> {
            if (phoneRecording) recording.stop(draft, false);
            else app.push(this::confirmStop);
        });
        app.showChild(showingDue ? "到时提醒" : "采集倒计时", page, primary);
        // The first tick fills the clock at once instead of leaving it empty until the next
        // scheduled tick.
        tick();
    }

    /**
     * Refreshes the countdown views. It returns at once when the views are detached, so late calls
     * after leaving the page do nothing.
     */
    void tick() {
        if (clock == null || !clock.isAttachedToWindow()) return;
        JSONObject draft = app.journal.active();
        if (!draft.has("id") || !app.account().equals(draft.optString("account_id"))) {
            detachClock();
            app.refreshScreen();
            return;
        }
        long goal = FieldJournal.duration(draft);
        long elapsed = app.journal.elapsed(draft);
        // Crossing the goal in either direction rebuilds the page through timer() to switch
        // layouts.
        if (showingDue != elapsed >= goal) {
            timer();
            return;
        }
        long remaining = goal - elapsed;
        // Remaining time is rounded up to whole seconds and clamped at zero: 1500 ms shows 00:02,
        // 1000 ms shows 00:01. Minutes are not wrapped, so 3600 s shows 60:00.
        long seconds = Math.max(0, (remaining + 999) / 1000);
        clock.setText(String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60));
        if (showingDue) {
            boolean muted = draft.optBoolean("reminder_muted");
            timerDismiss.setEnabled(!muted);
            timerDismiss.setText(muted ? "本次提醒已关闭" : "关闭本次提醒");
            return;
        }
        // Reached only when elapsed is below goal; the ring shows the remaining fraction, so 30 s
        // left of 120 s draws a quarter.
        timerRing.update(Math.max(0, remaining / (float) goal),
                -7412513);
        String next = FieldJournal.reminderStage(draft, elapsed) == 1
                ? "即将到时" : "手机计时中";
        // The stage text is set only on change, so its live region announces only transitions.
        if (!next.contentEquals(stage.getText())) stage.setText(next);
    }

    /**
     * Nulling the views stops tick, and any pending location request is cancelled along with them.
     */
    void detachClock() { clock = null; stage = null; clockLabel = null; timerDismiss = null; timerRing = null; cancelLocation(); }

    /**
     * On API 33+ without the permission, it requests notifications the first time, or again when a
     * rationale should be shown; in every other case it opens the app's notification settings.
     */
    private void remindPermission() {
        SharedPreferences preferences = app.getPreferences(Context.MODE_PRIVATE);
        if (Build.VERSION.SDK_INT >= 33
                && app.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
                && (!preferences.getBoolean("requested_field_notifications", false)
                || app.shouldShowRequestPermissionRationale(
                Manifest.permission.POST_NOTIFICATIONS))) {
            // The flag is stored before requesting, so a denied request leads to the settings page
            // next time unless a rationale applies.
            preferences.edit().putBoolean("requested_field_notifications", true).apply();
            app.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    NOTIFICATION_PERMISSION);
            return;
        }
        Intent settings = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, app.getPackageName());
        app.startActivity(settings);
    }

    /**
     * Shows reminder settings for the draft; on confirm the edited draft becomes timerOptions and
     * the page pops.
     */
    private void openReminderSettings(JSONObject draft) {
        app.push(() -> {
            reminderSettings = new ReminderSettingsUi(app);
            reminderSettings.show(draft, () -> { timerOptions = draft; app.onBackPressed(); },
                    this::remindPermission);
        });
    }

    private boolean notificationsEnabled() {
        return FieldTimerService.alertNotificationsEnabled(app);
    }

    /**
     * Formats milliseconds as minutes and seconds: 90000 gives "1 分钟 30 秒", 120000 gives "2 分钟",
     * 45000 gives "45 秒", and anything under one second, including negatives, gives "0 秒".
     */
    private static String durationLabel(long milliseconds) {
        long seconds = Math.max(0, milliseconds / 1000);
        long minutes = seconds / 60;
        long rest = seconds % 60;
        return (minutes > 0 ? minutes + " 分钟" : "")
                + (rest > 0 ? (minutes > 0 ? " " : "") + rest + " 秒"
                : minutes == 0 ? "0 秒" : "");
    }

    /**
     * Starts the reminder service for the active entry, or for a pending recording when no entry
     * is active; it skips entries owned by another account or already muted.
     */
    void kickService() {
        JSONObject draft = app.journal.active();
        if (!draft.has("id")) draft = app.journal.pendingRecording();
        if (!FieldJournal.ownedBy(draft, app.account()) || draft.optBoolean("reminder_muted")) return;
        // A RuntimeException from starting the service is turned into a toast asking the user to
        // keep the timer page open.
        try { FieldTimerService.startReminder(app, draft.optString("id")); }
        catch (RuntimeException exception) {
            Toast.makeText(app, "后台提醒未启动，请保留计时页面", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Restarts the reminder only for an owned entry that has not reached its duration yet.
     */
    void resumeReminder() {
        JSONObject draft = app.journal.active();
        if (FieldJournal.ownedBy(draft, app.account())
                && app.journal.elapsed(draft) < FieldJournal.duration(draft)) kickService();
    }

    /**
     * Manual stop page for key-started recordings. The completing button stays disabled until the
     * checkbox is ticked, while the unconfirmed option is always available.
     */
    void confirmStop() {
        LinearLayout page = ui.column();
        JSONObject draft = app.journal.active();
        ui.add(page, ui.notice(ExecutionItem.localName(draft)
                + " · " + draft.optString("device_code"), Ui.INK, Ui.CANVAS));
        ui.gap(page, 20);
        ui.add(page, ui.heading("先在设备上停止录制", 21));
        ui.gap(page, 10);
        ui.add(page, ui.text("按设备实体键停止录制，并等待设备完成保存。手机结束计时不会向设备发送停录指令。", 15, Ui.MUTED));
        ui.gap(page, 18);
        CheckBox confirmation = new CheckBox(app);
        confirmation.setText("我已在设备上停止录制，并等待保存完成");
        confirmation.setTextColor(Ui.INK);
        confirmation.setMinimumHeight(ui.dp(56));
        ui.add(page, confirmation);
        ui.gap(page, 12);
        EditText endNote = ui.field("结束说明（选填）", InputType.TYPE_CLASS_TEXT);
        ui.add(page, endNote);
        ui.gap(page, 16);
        ui.add(page, ui.notice("设备原件继续通过桌面端上传。", Ui.INK, Ui.TINT));
        ui.gap(page, 12);
        ui.add(page, ui.button("暂时无法确认，标记待核实", false,
                () -> finish(endNote.getText().toString().trim(), false, false)));
        Button complete = ui.button("确认停录并结束计时", true,
                () -> finish(endNote.getText().toString().trim(), true, false));
        complete.setEnabled(false);
        confirmation.setOnCheckedChangeListener((ignored, checked) -> complete.setEnabled(checked));
        app.showChild("结束本次计时", page, complete);
    }

    /**
     * Closes the active journal entry, stops the reminder and shows the stored record. An
     * IllegalStateException from the journal shows a dialog instead of the result page.
     */
    void finish(String endNote, boolean stopConfirmed, boolean deviceConfirmed) {
        try {
            app.journal.finish(app.account(), endNote, stopConfirmed, deviceConfirmed);
            FieldTimerService.stopReminder(app);
            // Index 0 of the account's records is read as the entry just finished; the done sound
            // plays when voice is on, defaulting to the phone-recording flag.
            JSONObject result = app.journal.records(app.account()).optJSONObject(0);
            if (result != null && result.optBoolean("voice_enabled",
                    result.optBoolean("phone_recording")))
                alerts.play(R.raw.field_done, false, true, false, false);
            detachClock();
            LinearLayout page = ui.column();
            TextView title = ui.heading("手机计时已结束", 23);
            title.setGravity(Gravity.CENTER);
            ui.gap(page, 24);
            ui.add(page, title);
            ui.gap(page, 14);
            // Three tiers: device-confirmed, user-confirmed, or pending verification, with the
            // colour following stopConfirmed.
            ui.add(page, ui.notice(deviceConfirmed ? "设备已确认停录并保存"
                            : stopConfirmed ? "本人已确认设备停录" : "设备停录待核实",
                    stopConfirmed ? Ui.GREEN : Ui.AMBER,
                    stopConfirmed ? Ui.GREEN_BG : Ui.AMBER_BG));
            ui.gap(page, 16);
            JSONObject record = app.journal.records(app.account()).optJSONObject(0);
            if (record != null) {
                ui.detail(page, "采集任务", ExecutionItem.localName(record));
                ui.detail(page, "设备编号", record.optString("device_code"));
                if (!record.optString("collector_name").isEmpty())
                    ui.detail(page, "实际采集员", record.optString("collector_name"));
                ui.detail(page, "本机计时", durationLabel(record.optLong("elapsed_ms")));
                ui.detail(page, "记录来源", "手机提醒计时");
                // A record carrying the location request key gets the full location card;
                // otherwise a binding location shows a written marker when it has a latitude, or
                // its label.
                if (record.has(FieldJournal.LOCATION_REQUEST))
                    captureLocation.addCard(page, record);
                else if (record.optJSONObject("binding_location") != null) {
                    JSONObject location = record.optJSONObject("binding_location");
                    ui.detail(page, "任务写入位置", location.has("latitude")
                            ? "已写入任务" : CaptureLocationUi.positionLabel(location));
                }
            }
            ui.gap(page, 14);
            ui.add(page, ui.notice("设备原件上传后，才会形成可查询的录制与质检结果。", Ui.INK, Ui.TINT));
            app.showChild("本机计时记录", page, ui.button("返回任务首页", true, app::showCaptureTasks));
        } catch (IllegalStateException exception) { warning("未能结束计时", exception.getMessage()); }
    }

    /**
     * Shows a one-button dialog with the given title and message; used for every blocking failure
     * in this class.
     */
    private void warning(String title, String detail) {
        new AlertDialog.Builder(app).setTitle(title).setMessage(detail)
                .setPositiveButton("知道了", null).show();
    }

    /**
     * Prefers display_name; otherwise device_key, or a generic label when the key is blank.
     */
    private static String deviceLabel(JSONObject item) {
        String code = item.optString("device_key");
        return item.optString("display_name", code.trim().isEmpty() ? "设备" : code);
    }
    /**
     * Five decimals with Locale.ROOT, so the decimal separator is always a dot whatever the
     * phone's locale.
     */
    private static String coordinate(double latitude, double longitude) { return String.format(Locale.ROOT, "%.5f, %.5f", latitude, longitude); }

    /**
     * Circular progress ring: a full background circle and, on top, a clockwise arc for the stored
     * fraction.
     */
    private static final class TimerRing extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF bounds = new RectF();
        private int color = Ui.BRAND;
        private float progress;
        TimerRing(Context context, float stroke) {
            super(context);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(stroke);
            // Hidden from accessibility because the clock text next to it carries the same
            // information.
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
        /**
         * Stores the fraction and colour and requests a redraw; values are drawn as given.
         */
        void update(float value, int nextColor) { progress = value; color = nextColor; invalidate(); }
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Insetting by half the stroke plus one pixel keeps the stroke inside the view edges.
            float inset = paint.getStrokeWidth() / 2 + 1;
            bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
            paint.setColor(-1182727);
            canvas.drawOval(bounds, paint);
            // A zero fraction draws only the background circle.
            if (progress > 0) {
                paint.setColor(color);
                // The arc starts at -90 degrees (12 o'clock), so a fraction of 0.25 sweeps 90
                // degrees to 3 o'clock.
                canvas.drawArc(bounds, -90, 360 * progress, false, paint);
            }
        }
    }
}

/*
 * Runs the phone-side flow that binds a capture task to a connected EGO device. The flow lists the
 * task's device models, inspects the connected device and asks the platform for a binding. It then
 * writes the returned payload to the device and reports the device's result back. Each attempt is
 * a JSON record kept in a private SharedPreferences journal under an owner key made of account and
 * team. An unfinished attempt is therefore recovered and resumed instead of replaced, and a
 * written, current binding is also kept under a "prepared:" key so the recording-preparation
 * screen can be reopened. Control runs request, fetch, writeDevice, report, complete, and each
 * path ends in end or complete, which clears busy and redraws the result screen through update.
 * Asynchronous callbacks recheck sameOwner or page attachment before acting, because the account
 * or the screen can change while a call is outstanding.
 */
package cn.ixnofen.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps at most one in-memory active attempt and remembers which attempt the currently drawn
 * result page belongs to.
 */
final class CaptureBindingScreens {
    /**
     * Base path for binding creation; path() appends the encoded binding id for queries, and
     * report appends "/result" to that.
     */
    private static final String API = "/v1/collection-client/capture-bindings";

    private final MainActivity app;
    private final Ui ui;
    /**
     * Holds, per owner key, the JSON of the unfinished attempt, plus the last written binding
     * under preparedKey(owner).
     */
    private final SharedPreferences journal;
    /**
     * In-memory attempt being processed; recover returns it before rereading the journal, so its
     * server data, busy flag and message survive screen changes.
     */
    private Attempt active;
    /**
     * Together with resultPanel, records what result last drew, so showing can tell whether a
     * callback's attempt is on screen.
     */
    private Attempt resultAttempt;
    private LinearLayout resultPanel;

    CaptureBindingScreens(MainActivity app) {
        this.app = app;
        ui = app.ui;
        journal = app.getSharedPreferences("capture-binding-journal-v1", Context.MODE_PRIVATE);
    }

    /**
     * Drops only in-memory references; journal entries stay, so a later login with the same owner
     * key can recover them.
     */
    void sessionEnded() {
        active = null;
        resultPanel = null;
        resultAttempt = null;
    }

    /**
     * Precedence is an unfinished attempt first, then a prepared written binding, then a fresh
     * collector pick. A recovered attempt is only shown, while a prepared one is also re-queried
     * with writeAfterBinding false, so opening it never writes the device.
     */
    void open(JSONObject task) {
        Attempt current = recover();
        if (current != null) {
            app.push(() -> result(current));
            return;
        }
        Attempt ready = prepared(task);
        if (ready != null) {
            app.push(() -> result(ready));
            request(ready, false);
            return;
        }
        // A new binding starts by choosing the actual collector; connect then runs on a pushed
        // screen for that collector.
        app.collectors.select(collector -> app.push(() -> connect(task, collector)));
    }

    /**
     * Shared header (step line and task/collector/writer card) used by the model list and by each
     * per-model page opened from it.
     */
    private LinearLayout connectionPanel(JSONObject task, JSONObject collector) {
        LinearLayout page = ui.column();
        addSteps(page, false);
        addContext(page, ExecutionItem.name(task), collector.optString("name"), writer());
        return page;
    }

    private void connect(JSONObject task, JSONObject collector) {
        LinearLayout page = connectionPanel(task, collector);
        LinearLayout choices = ui.column();
        ui.add(page, choices);
        ui.add(choices, ui.text("正在读取任务可用的设备型号…", 14, Ui.MUTED));
        app.showChild("连接设备", page);
        // LinkedHashSet keeps first-seen order and drops duplicate model codes; devices without a
        // device_id are ignored, while an empty model_code is kept as "".
        Set<String> models = new LinkedHashSet<>();
        readTaskDevices(task, page, 1, device -> {
            if (!ExecutionItem.text(device, "device_id").isEmpty()) {
                models.add(ExecutionItem.text(device, "model_code"));
            }
        }, error -> {
            // The loading text is replaced by either an error with a reload button, an empty-list
            // notice, or the model choices.
            choices.removeAllViews();
            if (error != null) {
                ui.add(choices, ui.notice(error, Ui.RED, Ui.RED_BG));
                ui.add(choices, ui.button("重新加载", false, () -> connect(task, collector)));
                return;
            }
            if (models.isEmpty()) {
                ui.add(choices, ui.notice("当前任务没有可用设备，请联系团队负责人核对设备分配。",
                        Ui.MUTED, Ui.CANVAS));
                return;
            }
            // Whether the USB connection component is available; it feeds isSupported for every
            // model, so the same model can be selectable or not depending on it.
            boolean apiReady = app.egoUsbConnection().isAvailable();
            // Number of supported models decides the layout. With exactly one, its connection view
            // is embedded inline; with more, each becomes a list action opening its own page.
            // Example: models {A supported, B not} give selectable 1, so A is inline and B is
            // shown as a list entry with no action.
            long selectable = models.stream()
                    .filter(model -> DeviceEntryPresentation.isSupported(model, apiReady))
                    .count();
            ui.add(choices, ui.heading(selectable > 1 ? "选择设备型号" : "任务可用设备型号", 16));
            for (String model : models) {
                SelvalixEgoModel definition = SelvalixEgoModel.fromCode(model);
                ui.gap(choices, 8);
                // Unsupported entries get a null action. An unknown code shows the raw code, or a
                // placeholder when it is empty; a known definition shows its name with a different
                // reason line.
                if (!DeviceEntryPresentation.isSupported(model, apiReady)) {
                    ui.add(choices, ui.listAction(definition == null
                            ? (model.isEmpty() ? "型号未提供" : model)
                            : definition.name, definition == null ? "暂未开放手机连接"
                                    : "当前版本未集成设备连接组件", null));
                } else if (selectable == 1) {
                    ui.add(choices, taskConnection(task, collector, model));
                } else {
                    ui.add(choices, ui.listAction(definition.name, model, () -> app.push(() -> {
                        LinearLayout selected = connectionPanel(task, collector);
                        ui.add(selected, taskConnection(task, collector, model));
                        app.showChild("连接设备", selected);
                    })));
                }
            }
        });
    }

    /**
     * Passes an empty serial to bindingConnection, unlike reconnect, which passes the attempt's
     * serial; the connected device then opens inspect on a new screen.
     */
    private View taskConnection(JSONObject task, JSONObject collector, String model) {
        return app.bindingConnection(model, "", connected -> app.push(() ->
                inspect(task, collector, connected)));
    }

    /**
     * Shows the connected device and checks its capture status. Confirm is enabled only after a
     * READY check, and confirming verifies the device against the task list, takes a location and
     * then calls begin.
     */
    private void inspect(JSONObject task, JSONObject collector, EgoUsbConnection.Connected device) {
        LinearLayout page = ui.column();
        addSteps(page, true);
        addContext(page, ExecutionItem.name(task), collector.optString("name"), writer());

        LinearLayout device_card = ui.card();
        ui.detail(device_card, "设备", device.name());
        ui.detail(device_card, "设备型号", device.modelCode());
        ui.detail(device_card, "序列号", device.serial());
        ui.detail(device_card, "固件", device.firmware());
        ui.add(page, device_card);
        ui.gap(page, 8);
        ui.add(page, ui.notice("设备已连接，任务尚未写入。请核对以上任务、实际采集员和写入人。",
                Ui.BRAND, Ui.TINT));
        ui.add(page, ui.text("确认写入时获取手机位置，一同保存到设备任务信息。",
                14, Ui.MUTED));

        TextView status = ui.text("正在读取设备状态…", 14, Ui.MUTED);
        ui.add(page, status);
        Button confirm = ui.button("确认并写入设备", true);
        Button retry = ui.button("刷新设备状态", false);
        ui.add(page, retry);
        app.showChild("写入采集任务", page, confirm);

        // Disables both buttons during each check. Retry comes back after any answer, confirm only
        // for READY, and answers arriving after the page is detached change nothing.
        Runnable inspect = () -> {
            confirm.setEnabled(false);
            confirm.setAlpha(0.55f);
            retry.setEnabled(false);
            status.setText("正在读取设备状态…");
            app.egoUsbConnection().checkCaptureDevice(device.serial(), checked -> {
                if (page.isAttachedToWindow()) {
                    retry.setEnabled(true);
                    status.setText(checked.message());
                    if (checked.status() == EgoUsbConnection.BindingStatus.READY) {
                        confirm.setEnabled(true);
                        confirm.setAlpha(1f);
                    }
                }
            });
        };
        retry.setOnClickListener(v -> inspect.run());
        // Confirm stays disabled after any failure below, so the user must refresh the device
        // status to enable it again.
        confirm.setOnClickListener(v -> {
            confirm.setEnabled(false);
            confirm.setAlpha(0.55f);
            retry.setEnabled(false);
            status.setText("正在核对任务允许使用的设备…");
            // The task's device list is re-read at confirm time rather than reusing the earlier
            // model scan, so the exact device record is matched by serial and model.
            findDevice(task, device, page, (matched, error) -> {
                if (error != null) {
                    status.setText(error);
                    retry.setEnabled(true);
                    return;
                }
                status.setText("正在获取本次写入位置…");
                app.capture.captureLocation.beforeWrite(page, position -> {
                    if (page.isAttachedToWindow()) {
                        // Only an INTERRUPTED location aborts; a position carrying any other
                        // unavailable_reason still goes into the request and is later shown
                        // through positionLabel.
                        if ("INTERRUPTED".equals(position.optString("unavailable_reason"))) {
                            status.setText("定位已中断，请刷新后重新写入。");
                            retry.setEnabled(true);
                            return;
                        }
                        begin(task, position, collector, device, matched);
                    }
                });
            });
        });
        // First check runs immediately after the page is shown; later ones come from the retry
        // button.
        inspect.run();
    }

    /**
     * Collects every task device whose hardware_serial and model_code equal the connected device
     * and requires exactly one. Matches are keyed by device_id, so the same id seen twice counts
     * once. Example: two records with the same serial and model but different ids give the
     * duplicate-serial error.
     */
    private void findDevice(JSONObject task, EgoUsbConnection.Connected connected, View page,
            SecondaryScreens.Callback callback) {
        Map<String, JSONObject> matches = new LinkedHashMap<>();
        readTaskDevices(task, page, 1, device -> {
            String id = ExecutionItem.text(device, "device_id");
            if (!id.isEmpty() && connected.serial().equals(device.optString("hardware_serial"))
                    && connected.modelCode().equals(device.optString("model_code"))) {
                matches.put(id, device);
            }
        }, error -> {
            if (error != null) {
                callback.done(null, error);
            } else if (matches.isEmpty()) {
                callback.done(null, "当前任务未授权使用此序列号的设备。");
            } else if (matches.size() > 1) {
                callback.done(null, "同一序列号对应多条设备，请联系团队负责人核对设备档案。");
            } else {
                callback.done(matches.values().iterator().next(), null);
            }
        });
    }

    /**
     * Walks the task's device list page by page, passing each object to reducer and finally
     * calling done with null on success or with an error message. If the page detaches while a
     * request is pending, neither callback runs and the walk simply stops.
     */
    private void readTaskDevices(JSONObject task, View page, int requestedPage,
            java.util.function.Consumer<JSONObject> reducer,
            java.util.function.Consumer<String> done) {
        CaptureTask reference = CaptureTask.fromTask(task);
        if (reference == null) {
            done.accept("无法确认本次采集任务。");
            return;
        }
        // Each request asks for up to 200 devices of the task's project on the requested page.
        String path = reference.sourceDevicesPath()
                + "?project_id=" + MainActivity.encode(task.optString("project_id"))
                + "&page=" + requestedPage + "&limit=200";
        app.get(path, (response, error) -> {
            if (!page.isAttachedToWindow()) {
                return;
            }
            // A response without a data array is reported as a format error even when the call
            // itself succeeded.
            JSONArray devices = response == null ? null : response.optJSONArray("data");
            if (error != null || devices == null) {
                done.accept(error == null ? "任务设备列表格式不正确。" : error);
                return;
            }
            for (int index = 0; index < devices.length(); index++) {
                JSONObject device = devices.optJSONObject(index);
                if (device != null) {
                    reducer.accept(device);
                }
            }
            JSONObject meta = response.optJSONObject("meta");
            // Pages continue while requestedPage is below total_pages. Example: total_pages 3
            // reads pages 1, 2 and 3 and then calls done(null). Without meta, only the first page
            // is read.
            if (meta != null && requestedPage < meta.optInt("total_pages", 1)) {
                readTaskDevices(task, page, requestedPage + 1, reducer, done);
            } else {
                done.accept(null);
            }
        });
    }

    /**
     * Creates and persists a new attempt, then starts the platform request. It re-runs recover
     * first because an unfinished attempt for this owner takes precedence over starting another.
     */
    private void begin(JSONObject task, JSONObject location, JSONObject collector,
            EgoUsbConnection.Connected device, JSONObject matchedDevice) {
        Attempt current = recover();
        if (current != null) {
            app.push(() -> result(current));
            return;
        }
        CaptureTask reference = CaptureTask.fromTask(task);
        if (reference == null) {
            toast("无法确认本次采集任务。");
            return;
        }
        try {
            // client_request_id is generated once per attempt and saved with it, so retried
            // creation requests for the same attempt carry the same id.
            JSONObject request = new JSONObject()
                    .put("project_id", task.getString("project_id"))
                    .put(reference.idField(), reference.id())
                    .put("device_id", matchedDevice.getString("device_id"))
                    .put("hardware_serial", device.serial())
                    .put("collector_id", collector.getString("id"))
                    .put("client_request_id", UUID.randomUUID().toString());
            if (location != null) {
                request.put("location", location);
            }
            // Task, collector and device are deep-copied through toString, so later changes to the
            // caller's objects do not alter the stored attempt.
            Attempt attempt = new Attempt(owner(), new JSONObject()
                    .put("request", request)
                    .put("model_code", device.modelCode())
                    .put("task", new JSONObject(task.toString()))
                    .put("collector", new JSONObject(collector.toString()))
                    .put("device", new JSONObject(matchedDevice.toString()))
                    .put("task_name", ExecutionItem.name(task))
                    .put("collector_name", collector.optString("name"))
                    .put("writer_name", writer()));
            // The attempt must be committed to the journal before the platform is contacted; if
            // storage fails, nothing is sent.
            if (!save(attempt)) {
                toast("无法保存本次申请，请检查手机存储后重试。");
                return;
            }
            // Becoming active lets recover return this instance, with its busy flag, instead of
            // rebuilding it from the journal.
            active = attempt;
            app.push(() -> result(attempt));
            request(attempt, true);
        } catch (JSONException exception) {
            toast("任务或采集员资料不完整，请重新选择。");
        }
    }

    /**
     * Creates the binding when the attempt has no id yet, then fetches its state. The busy flag
     * makes repeated taps no-ops while a run is in progress. writeAfterBinding is true only from
     * begin and the retry-write button.
     */
    private void request(Attempt attempt, boolean writeAfterBinding) {
        if (!sameOwner(attempt) || attempt.busy) {
            return;
        }
        attempt.busy = true;
        attempt.message = "正在向平台确认本次绑定…";
        update(attempt);
        if (attempt.id().isEmpty()) {
            // Creation must return an id whose ownership matches the request; id and
            // bound_device_id are saved before fetching, so a recovered attempt skips creation.
            app.captureBindingRequest(API, attempt.request(), (response, error) -> {
                JSONObject data = data(response);
                if (error != null || data == null || data.optString("id").isEmpty()) {
                    end(attempt, error != null ? error : "平台未返回绑定参考号，请查询本次申请。");
                } else {
                    if (!ExecutionItem.bindingMatches(attempt.request(), data,
                            data.optString("id"), data.optString("device_id"))) {
                        end(attempt, "平台返回的绑定归属不一致，请重新查询。");
                        return;
                    }
                    attempt.put("bound_device_id", data.optString("device_id"));
                    attempt.put("id", data.optString("id"));
                    if (!save(attempt)) {
                        end(attempt, "无法保存绑定参考号，请检查手机存储后再查询。");
                    } else {
                        fetch(attempt, writeAfterBinding);
                    }
                }
            });
        } else {
            fetch(attempt, writeAfterBinding);
        }
    }

    /**
     * Queries the binding and chooses the next step in a fixed order: a terminal status completes,
     * an unreported local device result is reported, a granted write proceeds only when writing
     * was asked for and the result screen is showing, and anything else ends or completes.
     */
    private void fetch(Attempt attempt, boolean writeAfterBinding) {
        app.captureBindingRequest(path(attempt), null, (response, error) -> {
            if (!sameOwner(attempt)) {
                return;
            }
            JSONObject data = data(response);
            // matches checks the reply against this attempt's id and bound device, so a reply for
            // another binding is never applied.
            if (error != null || data == null || !matches(attempt, data)) {
                end(attempt, error != null ? error : "平台未确认本次绑定，请再查一次。");
                return;
            }
            attempt.server = data;
            String status = data.optString("status");
            if ("WRITTEN".equals(status) || "FAILED".equals(status)) {
                complete(attempt);
                return;
            }
            // A device result recorded locally but not yet accepted by the platform is sent before
            // any new write is considered.
            if (!attempt.report().isEmpty() && !attempt.local.optBoolean("reported")) {
                report(attempt);
                return;
            }
            // The device is written only while this attempt's result screen is attached and the
            // platform grants the write. Queries and resumes started from elsewhere never write.
            if (writeAfterBinding && showing(attempt) && canWrite(data)) {
                JSONObject payload = data.optJSONObject("device_payload");
                // The payload must name this binding, this request and the current account before
                // it reaches the device.
                if (!ExecutionItem.payloadMatches(payload, attempt.id(),
                        attempt.request(), app.account())) {
                    end(attempt, "平台返回的任务或写入定位与本次申请不一致，请检查平台版本后重新查询。");
                    return;
                }
                String serial = attempt.request().optString("hardware_serial");
                // The live USB snapshot must show the same serial and model and an idle operation,
                // otherwise the write is refused with a message.
                EgoUsbConnection.Snapshot ego = app.egoUsbConnection().snapshot();
                if (ego.connected() == null || !serial.equals(ego.connected().serial())
                        || !attempt.modelCode().equals(ego.connected().modelCode())
                        || ego.operation() != EgoUsbConnection.Operation.IDLE) {
                    end(attempt, "请保持同一台 EGO 已连接并处于空闲状态。");
                    return;
                }
                // expires_at parses here because canWrite(data) has already parsed it successfully
                // on this branch.
                writeDevice(attempt, serial, payload.toString(), Instant.parse(data.optString("expires_at")));
                return;
            }
            // is_current defaults to true when missing. A current binding that is writable, or
            // whose status is anything but UNKNOWN, stays open with a message. Otherwise it
            // completes. Example: UNKNOWN with can_write false completes, while PENDING with
            // can_write false ends with the no-authorization message.
            if (data.optBoolean("is_current", true) && (canWrite(data) || !"UNKNOWN".equals(status))) {
                end(attempt, canWrite(data) ? "请确认连接同一台设备后继续。" : "暂未收到可用的写入授权，请重新查询。");
            } else {
                complete(attempt);
            }
        });
    }

    /**
     * Missing fields read as "" or false, so an empty reply is never writable.
     */
    private static boolean canWrite(JSONObject data) {
        return canWrite(data.optString("status"), data.optBoolean("can_write"),
                data.optBoolean("is_current"), data.optString("expires_at"));
    }

    /**
     * Writable only for status PENDING or UNKNOWN with can_write and is_current both true and an
     * expiry still in the future. Example: PENDING, true, true with an expiry one second ago gives
     * false. An empty or malformed expiry also gives false.
     */
    static boolean canWrite(String status, boolean canWrite, boolean current, String expiresAt) {
        if (!("PENDING".equals(status) || "UNKNOWN".equals(status)) || !canWrite || !current) {
            return false;
        }
        try {
            return Instant.now().isBefore(Instant.parse(expiresAt));
        } catch (DateTimeParseException exception) {
            return false;
        }
    }

    /**
     * retry is true when a previous write was left unconfirmed, either in the local report or on
     * the platform. UNKNOWN is committed before the device is touched, so if the process dies
     * mid-write the journal still says unconfirmed and the next write counts as a retry.
     */
    private void writeDevice(Attempt attempt, String serial, String payload, Instant expiresAt) {
        boolean retry = "UNKNOWN".equals(attempt.report())
                || "UNKNOWN".equals(attempt.server.optString("status"));
        attempt.record("UNKNOWN", "设备写入尚未确认。");
        if (!save(attempt)) {
            end(attempt, "无法记录写入状态，请检查手机存储后再重试。");
            return;
        }
        attempt.message = "正在校准时间并写入设备…";
        update(attempt);
        app.egoUsbConnection().writeCaptureBinding(serial, payload, expiresAt, result -> {
            if (!sameOwner(attempt)) {
                return;
            }
            // A failed retry keeps UNKNOWN and its message notes that the earlier write is still
            // unconfirmed, because the earlier write may have reached the device.
            String nextStatus = outcome(retry, result.status());
            attempt.record(nextStatus, retry && result.status() == EgoUsbConnection.BindingStatus.FAILED
                    ? result.message() + "此前写入仍未确认。"
                    : result.message());
            // The save result is not checked here; report follows either way and sends the
            // in-memory result.
            save(attempt);
            // The written announcement is made only while this attempt's result page is on screen.
            if ("WRITTEN".equals(nextStatus) && showing(attempt)) {
                app.capture.announceWritten();
            }
            report(attempt);
        });
    }

    // A failure after an earlier unconfirmed write leaves the device state unknown.
    static String outcome(boolean retry, EgoUsbConnection.BindingStatus status) {
        // Example: retry true with FAILED gives "UNKNOWN"; retry true with WRITTEN gives
        // "WRITTEN"; retry false with FAILED gives "FAILED".
        return retry && status == EgoUsbConnection.BindingStatus.FAILED ? "UNKNOWN" : status.name();
    }

    /**
     * Posts the recorded status and message to the result endpoint. On a matching reply it marks
     * the result reported, then completes on a terminal status or saves and stays open. Any
     * failure leaves reported false, so the next fetch sends it again.
     */
    private void report(Attempt attempt) {
        try {
            JSONObject body = new JSONObject()
                    .put("status", attempt.report())
                    .put("message", attempt.local.optString("report_message"));
            attempt.message = "正在向平台同步设备写入结果…";
            update(attempt);
            app.captureBindingRequest(path(attempt) + "/result", body, (response, error) -> {
                if (!sameOwner(attempt)) {
                    return;
                }
                JSONObject data = data(response);
                if (error != null || data == null || !matches(attempt, data)) {
                    end(attempt, "本机已保存设备结果，平台尚未确认。请查询本次绑定。");
                    return;
                }
                attempt.server = data;
                // Only the non-terminal branch saves explicitly; on the terminal branch complete
                // stores the local JSON, including this flag, as the prepared binding when it is
                // written and current.
                attempt.put("reported", true);
                if ("WRITTEN".equals(data.optString("status"))
                        || "FAILED".equals(data.optString("status"))) {
                    complete(attempt);
                } else {
                    save(attempt);
                    end(attempt, attempt.local.optString("report_message"));
                }
            });
        } catch (JSONException exception) {
            end(attempt, "无法提交设备结果，请重新查询本次绑定。");
        }
    }

    /**
     * Marks the attempt finished and settles the journal. The message shown is the local report
     * message unless the binding was superseded or its outcome stayed UNKNOWN.
     */
    private void complete(Attempt attempt) {
        attempt.finished = true;
        if (sameOwner(attempt)) {
            // The unfinished entry is dropped unless a newer attempt of the owner holds it. A
            // written, current binding becomes the owner's prepared binding.
            SharedPreferences.Editor editor = journal.edit();
            if (active == null || active == attempt) {
                editor.remove(attempt.owner);
            }
            if (writtenCurrent(attempt.server.optString("status"),
                    attempt.server.optBoolean("is_current"))) {
                editor.putString(preparedKey(attempt.owner), attempt.local.toString());
            } else {
                // A prepared entry is dropped only when it refers to this same binding id, so a
                // different, still-valid prepared binding survives.
                Attempt existing = prepared(attempt.task());
                if (existing != null && existing.id().equals(attempt.id())) {
                    editor.remove(preparedKey(attempt.owner));
                }
            }
            // apply writes asynchronously, unlike save, which commits synchronously.
            editor.apply();
        }
        if (active == attempt) {
            active = null;
        }
        String message = attempt.local.optString("report_message");
        // Here a missing is_current reads as false, so a reply without it gets the superseded
        // message.
        if (!attempt.server.optBoolean("is_current")) {
            message = "此绑定已被后续绑定替代，请按现场任务重新核对。";
        } else if ("UNKNOWN".equals(attempt.server.optString("status"))) {
            message = "本次写入结果未确认，写入授权已失效。请按当前任务重新初始化。";
        }
        end(attempt, message);
    }

    /**
     * Single exit for every step: clears busy, stores the message and redraws only if this
     * attempt's page is visible.
     */
    private void end(Attempt attempt, String message) {
        attempt.busy = false;
        attempt.message = message;
        update(attempt);
    }

    /**
     * Rebuilds the whole result page on each call and records it as the visible panel. A written,
     * current, idle attempt shows the preparation screen instead. A busy attempt shows no actions,
     * and an unfinished one offers retry, reconnect and, before an id exists, abandoning.
     */
    private void result(Attempt attempt) {
        if (!sameOwner(attempt)) {
            return;
        }
        LinearLayout page = ui.column();
        resultPanel = page;
        resultAttempt = attempt;
        String status = attempt.server.optString("status");
        boolean written = writtenCurrent(status, attempt.server.optBoolean("is_current"));
        if (written && !attempt.busy) {
            preparedResult(attempt, page);
            return;
        }
        // Title checks run in order: busy wins, then written and current. A WRITTEN status that is
        // not current means the binding was superseded.
        String title = attempt.busy ? "正在处理本次绑定"
                : written ? "任务已写入设备"
                : "WRITTEN".equals(status) ? "任务绑定已被替代"
                : "FAILED".equals(status) ? "任务未写入设备"
                : "写入结果待确认";
        ui.add(page, ui.heading(title, 22));
        ui.gap(page, 8);
        if (!attempt.message.isEmpty()) {
            ui.add(page, ui.notice(attempt.message, Ui.INK, Ui.TINT));
        }
        // Platform values are preferred and the locally saved names are used until the platform
        // has replied.
        addContext(page,
                attempt.server.optString("task_name", attempt.local.optString("task_name")),
                attempt.server.optString("collector_name", attempt.local.optString("collector_name")),
                attempt.server.optString("writer_name", attempt.local.optString("writer_name")));
        LinearLayout device = ui.card();
        ui.detail(device, "序列号", attempt.request().optString("hardware_serial"));
        ui.detail(device, "绑定参考号", attempt.id().isEmpty() ? "等待平台确认" : attempt.id());
        // isNull is also true for a missing key, so site rows appear only when the platform
        // supplied a non-null value.
        if (!attempt.server.isNull("site_name")) {
            ui.detail(device, "采集场地", attempt.server.optString("site_name"));
        }
        if (!attempt.server.isNull("site_address")) {
            ui.detail(device, "场地登记地址", attempt.server.optString("site_address"));
        }
        ui.add(page, device);
        addLocation(page, attempt.request().optJSONObject("location"));
        if (attempt.busy) {
            app.showChild("设备写入", page);
            return;
        }
        if (!attempt.finished) {
            ui.add(page, ui.notice("请先确认本次写入结果，再操作设备按键开始录制。", Ui.AMBER, Ui.AMBER_BG));
            ui.add(page, ui.button("重试本次写入", false, () -> request(attempt, true)));
            ui.add(page, ui.button("重新连接同一设备", false, () -> reconnect(attempt)));
            // Abandoning is offered only before the platform returned an id; complete then removes
            // the journal entry.
            if (attempt.id().isEmpty()) {
                ui.add(page, ui.button("结束本次申请", false, () -> {
                    complete(attempt);
                    app.showCaptureTasks();
                }));
            }
        }
        // Primary action is a query with writeAfterBinding false for an open attempt, or a return
        // to the task list once finished.
        app.showChild("写入结果", page, attempt.finished
                ? ui.button("返回采集任务", true, app::showCaptureTasks)
                : ui.button("查询写入结果", true, () -> request(attempt, false)));
    }

    /**
     * Preparation screen for a written, current binding: device card, live connection status,
     * recording settings, more actions and the start button. A USB listener registered only while
     * the page is attached keeps the status chip and buttons in step with the connection.
     */
    private void preparedResult(Attempt attempt, LinearLayout page) {
        LinearLayout card = ui.card();
        GradientDrawable background = ui.shape(Ui.WHITE, 18, 0xFFCBDCEB);
        background.setOrientation(GradientDrawable.Orientation.TL_BR);
        background.setColors(new int[] {Ui.WHITE, 0xFFEDF5FC});
        card.setBackground(background);

        LinearLayout heading = ui.row();
        ui.flexible(heading, ui.heading("本次采集设备", 13));
        TextView status = ui.chip("", Ui.GREEN, 0xFFE5F3ED);
        heading.addView(status);
        ui.add(card, heading);
        ui.gap(card, 12);

        LinearLayout identity = ui.row();
        LinearLayout copy = ui.column();
        // Any model other than SELVALIX-EGO-4 is labelled as the two-camera EGO.
        String modelName = SelvalixEgoModel.QUAD.code.equals(attempt.modelCode())
                ? SelvalixEgoModel.QUAD.name : SelvalixEgoModel.DUAL.name;
        ui.add(copy, ui.heading(modelName, 18));
        // device_key comes from the saved task device record and is shown only when present.
        String deviceKey = attempt.device().optString("device_key");
        if (!deviceKey.isEmpty()) {
            ui.add(copy, ui.text(deviceKey, 13, Ui.MUTED));
        }
        ui.add(copy, ui.text("SN · " + attempt.request().optString("hardware_serial"), 12, Ui.MUTED));
        ui.flexible(identity, copy);
        // A resource of 0 means no image for this model, so the image is skipped.
        int imageResource = DeviceModelImages.resource(attempt.modelCode());
        if (imageResource != 0) {
            ImageView image = new ImageView(app);
            image.setImageResource(imageResource);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setContentDescription(attempt.modelCode());
            ui.gap(identity, 8);
            identity.addView(image, new LinearLayout.LayoutParams(ui.dp(84), ui.dp(68)));
        }
        ui.add(card, identity);
        ui.gap(card, 10);
        ui.divider(card);
        ui.gap(card, 8);
        ui.add(card, ui.text(ExecutionItem.name(attempt.task()) + " · "
                + attempt.collector().optString("name"), 14, Ui.INK));
        ui.add(page, card);
        ui.gap(page, 12);

        // Preview needs the same serial and model connected; otherwise it offers to reconnect
        // instead.
        Button preview = ui.button("查看设备实时画面", false, () -> {
            EgoUsbConnection.Connected ego = matchingConnection(attempt, app.egoUsbConnection().snapshot());
            if (ego == null) {
                new AlertDialog.Builder(app)
                        .setTitle("需要重新连接设备")
                        .setMessage("任务已经写入。重新连接同一台设备后，即可查看设备数据。")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("重新连接", (dialog, which) -> reconnect(attempt))
                        .show();
                return;
            }
            app.openEgoPreview(ego);
        });
        ui.add(card, preview);

        ui.add(page, ui.heading("录制设置", 17));
        // Opened from the settings row, preparation gets no start button and a tap time of 0.
        ui.add(page, ui.listAction("采集提醒", app.capture.reminderSummary(attempt.task()),
                () -> prepareRecording(attempt, null, 0)));
        ui.gap(page, 10);
        ui.add(page, ui.notice("手机开始录制后按本次设置倒计时。直接按头戴设备上的录制键，可独立采集，手机不会计时。",
                Ui.INK, Ui.TINT));

        // Options by index: 0 details, 1 change collector, 2 reconnect or disconnect depending on
        // the connection when the menu opened, 3 back to tasks.
        Button more = ui.button("更多操作", false, () -> {
            boolean connected = matchingConnection(attempt, app.egoUsbConnection().snapshot()) != null;
            String[] options = {
                    "查看本次写入记录",
                    "更换采集员",
                    connected ? "断开设备连接" : "重新连接设备",
                    "返回采集任务"
            };
            new AlertDialog.Builder(app)
                    .setTitle("更多操作")
                    .setItems(options, (dialog, option) -> {
                        if (option == 0) {
                            details(attempt);
                        } else if (option == 1) {
                            changeCollector(attempt);
                        } else if (option == 3) {
                            app.showCaptureTasks();
                        } else if (!connected) {
                            reconnect(attempt);
                        } else {
                            new AlertDialog.Builder(app)
                                    .setTitle("断开设备连接？")
                                    .setMessage("任务已经写入。使用手机录制或查看画面前，需要重新连接同一台设备。")
                                    .setNegativeButton("保持连接", null)
                                    .setPositiveButton("断开连接", (confirm, which) -> {
                                        // The connection is rechecked at confirmation, so a device
                                        // that changed while the dialog was open is not
                                        // disconnected.
                                        if (matchingConnection(attempt, app.egoUsbConnection().snapshot()) != null) {
                                            app.egoUsbConnection().disconnect();
                                        }
                                    })
                                    .show();
                        }
                    })
                    .show();
        });
        ui.ripple(more, Ui.CANVAS, 10, 0);
        ui.add(page, more);

        Button start = ui.button("开始录制", true, null);
        start.setOnClickListener(v -> {
            // Tap time is taken before any checks so the value handed on reflects the moment of
            // the tap.
            long tapTime = SystemClock.elapsedRealtime();
            if (matchingConnection(attempt, app.egoUsbConnection().snapshot()) == null) {
                reconnect(attempt);
            } else {
                prepareRecording(attempt, start, tapTime);
            }
        });
        // Runs on every connection snapshot while the page is attached and is ignored after the
        // page detaches or the owner changes.
        java.util.function.Consumer<EgoUsbConnection.Snapshot> listener = ego -> {
            if (!page.isAttachedToWindow() || !sameOwner(attempt)) {
                return;
            }
            boolean matched = matchingConnection(attempt, ego) != null;
            boolean idle = ego.operation() == EgoUsbConnection.Operation.IDLE;
            status.setText(matched ? "设备已连接 · 任务写入已确认"
                    : ego.connected() == null ? "设备已断开 · 任务写入已确认"
                            : "当前连接为其他设备 · 需重新核对");
            status.setTextColor(matched ? Ui.GREEN : Ui.MUTED);
            status.setBackground(ui.shape(matched ? 0xFFE5F3ED : 0xFFEDF3F9, 8, 0));
            preview.setEnabled(idle);
            preview.setAlpha(idle ? 1f : 0.55f);
            // The recording command's wait keeps the label RemoteRecordingControl gave it.
            start.setText(ego.operation() == EgoUsbConnection.Operation.RECORDING_COMMAND ? "等待设备确认开录…"
                    : matched ? "开始录制" : "重新连接设备");
            // Start, preview and more are all usable only while the connection is idle.
            start.setEnabled(idle);
            more.setEnabled(idle);
        };
        // Registering on attach and clearing on detach ties the listener's lifetime to the page.
        page.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                app.egoUsbConnection().setListener(listener);
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                app.egoUsbConnection().clearListener(listener);
            }
        });
        app.showChild("采集准备", page, start);
    }

    /**
     * Hands a written, current binding to recording preparation. When the platform data has no
     * location, the location taken at write time is copied into the attempt's server JSON in place
     * before it is passed on.
     */
    private void prepareRecording(Attempt attempt, Button startButton, long tapTime) {
        if (!sameOwner(attempt) || app.blockedByActive()) {
            return;
        }
        if (!writtenCurrent(attempt.server.optString("status"),
                attempt.server.optBoolean("is_current"))) {
            toast("请先核对本次任务写入结果。");
            return;
        }
        JSONObject data = attempt.server;
        JSONObject requestLocation = attempt.request().optJSONObject("location");
        if (requestLocation != null && data.isNull("location")) {
            try {
                data.put("location", requestLocation);
            } catch (JSONException exception) {
                toast("无法读取初始化位置，请重新核对本次写入。");
                return;
            }
        }
        app.capture.prepareBound(attempt.task(), attempt.collector(), attempt.device(),
                data, attempt.request().optString("hardware_serial"), attempt.modelCode(),
                startButton, tapTime);
    }

    /**
     * Restarts the connect flow with a newly chosen collector for the same task; ownership and the
     * active-work block are checked again after the asynchronous selection.
     */
    private void changeCollector(Attempt attempt) {
        if (!sameOwner(attempt) || app.blockedByActive()) {
            return;
        }
        app.collectors.select(collector -> {
            if (sameOwner(attempt) && !app.blockedByActive()) {
                app.push(() -> connect(attempt.task(), collector));
            }
        });
    }

    /**
     * Reached only from the preparation screen's menu, which exists only for written, current
     * bindings, hence the fixed success-receipt row.
     */
    private void details(Attempt attempt) {
        app.push(() -> {
            LinearLayout page = ui.column();
            addContext(page, ExecutionItem.name(attempt.task()),
                    attempt.collector().optString("name"),
                    attempt.server.optString("writer_name", attempt.local.optString("writer_name")));
            LinearLayout card = ui.card();
            ui.detail(card, "序列号", attempt.request().optString("hardware_serial"));
            ui.detail(card, "绑定参考号", attempt.id());
            ui.detail(card, "设备写入结果", "已收到成功回执");
            if (!attempt.server.isNull("site_name")) {
                ui.detail(card, "采集场地", attempt.server.optString("site_name"));
            }
            if (!attempt.server.isNull("site_address")) {
                ui.detail(card, "场地登记地址", attempt.server.optString("site_address"));
            }
            ui.add(page, card);
            addLocation(page, attempt.request().optJSONObject("location"));
            ui.gap(page, 8);
            ui.add(page, ui.notice("设备回执仅表示已接收任务信息。录制原件携带的信息仍以原件核验为准。",
                    Ui.INK, Ui.TINT));
            app.showChild("任务写入记录", page);
        });
    }

    /**
     * Returns the connected device only when both its serial and model code equal the attempt's,
     * otherwise null, including when nothing is connected.
     */
    private static EgoUsbConnection.Connected matchingConnection(Attempt attempt,
            EgoUsbConnection.Snapshot snapshot) {
        EgoUsbConnection.Connected connected = snapshot.connected();
        return connected == null
                || !attempt.request().optString("hardware_serial").equals(connected.serial())
                || !attempt.modelCode().equals(connected.modelCode()) ? null : connected;
    }

    /**
     * A binding counts as ready for recording only when it is both WRITTEN and current.
     */
    static boolean writtenCurrent(String status, boolean current) {
        return "WRITTEN".equals(status) && current;
    }

    /**
     * The step line marks the connection step done once a device is connected.
     */
    private void addSteps(LinearLayout page, boolean connected) {
        ui.add(page, ui.text(connected
                ? "✓ 选定任务　›　✓ 连接设备　›　3 写入任务"
                : "✓ 选定任务　›　2 连接设备　›　3 写入任务",
                12, Ui.BRAND));
        ui.gap(page, 12);
    }

    /**
     * Asks for the attempt's exact serial. A matching device leaves this screen and re-queries
     * with writeAfterBinding false, so reconnecting only refreshes state; writing again needs the
     * retry button.
     */
    private void reconnect(Attempt attempt) {
        app.push(() -> {
            LinearLayout page = ui.column();
            String serial = attempt.request().optString("hardware_serial");
            ui.add(page, ui.notice("请连接序列号为 " + serial + " 的 EGO。",
                    Ui.INK, Ui.TINT));
            View connection = app.bindingConnection(attempt.modelCode(), serial, device -> {
                if (serial.equals(device.serial()) && attempt.modelCode().equals(device.modelCode())) {
                    app.onBackPressed();
                    request(attempt, false);
                } else {
                    toast("请连接本次申请使用的同一台设备。");
                }
            });
            ui.add(page, connection);
            app.showChild("重新连接设备", page);
        });
    }

    private void addContext(LinearLayout page, String task, String collector, String writer) {
        LinearLayout card = ui.card();
        ui.detail(card, "采集任务", task);
        ui.detail(card, "实际采集员", collector);
        ui.detail(card, "写入人", writer);
        ui.add(page, card);
        ui.gap(page, 8);
    }

    /**
     * A location carrying unavailable_reason is shown as a single label; otherwise coordinates,
     * coordinate system, accuracy and sample time are listed.
     */
    private void addLocation(LinearLayout page, JSONObject value) {
        if (value == null) {
            return;
        }
        LinearLayout location = ui.card();
        if (value.has("unavailable_reason")) {
            ui.detail(location, "任务写入位置", CaptureLocationUi.positionLabel(value));
        } else {
            ui.detail(location, "任务写入位置", value.optString("latitude")
                    + "，" + value.optString("longitude") + " · "
                    + value.optString("coordinate_system"));
            ui.detail(location, "定位精度", "±" + value.optString("accuracy_m") + " 米");
            ui.detail(location, "采样时间", value.optString("sampled_at"));
        }
        ui.add(page, location);
    }

    /**
     * Compares by identity, so a rebuilt Attempt for the same binding does not count as showing.
     */
    private boolean showing(Attempt attempt) {
        return resultAttempt == attempt && resultPanel != null && resultPanel.isAttachedToWindow();
    }

    private void update(Attempt attempt) {
        if (showing(attempt)) {
            result(attempt);
        }
    }

    /**
     * Falls back from display name to login name to a fixed label.
     */
    private String writer() {
        JSONObject identity = app.identity();
        return identity.optString("display_name", identity.optString("login_name", "当前登录账号"));
    }

    /**
     * Example: account "u1" in team "t9" gives "u1:t9"; a missing team gives "u1:".
     */
    private String owner() {
        return app.account() + ":" + app.identity().optString("team_id");
    }

    /**
     * False whenever nobody is logged in or the account or team changed since the attempt was
     * created.
     */
    private boolean sameOwner(Attempt attempt) {
        return !app.account().isEmpty() && attempt.owner.equals(owner());
    }

    /**
     * Uses commit so callers learn whether the write reached storage; it refuses to store attempts
     * of another owner.
     */
    private boolean save(Attempt attempt) {
        return sameOwner(attempt)
                && journal.edit().putString(attempt.owner, attempt.local.toString()).commit();
    }

    /**
     * The expected device id is the one the platform bound, falling back to the requested device
     * id before creation returned.
     */
    private static boolean matches(Attempt attempt, JSONObject data) {
        return ExecutionItem.bindingMatches(attempt.request(), data, attempt.id(),
                attempt.local.optString("bound_device_id", attempt.request().optString("device_id")));
    }

    // Journal key holding the last written binding of an owner.
    private static String preparedKey(String owner) {
        return "prepared:" + owner;
    }

    /**
     * Reads the owner's last written binding and returns it only when it has an id and belongs to
     * the given task; unreadable JSON yields null.
     */
    private Attempt prepared(JSONObject task) {
        CaptureTask reference = CaptureTask.fromTask(task);
        if (app.account().isEmpty() || reference == null) {
            return null;
        }
        String owner = owner();
        String text = journal.getString(preparedKey(owner), "");
        if (text.isEmpty()) {
            return null;
        }
        try {
            Attempt attempt = new Attempt(owner, new JSONObject(text));
            return !attempt.id().isEmpty() && reference.matchesReference(attempt.request())
                    ? attempt : null;
        } catch (JSONException exception) {
            return null;
        }
    }

    /**
     * Returns the in-memory active attempt if unfinished and owned, else rebuilds one from the
     * journal and makes it active. A rebuilt attempt starts with empty server data, not busy and
     * not finished.
     */
    private Attempt recover() {
        if (app.account().isEmpty()) {
            return null;
        }
        String owner = owner();
        if (active != null && !active.finished && active.owner.equals(owner)) {
            return active;
        }
        String text = journal.getString(owner, "");
        if (text.isEmpty()) {
            return null;
        }
        try {
            Attempt attempt = new Attempt(owner, new JSONObject(text));
            // An entry whose request names no recognisable task reference is ignored.
            if (CaptureTask.fromReference(attempt.request()) == null) {
                return null;
            }
            active = attempt;
            return attempt;
        } catch (JSONException exception) {
            return null;
        }
    }

    private void toast(String message) {
        Toast.makeText(app, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Platform replies carry their payload under "data"; a null response gives null.
     */
    private static JSONObject data(JSONObject response) {
        return response == null ? null : response.optJSONObject("data");
    }

    private static String path(Attempt attempt) {
        return API + "/" + MainActivity.encode(attempt.id());
    }

    /**
     * Binding attempt state. local is the JSON persisted in the journal; server, busy, finished
     * and message live only in memory and are rebuilt by later queries.
     */
    private static final class Attempt {
        final String owner;
        final JSONObject local;
        JSONObject server = new JSONObject();
        boolean busy;
        boolean finished;
        String message = "";

        Attempt(String owner, JSONObject local) {
            this.owner = owner;
            this.local = local;
        }

        JSONObject request() {
            return local.optJSONObject("request");
        }

        /**
         * Starts from the saved task copy but always overwrites id, source and project from the
         * request, so the task matches what was bound. Without a saved copy the name comes from
         * the platform or the local record.
         */
        JSONObject task() {
            JSONObject saved = local.optJSONObject("task");
            CaptureTask reference = CaptureTask.fromReference(request());
            if (reference == null) {
                return new JSONObject();
            }
            try {
                JSONObject task = saved == null ? new JSONObject() : new JSONObject(saved.toString());
                task.put("id", reference.id());
                task.put("task_source", reference.source());
                task.put("project_id", request().optString("project_id"));
                if (saved == null) {
                    task.put("task_name", server.optString("task_name", local.optString("task_name")));
                }
                return task;
            } catch (JSONException exception) {
                throw new IllegalStateException(exception);
            }
        }

        /**
         * Without a saved collector, a minimal one is built from the request id and the best known
         * name.
         */
        JSONObject collector() {
            JSONObject saved = local.optJSONObject("collector");
            if (saved != null) {
                return saved;
            }
            JSONObject collector = new JSONObject();
            try {
                collector.put("id", request().optString("collector_id"));
                collector.put("name", server.optString("collector_name", local.optString("collector_name")));
                return collector;
            } catch (JSONException exception) {
                throw new IllegalStateException(exception);
            }
        }

        /**
         * The device id is replaced by the platform's bound_device_id when present, both for a
         * saved record and for one rebuilt from the request.
         */
        JSONObject device() {
            JSONObject saved = local.optJSONObject("device");
            if (saved != null) {
                try {
                    JSONObject device = new JSONObject(saved.toString());
                    device.put("device_id", local.optString(
                            "bound_device_id", saved.optString("device_id")));
                    return device;
                } catch (JSONException exception) {
                    throw new IllegalStateException(exception);
                }
            }
            JSONObject device = new JSONObject();
            try {
                device.put("device_id", local.optString(
                        "bound_device_id", request().optString("device_id")));
                device.put("hardware_serial", request().optString("hardware_serial"));
                device.put("model_code", modelCode());
                device.put("device_name", server.optString("device_name"));
                return device;
            } catch (JSONException exception) {
                throw new IllegalStateException(exception);
            }
        }

        String id() {
            return local.optString("id");
        }

        String report() {
            return local.optString("report_status");
        }

        String modelCode() {
            // An attempt without a stored model code is treated as SELVALIX-EGO-2.
            return local.optString("model_code", EgoUsbConnection.MODEL_CODE);
        }

        /**
         * Resetting reported to false makes the next fetch or report send this new result.
         */
        void record(String status, String message) {
            put("report_status", status);
            put("report_message", message);
            put("reported", false);
        }

        /**
         * Wraps the checked JSONException so callers need not handle it.
         */
        void put(String key, Object value) {
            try {
                local.put(key, value);
            } catch (JSONException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }
}

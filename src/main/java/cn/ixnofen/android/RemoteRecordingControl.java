/*
 * Sends start and stop commands to a USB-connected device and keeps the phone's journal in line
 * with the device's answers. start() records a pending request in the journal before sending.
 * resolve() settles that request only while it is still the journal's pending one: it starts the
 * timer on RECORDING, drops the request on failure, and asks the user when the outcome is unclear.
 * recover() lets the user query the device later without resending the start command.
 * commandInFlight is shared by start, stop and the query, so only one device command waits at a
 * time, and each callback clears it.
 */
package cn.ixnofen.android;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.function.Consumer;

import org.json.JSONObject;

/** Connected-device start, stop and ambiguous-result recovery flow. */
final class RemoteRecordingControl {
    private final MainActivity app;
    /**
     * True from sending a command until its callback runs; start(), stop() and the status query
     * send nothing while it is set.
     */
    private boolean commandInFlight;

    RemoteRecordingControl(MainActivity app) { this.app = app; }

    void start(JSONObject segment, Button button, long now) {
        if (commandInFlight || app.blockedByActive()) return;
        if (!connected(segment)) {
            message("请重新连接写入任务的设备，再开始录制。");
            return;
        }
        String id;
        try {
            // The request is journaled before the command goes out, so recover() can find it even
            // if no answer arrives. If the journal refuses, its message is shown and nothing is
            // sent.
            id = app.journal.requestRecording(segment, now);
        } catch (IllegalStateException e) {
            message(e.getMessage());
            return;
        }
        // Set only after the journal write succeeds, so a failed write leaves commands unblocked.
        commandInFlight = true;
        app.capture.alerts.stop();
        app.capture.kickService();
        button.setEnabled(false);
        button.setText("等待设备确认开录…");
        // The callback restores the button and passes the result to resolve() with fromQuery
        // false, marking it as the reply to the phone's own start command.
        app.egoUsbConnection().startRecording(segment.optString("recording_serial"), result -> {
            commandInFlight = false;
            button.setText("开始录制");
            button.setEnabled(true);
            resolve(id, result, false);
        });
    }

    /**
     * The connected device must match both the serial and the model stored on the segment; no
     * device, or a different one, counts as not connected.
     */
    private boolean connected(JSONObject segment) {
        EgoUsbConnection.Connected connected = app.egoUsbConnection().snapshot().connected();
        return connected != null && connected.serial().equals(segment.optString("recording_serial"))
                && connected.modelCode().equals(segment.optString("recording_model"));
    }

    private void resolve(String id, EgoUsbConnection.RecordingResult result, boolean fromQuery) {
        JSONObject current = app.journal.pendingRecording();
        // Late answers are dropped when the pending request has changed or been cleared.
        if (!id.equals(current.optString("id"))) return;
        // Journal updates still happen when this is false, that is for another account or a
        // destroyed activity; only dialogs and navigation are skipped.
        boolean active = app.account().equals(current.optString("account_id")) && !app.isDestroyed();
        try {
            if (result.status() == EgoUsbConnection.RecordingStatus.RECORDING) {
                if (fromQuery) {
                    // A query cannot tell whether the phone or the device's own key started the recording
                    if (active) {
                        // Confirming reruns resolve() with fromQuery false and takes the start
                        // path. The neutral button settles the request as not started, and the
                        // negative one leaves it pending.
                        new AlertDialog.Builder(app).setTitle("设备正在录制")
                                .setMessage("设备能确认当前在录制。若本次由手机开录，倒计时将从原来的点击时刻恢复。")
                                .setPositiveButton("确认由手机开录", (d, which) -> resolve(id, result, false))
                                .setNeutralButton("使用了实体键", (d, which) -> resolveNotStarted(id))
                                .setNegativeButton("稍后核对", null).show();
                    }
                } else if (app.journal.resolveRecording(id, true) && active) {
                    // Runs only when the journal accepted the resolution and the screen is still
                    // active.
                    app.capture.kickService();
                    app.openTimer();
                }
            } else if ((!fromQuery && result.status() == EgoUsbConnection.RecordingStatus.FAILED)
                    || (fromQuery && (result.status() == EgoUsbConnection.RecordingStatus.IDLE
                            || result.status() == EgoUsbConnection.RecordingStatus.SAVED))) {
                // A failed start command, or IDLE or SAVED seen by a query, means this request
                // began no recording, so it is settled as not started.
                app.journal.resolveRecording(id, false);
                if (active) {
                    alert("本次未启动倒计时", result.message(), app::showCaptureTasks);
                }
            } else if (active) {
                // Any other combination, such as FAILED from a query or IDLE from the start reply,
                // leaves the request pending and offers the recovery screen.
                new AlertDialog.Builder(app).setTitle("开录结果待核实")
                        .setMessage(result.message() + "\n尚未启动倒计时。请核对设备状态，避免重复发送开录指令。")
                        .setPositiveButton("核对状态", (d, which) -> recover())
                        .setNegativeButton("稍后处理", (d, which) -> app.showCaptureTasks()).show();
            }
        } catch (IllegalStateException e) {
            // resolveRecording throwing means the journal could not be written, so the user is
            // sent to the device lights and phone storage.
            if (active) message("无法保存开录结果，请核对设备指示灯并检查手机存储。");
        }
    }

    void recover() {
        JSONObject pending = app.journal.pendingRecording();
        // Only a request with an id that belongs to the current account can be recovered;
        // otherwise nothing is shown.
        if (!pending.has("id") || !app.account().equals(pending.optString("account_id"))) return;
        if (commandInFlight) {
            message("正在等待设备回执");
            return;
        }
        app.push(() -> {
            LinearLayout content = app.ui.column();
            app.ui.add(content, app.ui.heading("核对开录状态", 22));
            app.ui.add(content, app.ui.notice("本机保留了上一次开始录制的请求。核对前不会重发，也不会启动计时。",
                    Ui.INK, Ui.TINT));
            app.ui.detail(content, "设备序列号", pending.optString("recording_serial"));
            app.ui.add(content, app.ui.button("已现场确认设备空闲", false, () -> new AlertDialog.Builder(app)
                    .setTitle("放弃本次开录请求？")
                    .setMessage("请先确认该设备已停止录制并完成保存。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("确认设备空闲", (d, which) -> {
                        // Checked again at confirmation, because a query may have been sent while
                        // the dialog was open.
                        if (commandInFlight) return;
                        resolveNotStarted(pending.optString("id"));
                    }).show()));
            // The label is fixed when the screen is built, but the click checks the connection
            // again and goes to reconnect() with recover as the next step if the device is gone.
            boolean connected = connected(pending);
            app.showChild("开录结果待核实", content, app.ui.button(
                    connected ? "查询设备状态" : "重新连接原设备", true, () -> {
                        if (!connected(pending)) {
                            reconnect(pending, this::recover);
                            return;
                        }
                        if (commandInFlight) return;
                        commandInFlight = true;
                        // The reply goes to resolve() with fromQuery true, a path that never sends
                        // a start command.
                        app.egoUsbConnection().queryRecording(pending.optString("recording_serial"),
                                res -> {
                                    commandInFlight = false;
                                    resolve(pending.optString("id"), res, true);
                                });
                    }));
        });
    }

    private void reconnect(JSONObject pending, Runnable next) {
        app.push(() -> {
            LinearLayout content = app.ui.column();
            app.ui.add(content, app.bindingConnection(pending.optString("recording_model"),
                    pending.optString("recording_serial"), connection -> {
                        // next runs only once the connection matches the pending serial and model
                        // again; any other connection leaves the user on this screen.
                        if (connected(pending)) next.run();
                    }));
            app.showChild("重新连接原设备", content);
        });
    }

    void stop(JSONObject segment, boolean fromQuery) {
        // Only the journal's active segment can be stopped, and only while no other command is
        // waiting.
        if (commandInFlight || !segment.optString("id").equals(app.journal.active().optString("id"))) return;
        if (!connected(segment)) {
            new AlertDialog.Builder(app).setTitle("需要连接原设备")
                    .setMessage("也可以在设备上停录并等待保存，再登记设备状态。")
                    .setPositiveButton("连接原设备", (d, which) -> reconnect(segment, app::openTimer))
                    .setNeutralButton("现场确认", (d, which) -> app.push(app.capture::confirmStop))
                    .setNegativeButton("返回", null).show();
            return;
        }
        commandInFlight = true;
        message(fromQuery ? "正在查询设备状态" : "已请求停录，等待设备保存");
        Consumer<EgoUsbConnection.RecordingResult> done = res -> {
            commandInFlight = false;
            // The activity, account and active segment are checked again on reply, since any of
            // them may have changed while waiting.
            if (app.isDestroyed() || !app.account().equals(segment.optString("account_id"))
                    || !segment.optString("id").equals(app.journal.active().optString("id"))) return;
            // Only SAVED finishes the capture; any other status keeps it active and offers a
            // query, which calls stop() again with fromQuery true.
            if (res.status() == EgoUsbConnection.RecordingStatus.SAVED) {
                app.capture.finish("", true, true);
            } else {
                new AlertDialog.Builder(app).setTitle("停录或保存尚未确认")
                        .setMessage(res.message())
                        .setPositiveButton("查询设备状态", (d, which) -> stop(segment, true))
                        .setNeutralButton("现场确认", (d, which) -> app.push(app.capture::confirmStop))
                        .setNegativeButton("返回", null).show();
            }
        };
        // The same callback handles the stop command's reply and a status query's reply.
        if (fromQuery) app.egoUsbConnection().queryRecording(segment.optString("recording_serial"), done);
        else app.egoUsbConnection().stopRecording(segment.optString("recording_serial"), done);
    }

    private void alert(String title, String body, Runnable onOk) {
        new AlertDialog.Builder(app).setTitle(title).setMessage(body)
                .setPositiveButton("知道了", (d, which) -> onOk.run()).show();
    }

    /** Settles the request as not started from the phone; a failed journal write shows resolve()'s message. */
    private void resolveNotStarted(String id) {
        try {
            app.journal.resolveRecording(id, false);
            app.showCaptureTasks();
        } catch (IllegalStateException e) {
            message("无法保存开录结果，请核对设备指示灯并检查手机存储。");
        }
    }

    private void message(String value) {
        Toast.makeText(app, value, Toast.LENGTH_LONG).show();
    }
}

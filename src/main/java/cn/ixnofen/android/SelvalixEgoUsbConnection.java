/*
 * Wraps the obsensor SDK to find, open and command EGO devices over USB or by IP address, and
 * reports progress to one page listener as immutable Snapshot objects. Each public call checks
 * canOperate, bumps the revision counter, publishes a busy snapshot and queues the SDK work on a
 * single worker thread. Worker tasks hand their results to the main-looper Handler, which
 * publishes them only if their revision is still current, so a newer request, reset or close
 * silently drops older results. The SDK context, open device, verified identity and preview
 * session are set and cleared by worker tasks. A second counter, contextRevision, ties SDK attach
 * and detach callbacks to the context that produced them.
 */
package cn.ixnofen.android;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.selvalix.obsensor.Device;
import com.selvalix.obsensor.DeviceChangedCallback;
import com.selvalix.obsensor.DeviceList;
import com.selvalix.obsensor.OBContext;
import com.selvalix.obsensor.property.DeviceProperty;
import com.selvalix.obsensor.types.DeviceInfo;
import com.selvalix.obsensor.types.EgoStateReport;
import com.selvalix.obsensor.types.EgoWorkState;
import com.selvalix.obsensor.types.PermissionType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 通过奥比中光 Android SDK 管理 EGO USB 连接，并向页面发布状态快照。
 */
final class SelvalixEgoUsbConnection implements EgoUsbConnection {
    /**
     * Used both as the log tag and as the worker thread's name.
     */
    private static final String TAG = "EgoUsbConnection";
    private static final String DEVICE_REMOVED = "USB 设备已断开，请重新连接设备。";
    private static final String PLUG_DEVICE = "未发现所选 EGO，请用支持数据传输的 USB 线连接手机，再重新搜索。";
    /**
     * Passed with the user's address to createNetDevice for every IP connection.
     */
    private static final int EGO_NETWORK_PORT = 8090;
    private static final String IP_CONNECTION_FAILED = "连接 IP 设备失败，请确认设备已联网、IP 地址正确后重试。";
    /**
     * Matches the EnumerateNetDevice element holding true or false, with optional whitespace
     * around the value. createSdkConfig rewrites the first match to false, and throws IOException
     * when the bundled config has no such element.
     */
    private static final Pattern NETWORK_ENUMERATION = Pattern.compile(
            "<EnumerateNetDevice>\\s*(?:true|false)\\s*</EnumerateNetDevice>");

    private final Context application;
    private final UsbManager usb;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One thread runs every SDK call in submission order, so worker tasks never overlap on sdk,
     * opened, connected or preview. After close shuts it down, further execute calls throw
     * RejectedExecutionException.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable ->
            new Thread(runnable, TAG));
    /**
     * The deadline runnable of the pending recording command, if any; cancelRecordingRequest runs
     * it early and clears it.
     */
    private Runnable cancelRecording;
    /**
     * Generation counter bumped by every request and by stopPreview, reset and close. Tasks and
     * callbacks capture the value they started with and give up once it differs: discover takes
     * revision 5, reset bumps it to 6, and the discover result posted back is not published.
     */
    private volatile long revision;
    /**
     * Bumped by startContext and again by releaseContext, so device callbacks captured under an
     * older context are ignored once it is replaced or released.
     */
    private volatile long contextRevision;
    private Consumer<Snapshot> listener;
    /**
     * Last published snapshot, already filtered by modelCode.
     */
    private Snapshot state = Snapshot.EMPTY;
    /**
     * Empty means any supported model; read by matches from worker tasks as well.
     */
    private volatile String modelCode = "";
    private boolean closed;
    /**
     * The SDK context and the temporary config file it was built from are replaced together by
     * startContext and cleared together by releaseContext.
     */
    private OBContext sdk;
    private File sdkConfig;
    private Device opened;
    /**
     * Identity checked when the device was opened; recording, preview and capture commands compare
     * it against the live DeviceInfo before acting.
     */
    private Connected connected;
    /**
     * Non-null while a preview session exists; it can outlive previewToken until the worker runs
     * releasePreview.
     */
    private volatile SelvalixPreviewSession preview;
    /**
     * Identity of the current startPreview call. Preview callbacks compare their own token with
     * it, so status from a stopped or replaced preview is dropped.
     */
    private volatile Object previewToken;
    /**
     * Kept so releaseDevice can tell the active preview page that the device went away.
     */
    private volatile Consumer<PreviewStatus> previewUpdate;

    /** 保存上下文并获取 Android USB 管理器。 */
    SelvalixEgoUsbConnection(Context application) {
        this.application = application;
        // getSystemService may return null when the service is missing; discover reports that case
        // instead of dereferencing it.
        usb = application.getSystemService(UsbManager.class);
    }

    /** 返回当前接口是否仍可使用；关闭后会立即进入不可用状态。  */
    @Override
    public boolean isAvailable() {
        return !closed;
    }

    /** 返回最近一次发布的设备与操作快照，页面可在重建后立即读取。  */
    @Override
    public Snapshot snapshot() {
        return state;
    }

    /** 注册唯一页面监听器；已有快照会立即送达，避免重建后状态滞后。  */
    @Override
    public void setListener(Consumer<Snapshot> listener) {
        if (closed) {
            return;
        }
        this.listener = listener;
        // Replays the current state at once so a recreated page starts from the latest snapshot.
        if (listener != null) {
            listener.accept(state);
        }
    }

    /** 仅由当前监听页面解绑，防止旧页面覆盖新页的连接状态。  */
    @Override
    public void clearListener(Consumer<Snapshot> listener) {
        // Reference comparison: only the exact consumer instance that registered can unregister.
        if (this.listener == listener) {
            this.listener = null;
        }
    }

    /** 设置型号约束，并清空已发布的候选设备。  */
    @Override
    public boolean selectModel(String modelCode) {
        // Rejects a busy or closed connection, a null code, or a non-empty code unknown to
        // fromCode; the empty code is accepted and removes the constraint.
        if (!canOperate() || modelCode == null || !modelCode.isEmpty()
                && SelvalixEgoModel.fromCode(modelCode) == null) {
            return false;
        }
        // Re-selecting the same code keeps the current candidate list untouched.
        if (this.modelCode.equals(modelCode)) {
            return true;
        }
        this.modelCode = modelCode;
        // Candidates were filtered under the old code, so they are dropped; the connected device
        // stays.
        publish(new Snapshot(Collections.emptyList(), state.connected(),
                Operation.IDLE, ""));
        return true;
    }

    /** 返回当前型号约束；空值表示允许任意受支持型号。  */
    @Override
    public String selectedModelCode() {
        return modelCode;
    }

    /** 在后台搜索设备，并根据授权和生命周期结果发布下一个状态。  */
    @Override
    public void discover() {
        // Runs only when idle and when no network device is connected; an open USB device still
        // allows rescanning.
        if (!canOperate() || state.connected() != null && !state.connected().address().isEmpty()) {
            return;
        }
        submit(Operation.SEARCHING, "正在搜索 USB 设备…", "无法搜索 USB 设备，请重试。", () -> {
            if (usb == null) {
                return idle(Collections.emptyList(),
                        "未发现 EGO，当前系统未提供 USB 主机服务。");
            }
            boolean missingPermission = false;
            boolean found = false;
            // Uses the Android USB list with the current model constraint; one matching device
            // without permission is enough to set missingPermission.
            for (UsbDevice device : usb.getDeviceList().values()) {
                if (matches(device.getVendorId(), device.getProductId())) {
                    missingPermission |= !usb.hasPermission(device);
                    found = true;
                }
            }
            if (!found) {
                // Captured before releaseContext, which clears connected, to pick between the
                // removal and plug-in messages.
                boolean wasConnected = connected != null;
                releaseContext();
                return idle(Collections.emptyList(),
                        wasConnected ? DEVICE_REMOVED : PLUG_DEVICE);
            }
            // The context is rebuilt when none exists, or when nothing is open and a matching
            // device still lacks permission; an open connection keeps its context.
            if (sdk == null || connected == null && missingPermission) {
                releaseContext();
                startContext(false);
            }
            // inspect queries the SDK list and builds the idle snapshot, carrying the permission
            // hint as its message.
            return inspect(missingPermission ? "请在系统提示中允许访问 USB 设备。" : "");
        });
    }

    /** 校验 ID 仍属于当前枚举结果后打开设备。  */
    @Override
    public void connect(String id) {
        // Requires an idle, unconnected state, and the id must appear in the currently published,
        // model-filtered list.
        if (!canOperate() || state.connected() != null) {
            return;
        }
        Candidate candidate = find(state.devices(), id);
        if (candidate == null) {
            return;
        }
        // The candidate is resolved here on the calling side, so the worker uses it even if the
        // published list changes meanwhile.
        submit(Operation.CONNECTING, "正在连接 USB 设备…",
                "连接 USB 设备失败，请重试。", () -> open(candidate));
    }

    /** 按 IP 地址创建网络设备并连接。  */
    @Override
    public void connectByIp(String ip) {
        if (!canOperate() || state.connected() != null) {
            return;
        }
        // The address is trimmed; a blank or null input does nothing.
        String address = value(ip);
        if (address.isEmpty()) {
            return;
        }
        // Captured so the resulting snapshot keeps the existing candidate list.
        List<Candidate> devices = state.devices();
        submit(Operation.CONNECTING, "正在按 IP 连接设备…", IP_CONNECTION_FAILED,
                () -> openNetwork(address, devices));
    }

    /** 停止任何实时预览后关闭已打开设备，但保留枚举上下文。  */
    @Override
    public void disconnect() {
        // Detects a preview from any of the three signals, because stopPreview clears previewToken
        // before the worker clears preview.
        boolean previewing = previewToken != null || this.preview != null
                || state.operation() == Operation.PREVIEWING;
        if (previewing) {
            stopPreview();
        }
        // After stopPreview, preview may still be set, so canOperate would refuse; a disconnect
        // that followed a preview skips that check and only needs a connected device.
        if ((!canOperate() && !previewing) || state.connected() == null) {
            return;
        }
        // Medium and list are captured before submit publishes the busy snapshot.
        boolean network = !state.connected().address().isEmpty();
        List<Candidate> devices = state.devices();
        String medium = network ? "IP" : "USB";
        submit(Operation.DISCONNECTING, "正在断开 " + medium + " 连接…", "断开连接时出现问题，请重试。",
                () -> {
                    try {
                        releaseDevice();
                    } catch (RuntimeException | LinkageError error) {
                        // A failed device release tears down the whole SDK context, then rethrows
                        // so enqueue publishes the failure message.
                        releaseQuietly();
                        throw error;
                    }
                    // A network disconnect keeps the same list, while USB re-queries the SDK
                    // because the attached devices may have changed.
                    return network ? idle(devices, "已断开 IP 连接。") : inspect("已断开 USB 连接。");
                });
    }

    /** 在不传任务字节的情况下读取采集设备状态。  */
    @Override
    public void checkCaptureDevice(String expectedSerial, Consumer<BindingResult> consumer) {
        // Null metadata turns the shared command into a status read with no write.
        captureCommand(expectedSerial, null, null, consumer);
    }

    /** 校时后写入任务信息；截止时间之后不再写入。  */
    @Override
    public void writeCaptureBinding(String expectedSerial, String metadataJson, Instant windowEnd,
                                          Consumer<BindingResult> consumer) {
        // The size limit below applies to these UTF-8 bytes, not to the character count.
        captureCommand(expectedSerial, metadataJson.getBytes(StandardCharsets.UTF_8), windowEnd,
                consumer);
    }

    private void captureCommand(String expectedSerial, byte[] metadata, Instant windowEnd,
                                 Consumer<BindingResult> consumer) {
        // The serial must match the device that is connected right now.
        if (!canOperate() || state.connected() == null || !state.connected().serial().equals(expectedSerial)) {
            consumer.accept(new BindingResult(BindingStatus.FAILED,
                    "请连接本次绑定所用的 EGO，核对序列号后重试。"));
            return;
        }
        // Accepted payload range is 1 to 1000 bytes; an empty payload is refused like an oversized
        // one.
        if (metadata != null && (metadata.length == 0
                || metadata.length > 1000)) {
            consumer.accept(new BindingResult(BindingStatus.FAILED, "任务信息超出设备可接收范围。"));
            return;
        }
        // Bumping the revision also invalidates any earlier pending request.
        long request = ++revision;
        AtomicBoolean delivered = new AtomicBoolean();
        // Fires on the main looper after 15 s if this request is still current and nothing was
        // delivered. A write reports UNKNOWN because the device may already have the data, while a
        // check reports FAILED; the snapshot keeps the busy operation until the worker result
        // arrives.
        Runnable deadline = () -> {
            if (!closed && request == revision && delivered.compareAndSet(false, true)) {
                consumer.accept(new BindingResult(metadata == null ? BindingStatus.FAILED
                        : BindingStatus.UNKNOWN,
                        "设备响应超时。请等待设备处理结束后再查询或重试。"));
            }
        };
        main.postDelayed(deadline, 15000L);
        publish(new Snapshot(state.devices(), state.connected(),
                metadata == null ? Operation.CHECKING_TASK : Operation.WRITING_TASK,
                metadata == null ? "正在读取设备状态…" : "正在校时并写入任务…"));
        // Skips the SDK work if another request started while this task waited in the queue.
        worker.execute(() -> {
            if (request != revision) {
                return;
            }
            BindingResult result = performCaptureCommand(expectedSerial, metadata, windowEnd,
                    request, delivered);
            // connected is read on the worker, where it is set and cleared.
            Connected current = connected;
            main.post(() -> {
                // The deadline is removed whether or not this result is published.
                main.removeCallbacks(deadline);
                // If a newer request or close intervened, neither the snapshot nor the consumer is
                // updated here.
                if (closed || request != revision) {
                    return;
                }
                publish(new Snapshot(state.devices(), current, Operation.IDLE, ""));
                // If the deadline already delivered, the snapshot still returns to IDLE but the
                // worker result is dropped.
                if (delivered.compareAndSet(false, true)) {
                    consumer.accept(result);
                }
            });
        });
    }

    /**
     * Runs on the worker: it re-verifies model and serial against the open device, checks
     * readiness, and for a write stores the payload in a temp file, syncs the device clock, checks
     * readiness again and then writes. written flips just before the SDK write, so an exception
     * from that call reports UNKNOWN rather than FAILED.
     */
    private BindingResult performCaptureCommand(String expectedSerial, byte[] metadata,
                                         Instant windowEnd, long request,
                                         AtomicBoolean delivered) {
        File metadataFile = null;
        boolean written = false;
        try {
            DeviceInfo info = opened == null ? null : opened.getInfo();
            SelvalixEgoModel model = info == null ? null
                    : SelvalixEgoModel.fromUsb(info.getVid(), info.getPid());
            // A null info makes model null, so the serial comparison is reached only with real
            // device info.
            if (model == null || connected == null || !model.code.equals(connected.modelCode())
                    || !expectedSerial.equals(value(info.getSerialNumber()))) {
                return new BindingResult(BindingStatus.FAILED,
                        "未能核对 EGO 型号或序列号，请连接同一设备后重试。");
            }
            BindingResult status = captureReadiness();
            // Check-only calls, not-ready devices and requests whose deadline already fired stop
            // with the readiness result.
            if (metadata == null || status.status() != BindingStatus.READY || delivered.get()) {
                return status;
            }
            // Created in the cache dir and always deleted in the finally block.
            metadataFile = File.createTempFile("ego-capture-binding-", ".json",
                    application.getCacheDir());
            try (FileOutputStream output = new FileOutputStream(metadataFile)) {
                output.write(metadata);
            }
            opened.timerSyncWithHost();
            // Readiness is checked again after the clock sync, because the device state may have
            // changed meanwhile.
            status = captureReadiness();
            if (status.status() != BindingStatus.READY) {
                return status;
            }
            // Writes only when now is strictly before windowEnd, so with windowEnd at 10:00:00 a
            // call at exactly 10:00:00 is refused; a null windowEnd is always refused.
            if (delivered.get() || request != revision
                    || windowEnd == null || !Instant.now().isBefore(windowEnd)) {
                return new BindingResult(BindingStatus.FAILED, "设备未写入，授权已超时或连接已变更。");
            }
            written = true;
            opened.setCustomMetadataFromJsonFile(metadataFile.getAbsolutePath());
            return new BindingResult(BindingStatus.WRITTEN, "设备已接收任务信息，录制后仍以原件核验为准。");
        } catch (RuntimeException | LinkageError | IOException exception) {
            // Only the exception class name is logged.
            Log.w(TAG, "EGO task preparation failed: " + exception.getClass().getSimpleName());
            return new BindingResult(written ? BindingStatus.UNKNOWN : BindingStatus.FAILED,
                    written ? "未收到设备写入确认。请先查询结果，再重试本次写入。"
                            : "无法读取设备状态或校准时间，请检查连接后重试。");
        } finally {
            if (metadataFile != null && !metadataFile.delete()) {
                Log.w(TAG, "Could not clean up the capture binding file");
            }
        }
    }

    /**
     * READY and RECORD_SAVED count as idle; a missing report becomes UNKNOWN and gets the default
     * message. The metadata write-permission check also applies to check-only calls, so firmware
     * without the property reports FAILED on a check too.
     */
    private BindingResult captureReadiness() {
        EgoStateReport report = opened.getEgoState();
        EgoWorkState work = report == null ? EgoWorkState.UNKNOWN : report.getWorkState();
        if (work != EgoWorkState.READY && work != EgoWorkState.RECORD_SAVED) {
            BindingStatus status = BindingStatus.FAILED;
            String message;
            switch (work) {
                case RECORDING:
                case RECORD_COUNTDOWN:
                    message = "设备正在录制。请用设备实体键停录并等保存完成。";
                    break;
                case STOPPING_RECORD:
                case SAVING:
                    message = "设备正在保存。请等待保存完成后重试。";
                    break;
                default:
                    message = "尚未确认设备空闲。请检查设备后重试。";
                    break;
            }
            return new BindingResult(status, message);
        }
        if (!opened.isPropertySupported(DeviceProperty.OB_STRUCT_CUSTOM_METADATA_JSON,
                PermissionType.OB_PERMISSION_WRITE)) {
            return new BindingResult(BindingStatus.FAILED, "当前 EGO 固件不支持写入采集任务信息。");
        }
        return new BindingResult(BindingStatus.READY, "设备空闲，可以写入任务。");
    }

    /** 启动设备录制并等待设备回执。  */
    @Override
    public void startRecording(String expectedSerial, Consumer<RecordingResult> consumer) {
        recordingCommand(expectedSerial, SelvalixRecordingCommand.Action.START, consumer);
    }

    /** 停止设备录制并读取设备侧状态。  */
    @Override
    public void stopRecording(String expectedSerial, Consumer<RecordingResult> consumer) {
        recordingCommand(expectedSerial, SelvalixRecordingCommand.Action.STOP, consumer);
    }

    /** 查询设备录制状态。  */
    @Override
    public void queryRecording(String expectedSerial, Consumer<RecordingResult> consumer) {
        recordingCommand(expectedSerial, SelvalixRecordingCommand.Action.QUERY, consumer);
    }

    private void recordingCommand(String expectedSerial, SelvalixRecordingCommand.Action action,
                                  Consumer<RecordingResult> consumer) {
        // On a mismatch, QUERY reports UNKNOWN while START and STOP report FAILED.
        if (!canOperate() || state.connected() == null || !state.connected().serial().equals(expectedSerial)) {
            consumer.accept(new RecordingResult(action == SelvalixRecordingCommand.Action.QUERY
                    ? RecordingStatus.UNKNOWN : RecordingStatus.FAILED,
                    "请连接同一台设备，并等待当前设备操作完成。"));
            return;
        }
        long request = ++revision;
        SelvalixRecordingCommand command = new SelvalixRecordingCommand(action);
        AtomicBoolean delivered = new AtomicBoolean();
        // Unlike the capture deadline, this one checks neither closed nor revision, so when reset,
        // close or a detach runs it early the consumer still receives command.cancel's result.
        Runnable deadline = () -> {
            RecordingResult result = command.cancel();
            if (delivered.compareAndSet(false, true)) {
                consumer.accept(result);
            }
        };
        // Stored so cancelRecordingRequest can fire it before the 15 s elapse.
        cancelRecording = deadline;
        main.postDelayed(deadline, 15000L);
        publish(new Snapshot(state.devices(), state.connected(), Operation.RECORDING_COMMAND,
                "正在等待设备录制状态回执…"));
        worker.execute(() -> {
            RecordingResult result;
            try {
                DeviceInfo info = opened == null ? null : opened.getInfo();
                SelvalixEgoModel model = info == null ? null
                        : SelvalixEgoModel.fromUsb(info.getVid(), info.getPid());
                // The command executes only if this request is still current and the open device's
                // model and serial still match the verified connection.
                result = request == revision && connected != null && model != null
                        && model.code.equals(connected.modelCode())
                        && expectedSerial.equals(value(info.getSerialNumber()))
                        ? command.execute(opened)
                        : new RecordingResult(action == SelvalixRecordingCommand.Action.QUERY
                                ? RecordingStatus.UNKNOWN : RecordingStatus.FAILED,
                                "设备身份已变化，请重新连接本次采集设备。");
            } catch (RuntimeException | LinkageError exception) {
                // Any SDK failure is turned into the command's cancel result.
                result = command.cancel();
            }
            Connected current = connected;
            RecordingResult delivery = result;
            main.post(() -> {
                main.removeCallbacks(deadline);
                // Clears the hook only if it still belongs to this request.
                if (cancelRecording == deadline) {
                    cancelRecording = null;
                }
                // A stale or closed request neither publishes nor delivers; the deadline may
                // already have delivered through cancelRecordingRequest.
                if (closed || request != revision) return;
                publish(new Snapshot(state.devices(), current, Operation.IDLE, ""));
                if (delivered.compareAndSet(false, true)) {
                    consumer.accept(delivery);
                }
            });
        });
    }

    /**
     * The field is cleared before the deadline runs, so a second call does nothing; the runnable
     * is also removed from the handler so it cannot fire twice.
     */
    private void cancelRecordingRequest() {
        Runnable pending = cancelRecording;
        if (pending != null) {
            cancelRecording = null;
            main.removeCallbacks(pending);
            pending.run();
        }
    }

    /** 打开并持续更新实时画面，页面销毁时由调用方停止。  */
    @Override
    public void startPreview(String expectedSerial, List<PreviewTarget> targets,
                              Consumer<PreviewStatus> consumer) {
        // Same identity guard as the other device commands.
        if (!canOperate() || state.connected() == null || !state.connected().serial().equals(expectedSerial)) {
            consumer.accept(new PreviewStatus("", false, "请先连接本次采集使用的同一台设备。"));
            return;
        }
        // An unmodifiable copy, so later changes to the caller's list do not reach the worker.
        List<PreviewTarget> selected = List.copyOf(targets);
        long request = ++revision;
        Object token = new Object();
        previewToken = token;
        // Kept so releaseDevice can notify this page if the device disappears during the preview.
        previewUpdate = consumer;
        publish(new Snapshot(state.devices(), state.connected(), Operation.PREVIEWING,
                "正在打开实时画面…"));
        worker.execute(() -> {
            // Dropped if stopPreview or another request ran before this task started.
            if (request != revision) return;
            try {
                DeviceInfo info = opened == null ? null : opened.getInfo();
                SelvalixEgoModel model = info == null ? null
                        : SelvalixEgoModel.fromUsb(info.getVid(), info.getPid());
                // The IllegalStateException message is shown to the user by the catch block below.
                if (model == null || connected == null || !model.code.equals(connected.modelCode())
                        || !expectedSerial.equals(value(info.getSerialNumber()))) {
                    throw new IllegalStateException("设备身份已变化，请重新连接本次采集设备。");
                }
                EgoStateReport report = opened.getEgoState();
                EgoWorkState work = report == null ? EgoWorkState.UNKNOWN : report.getWorkState();
                // As with capture readiness, only READY and RECORD_SAVED allow a preview.
                if (work != EgoWorkState.READY && work != EgoWorkState.RECORD_SAVED) {
                    throw new IllegalStateException("设备尚未确认空闲。录制或保存期间不打开实时预览，请等待设备保存完成。");
                }
                // Status updates hop to the main looper and reach the consumer only while this
                // request and token are current.
                preview = new SelvalixPreviewSession(opened, selected, status -> main.post(() -> {
                    if (closed || request != revision || token != previewToken) return;
                    consumer.accept(status);
                }), () -> {
                    try {
                        worker.execute(() -> {
                            if (request == revision && token == previewToken) {
                                preview = null;
                                main.post(() -> {
                                    if (closed || request != revision || token != previewToken) {
                                        return;
                                    }
                                    previewToken = null;
                                    previewUpdate = null;
                                    publish(new Snapshot(state.devices(), state.connected(),
                                            Operation.IDLE, "实时预览已停止。"));
                                });
                            }
                        });
                    } catch (RejectedExecutionException ignored) {
                    }
                });
                // A stop or new request that arrived while the session was being built releases it
                // instead of starting it.
                if (request != revision) {
                    releasePreview();
                    return;
                }
                preview.start();
            } catch (RuntimeException | LinkageError exception) {
                releasePreview();
                // IllegalStateException and PreviewFailure messages are shown as they are; other
                // exceptions and null messages get the generic text.
                String message = exception instanceof IllegalStateException
                        || exception instanceof SelvalixPreviewSession.PreviewFailure
                        ? exception.getMessage() : "无法打开设备实时画面，请检查设备、连接及手机解码能力。";
                if (message == null) {
                    message = "无法打开设备实时画面，请检查设备、连接及手机解码能力。";
                }
                String safeMessage = message;
                main.post(() -> {
                    // Only the preview that is still current reports the failure and returns the
                    // state to IDLE.
                    if (closed || request != revision || token != previewToken) return;
                    previewToken = null;
                    previewUpdate = null;
                    publish(new Snapshot(state.devices(), state.connected(), Operation.IDLE,
                            safeMessage));
                    consumer.accept(new PreviewStatus("", false, safeMessage));
                });
            }
        });
    }

    /** 停止实时预览，并在后台释放预览会话。  */
    @Override
    public void stopPreview() {
        if (closed || previewToken == null && preview == null) return;
        // Bumping the revision invalidates this preview's callbacks and any start task still
        // queued.
        ++revision;
        previewToken = null;
        previewUpdate = null;
        // The session is stopped on the worker after earlier queued tasks, while the IDLE snapshot
        // is published at once.
        worker.execute(this::releasePreview);
        publish(new Snapshot(state.devices(), state.connected(), Operation.IDLE, "实时预览已停止。"));
    }

    /** 停止实时预览并报告后台 SDK 操作已经结束。 */
    @Override
    public void stopPreview(Runnable complete) {
        try {
            stopPreview();
            // The completion is posted to the main looper only after the worker has run everything
            // queued before it, including releasePreview; if the worker is already shut down, it
            // is posted directly.
            worker.execute(() -> main.post(complete));
        } catch (RejectedExecutionException ignored) {
            main.post(complete);
        }
    }

    /** 增加代际、取消录制请求，并在后台释放 SDK 资源。  */
    @Override
    public void reset() {
        if (closed) return;
        ++revision;
        // Delivers the cancel result of a pending recording command now instead of after its
        // deadline.
        cancelRecordingRequest();
        modelCode = "";
        // SDK teardown runs on the worker, while the empty snapshot is published immediately.
        worker.execute(this::releaseQuietly);
        publish(Snapshot.EMPTY);
    }

    /** 释放资源并终止后台线程，之后不能再使用。  */
    @Override
    public void close() {
        if (closed) return;
        // Set first, so callbacks posted later see closed and return without publishing.
        closed = true;
        ++revision;
        cancelRecordingRequest();
        listener = null;
        // Reset without notifying, since the listener has just been dropped.
        state = Snapshot.EMPTY;
        // Queued before shutdown, so the release still runs; shutdown lets queued tasks finish but
        // rejects new ones.
        worker.execute(this::releaseQuietly);
        worker.shutdown();
    }

    /**
     * A new operation needs an open connection, an IDLE snapshot and no preview session or token.
     */
    private boolean canOperate() {
        return isAvailable() && state.operation() == Operation.IDLE
                && previewToken == null && preview == null;
    }

    /**
     * The task is queued before the busy snapshot is published, and enqueue captures the
     * pre-request device list as the fallback used when the work throws.
     */
    private void submit(Operation operation, String message, String protocolFailure,
                        Supplier<Snapshot> work) {
        long request = ++revision;
        enqueue(request, null, protocolFailure, work);
        publish(new Snapshot(state.devices(), state.connected(), operation, message));
    }

    /**
     * Before the work runs, a request without a context is dropped when revision moved, and a
     * device-change refresh is dropped when contextRevision moved. The posted result is published
     * only if it also matches the revision captured when the request was made.
     */
    private void enqueue(long request, Long context, String protocolFailure, Supplier<Snapshot> work) {
        List<Candidate> devices = state.devices();
        worker.execute(() -> {
            if (context == null && request != revision || context != null && context != contextRevision) {
                return;
            }
            Snapshot completed;
            try {
                completed = work.get();
            } catch (RuntimeException | LinkageError exception) {
                Log.w(TAG, "EGO operation failed: " + exception.getClass().getSimpleName());
                // Any SDK exception becomes an idle snapshot with the failure message and the list
                // captured before the work.
                completed = idle(devices, protocolFailure);
            }
            // A null result means there is nothing to publish, as in a network-only refresh that
            // did not touch the connection.
            if (completed == null) return;
            Snapshot result = completed;
            main.post(() -> {
                if (!closed && request == revision && (context == null || context == contextRevision)) {
                    publish(result);
                }
            });
        });
    }

    /**
     * Candidates are filtered by the current modelCode at publish time; the connected device is
     * never filtered out.
     */
    private void publish(Snapshot next) {
        String filterModel = modelCode;
        if (!filterModel.isEmpty()) {
            List<Candidate> filtered = new ArrayList<>();
            for (Candidate device : next.devices()) {
                if (filterModel.equals(device.modelCode())) filtered.add(device);
            }
            next = new Snapshot(filtered, next.connected(), next.operation(), next.message());
        }
        state = next;
        Consumer<Snapshot> callback = listener;
        if (callback != null) callback.accept(next);
    }

    /**
     * Builds SDK callbacks bound to a fresh contextRevision, writes the patched config, creates
     * the context and turns off network enumeration. On failure it releases everything and
     * rethrows, wrapping IOException as IllegalStateException so enqueue's catch handles it; note
     * that releaseQuietly bumps contextRevision again.
     */
    private void startContext(boolean networkOnly) {
        long context = ++contextRevision;
        DeviceChangedCallback callback = new DeviceChangedCallback() {
            // Ignored for network-only contexts; one matching USB device triggers a refresh with
            // an empty removal set.
            @Override public void onDeviceAttach(DeviceList attached) {
                try (attached) {
                    if (networkOnly) return;
                    for (int i = 0; i < attached.getDeviceCount(); i++) {
                        if (isSdkUsbDevice(attached, i)) {
                            devicesChanged(context, Collections.emptySet(), false);
                            return;
                        }
                    }
                } catch (RuntimeException exception) {
                    Log.w(TAG, "EGO attach descriptor unavailable");
                }
            }

            @Override public void onDeviceDetach(DeviceList removed) {
                // Builds ids in the same forms as candidateId and networkId so wasRemoved can
                // match by uid or by serial. USB uid "1-2" with serial "AB" yields "usb:1-2" and
                // "serial:AB"; a network entry yields its uid-based and IP-based ids.
                Set<String> removedIds = new HashSet<>();
                try (removed) {
                    for (int i = 0; i < removed.getDeviceCount(); i++) {
                        if (SelvalixEgoModel.fromUsb(removed.getVid(i), removed.getPid(i)) == null) {
                            continue;
                        }
                        String connectionType = removed.getConnectionType(i);
                        String uid = removed.getUid(i);
                        if (!networkOnly && isUsb(connectionType)) {
                            String serial = value(removed.getDeviceSerialNumber(i));
                            removedIds.add(candidateId(uid, serial));
                            if (!serial.isEmpty()) removedIds.add(candidateId("", serial));
                        } else if (isNetwork(connectionType)) {
                            removedIds.add(networkId(uid, ""));
                            removedIds.add(networkId("", removed.getIpAddress(i)));
                        }
                    }
                } catch (RuntimeException exception) {
                    // 描述符读取失败时，仍按已识别的设备刷新状态。
                    Log.w(TAG, "EGO detach descriptor unavailable");
                    // The ids collected before the error are still used; a USB context refreshes
                    // even with none, a network-only context only with some.
                    if (!networkOnly || !removedIds.isEmpty()) {
                        devicesChanged(context, removedIds, networkOnly);
                    }
                    return;
                }
                // Detaches that involve no EGO device cause no refresh.
                if (!removedIds.isEmpty()) {
                    devicesChanged(context, removedIds, networkOnly);
                }
            }
        };
        try {
            sdkConfig = createSdkConfig();
            sdk = new OBContext(application, sdkConfig.getAbsolutePath(), callback);
            // Network enumeration is disabled here as well as in the patched config.
            sdk.enableNetDeviceEnumeration(false);
        } catch (IOException exception) {
            releaseQuietly();
            throw new IllegalStateException("Could not configure EGO SDK", exception);
        } catch (RuntimeException | LinkageError exception) {
            releaseQuietly();
            throw exception;
        }
    }

    /**
     * Reads the bundled asset line by line, which normalizes line endings to \n, forces the first
     * EnumerateNetDevice element to false and writes the result to a cache temp file. The caller
     * keeps the file, and releaseContext deletes it.
     */
    private File createSdkConfig() throws IOException {
        StringBuilder source = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                application.getAssets().open("SelvalixSDKConfig.xml"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                source.append(line).append('\n');
            }
        }
        Matcher matcher = NETWORK_ENUMERATION.matcher(source);
        if (!matcher.find()) throw new IOException("No network enumeration setting in the EGO SDK config");
        File file = File.createTempFile("selvalix-config-", ".xml", application.getCacheDir());
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(matcher.replaceFirst(
                            "<EnumerateNetDevice>false</EnumerateNetDevice>")
                    .getBytes(StandardCharsets.UTF_8));
            return file;
        } catch (IOException exception) {
            // A partly written file is deleted before the error propagates.
            deleteSdkConfig(file);
            throw exception;
        }
    }

    /**
     * Called from SDK callbacks; it captures the revision current at callback time and moves to
     * the main looper before touching state.
     */
    private void devicesChanged(long context, Set<String> removed, boolean networkOnly) {
        long request = revision;
        main.post(() -> {
            if (closed || context != contextRevision || request != revision) return;
            if (state.connected() != null && wasRemoved(removed, state.connected())) {
                // If the connected device was among those removed, a pending recording command
                // gets its cancel result now.
                cancelRecordingRequest();
            }
            // Returns early in two cases: a network-only event while not connecting that does not
            // involve the connected device, and an attach event (empty removal set) during a
            // connect, which would otherwise replace the connect in progress.
            if (networkOnly && state.operation() != Operation.CONNECTING
                    && (state.connected() == null || !wasRemoved(removed, state.connected()))
                    || removed.isEmpty() && state.operation() == Operation.CONNECTING) {
                return;
            }
            List<Candidate> devices = state.devices();
            enqueue(request, context, networkOnly
                            ? "无法确认设备的网络连接，请重新连接。"
                            : "无法刷新 USB 设备，请重试。", () -> {
                        // Checked again on the worker against the worker-side connection, which
                        // may differ from the published one.
                        if (connected != null && wasRemoved(removed, connected)) {
                            boolean network = !connected.address().isEmpty();
                            releaseDevice();
                            return network
                                    ? idle(devices, "IP 设备已断开，请检查设备网络后重试。")
                                    : inspect(DEVICE_REMOVED);
                        }
                        // For network-only contexts an unrelated detach yields null, so nothing is
                        // published.
                        return networkOnly ? null : inspect("");
                    });
        });
    }

    /**
     * Matches by exact id, or, for USB connections only, by the serial-only id: connected
     * "usb:1-2" with serial "AB" counts as removed when the set holds "serial:AB".
     */
    private static boolean wasRemoved(Set<String> removed, Connected connected) {
        return removed.contains(connected.id()) || connected.address().isEmpty()
                && removed.contains(candidateId("", connected.serial()));
    }

    /**
     * Re-queries the SDK, finds the requested entry by id or by serial, verifies model and serial,
     * and keeps the device. The finally block closes a device that was obtained but not adopted.
     */
    private Snapshot open(Candidate requested) {
        OBContext context = sdk;
        if (context == null) return idle(Collections.emptyList(), PLUG_DEVICE);
        Device device = null;
        try {
            List<Candidate> devices;
            Connected opening;
            // The list is closed when this block ends; a device taken from it stays open only if
            // adopted below.
            try (DeviceList list = context.queryDevices()) {
                devices = candidates(list);
                opening = null;
                for (int i = 0; i < list.getDeviceCount(); i++) {
                    Candidate candidate = candidate(list, i);
                    if (candidate == null || !sameDevice(requested.id(), requested.serial(), candidate)) continue;
                    device = list.getDevice(i);
                    if (device == null) return idle(devices, "设备无法打开，请检查 USB 连接后重试。");
                    DeviceInfo info = device.getInfo();
                    if (info == null || !matches(info.getVid(), info.getPid())
                            || !isUsb(info.getConnectionType())) {
                        return idle(devices, "未能确认设备为所选奥比中光 EGO 型号。");
                    }
                    String serial = value(info.getSerialNumber());
                    // Non-null here, because matches already accepted this vid and pid.
                    SelvalixEgoModel model = SelvalixEgoModel.fromUsb(info.getVid(), info.getPid());
                    if (!model.code.equals(requested.modelCode())
                            || !model.code.equals(candidate.modelCode())
                            || !verifiedSerial(requested, candidate, info, serial)) {
                        return idle(devices, "未能核对设备序列号，请重新搜索设备。");
                    }
                    opening = new Connected(candidate.id(), model.name, serial,
                            value(info.getFirmwareVersion()), "", model.code);
                    break;
                }
            }
            // A requested device that is missing from the fresh list is reported as removed.
            if (opening == null) return idle(devices, DEVICE_REMOVED);
            opened = device;
            connected = opening;
            return idle(devices, "");
        } finally {
            if (device != null && opened != device) device.close();
        }
    }

    /**
     * Starts a network-only context when none exists, creates the device at the address and port,
     * requires an Ethernet connection of a matching model with both a serial and a firmware
     * version, and keeps the device. The finally block closes it unless it was adopted.
     */
    private Snapshot openNetwork(String address, List<Candidate> devices) {
        if (sdk == null) {
            startContext(true);
        }
        Device device = sdk.createNetDevice(address, EGO_NETWORK_PORT);
        if (device == null) {
            return idle(devices, IP_CONNECTION_FAILED);
        }
        try {
            DeviceInfo info = device.getInfo();
            if (info == null || !isNetwork(info.getConnectionType())
                    || !matches(info.getVid(), info.getPid())) {
                return idle(devices, "该 IP 地址未能确认是所选奥比中光 EGO 型号。");
            }
            String serial = value(info.getSerialNumber());
            String firmware = value(info.getFirmwareVersion());
            if (serial.isEmpty() || firmware.isEmpty()) {
                return idle(devices, "未能读取设备序列号或固件版本，请重新连接。");
            }
            SelvalixEgoModel model = SelvalixEgoModel.fromUsb(info.getVid(), info.getPid());
            connected = new Connected(networkId(info.getUid(), address), model.name, serial,
                    firmware, address, model.code);
            opened = device;
            return idle(devices, "");
        } finally {
            if (opened != device) device.close();
        }
    }

    /**
     * An exact id match, or, when the requested id is serial-based, a serial match: "serial:AB"
     * matches candidate "usb:1-2" whose serial is "AB".
     */
    private static boolean sameDevice(String id, String serial, Candidate candidate) {
        return id.equals(candidate.id()) || id.startsWith("serial:") && serial.equals(candidate.serial());
    }

    /**
     * Needs a non-empty serial. For uid-based ids, the id rebuilt from DeviceInfo must equal the
     * listed id, and any serial known from the request or the list must equal the device's.
     */
    private static boolean verifiedSerial(Candidate requested, Candidate detail, DeviceInfo info, String serial) {
        if (serial.isEmpty()) return false;
        if (detail.id().startsWith("usb:") && !detail.id().equals(candidateId(info.getUid(), serial))) return false;
        return (requested.serial().isEmpty() || requested.serial().equals(serial))
                && (detail.serial().isEmpty() || detail.serial().equals(serial));
    }

    /**
     * Rebuilds the candidate list; a USB connection that no longer appears in the SDK list is
     * released and reported as removed.
     */
    private Snapshot inspect(String message) {
        OBContext context = sdk;
        if (context == null) return idle(Collections.emptyList(), PLUG_DEVICE);
        try (DeviceList list = context.queryDevices()) {
            List<Candidate> devices = candidates(list);
            if (connected != null && connected.address().isEmpty() && !containsConnected(list)) {
                releaseDevice();
                return idle(devices, DEVICE_REMOVED);
            }
            // The no-device hint is used only when nothing is connected, nothing was found and no
            // other message was given.
            return idle(devices, connected == null && devices.isEmpty() && message.isEmpty()
                    ? "暂未发现设备，请检查 USB 数据线、设备供电和系统授权后重试。"
                    : message);
        }
    }

    /**
     * Deduplicates by id and keeps the first entry in SDK order.
     */
    private List<Candidate> candidates(DeviceList list) {
        Map<String, Candidate> result = new LinkedHashMap<>();
        for (int i = 0; i < list.getDeviceCount(); i++) {
            Candidate candidate = candidate(list, i);
            if (candidate != null) result.putIfAbsent(candidate.id(), candidate);
        }
        return new ArrayList<>(result.values());
    }

    /**
     * Only USB entries of the connected model are compared, using the same id rules as candidate.
     */
    private boolean containsConnected(DeviceList list) {
        for (int i = 0; i < list.getDeviceCount(); i++) {
            SelvalixEgoModel model = SelvalixEgoModel.fromUsb(list.getVid(i), list.getPid(i));
            if (model == null || !model.code.equals(connected.modelCode())
                    || !isUsb(list.getConnectionType(i))) {
                continue;
            }
            String serial = value(list.getDeviceSerialNumber(i));
            Candidate candidate = new Candidate(candidateId(list.getUid(i), serial),
                    model.name, serial, model.code);
            if (sameDevice(connected.id(), connected.serial(), candidate)) return true;
        }
        return false;
    }

    /**
     * Returns null for non-matching or non-USB entries and for entries with neither uid nor
     * serial.
     */
    private Candidate candidate(DeviceList list, int index) {
        if (!isSdkUsbDevice(list, index)) return null;
        String serial = value(list.getDeviceSerialNumber(index));
        String id = candidateId(list.getUid(index), serial);
        SelvalixEgoModel model = SelvalixEgoModel.fromUsb(list.getVid(index), list.getPid(index));
        // 既无 uid 也无序列号的设备无法标识。
        if (id.isEmpty()) return null;
        return new Candidate(id, model.name, serial, model.code);
    }

    private boolean isSdkUsbDevice(DeviceList list, int index) {
        return matches(list.getVid(index), list.getPid(index))
                && isUsb(list.getConnectionType(index));
    }

    /**
     * Reports PREVIEWING while a session exists, so background refreshes during a preview do not
     * mark the connection idle.
     */
    private Snapshot idle(List<Candidate> devices, String message) {
        return new Snapshot(devices, connected,
                preview != null ? Operation.PREVIEWING : Operation.IDLE, message);
    }

    private static Candidate find(List<Candidate> devices, String id) {
        for (Candidate device : devices) if (device.id().equals(id)) return device;
        return null;
    }

    /**
     * Prefers the uid: (" 1-2 ", "AB") gives "usb:1-2", ("", " AB ") gives "serial:AB", and two
     * blanks give the empty string.
     */
    private static String candidateId(String uid, String serial) {
        return !value(uid).isEmpty() ? "usb:" + uid.trim()
                : value(serial).isEmpty() ? "" : "serial:" + serial.trim();
    }

    /**
     * A uid gives "network:uid"; otherwise the address gives "ip:address".
     */
    private static String networkId(String uid, String address) {
        return !value(uid).isEmpty() ? "network:" + value(uid) : "ip:" + value(address);
    }

    private static String value(String raw) {
        return raw == null ? "" : raw.trim();
    }

    private static boolean isUsb(String type) {
        // A case-insensitive prefix test, so any type string starting with those three letters
        // counts; null is false.
        return type != null && type.regionMatches(true, 0, "USB", 0, 3);
    }

    private static boolean isNetwork(String type) {
        // Requires exactly "Ethernet", ignoring case and surrounding whitespace.
        return "Ethernet".equalsIgnoreCase(value(type));
    }

    /**
     * A known model that also satisfies the current constraint, if one is set.
     */
    private boolean matches(int vendor, int product) {
        SelvalixEgoModel model = SelvalixEgoModel.fromUsb(vendor, product);
        return model != null && (modelCode.isEmpty() || model.code.equals(modelCode));
    }

    /**
     * Clears the preview fields before stopping the session, so the session's callbacks see a
     * token mismatch. It then closes the device and tells the former preview consumer on the main
     * looper, unless a new preview started by then.
     */
    private void releaseDevice() {
        Consumer<PreviewStatus> update = previewUpdate;
        previewToken = null;
        previewUpdate = null;
        releasePreview();
        Device device = opened;
        opened = null;
        connected = null;
        if (device != null) {
            device.close();
        }
        if (update != null) {
            main.post(() -> {
                if (closed || previewToken != null) return;
                update.accept(new PreviewStatus("", false,
                        "设备已断开，实时预览已停止。请重新连接设备。"));
            });
        }
    }

    /**
     * The field is cleared before stop, so later calls do nothing.
     */
    private void releasePreview() {
        SelvalixPreviewSession session = preview;
        preview = null;
        if (session != null) {
            session.stop();
        }
    }

    /**
     * Bumps contextRevision first so callbacks from the old context are ignored; the nested
     * finally blocks close the context and delete the config even if releaseDevice throws.
     */
    private void releaseContext() {
        ++contextRevision;
        OBContext context = sdk;
        sdk = null;
        File config = sdkConfig;
        sdkConfig = null;
        try {
            releaseDevice();
        } finally {
            try {
                if (context != null) {
                    context.close();
                }
            } finally {
                deleteSdkConfig(config);
            }
        }
    }

    private static void deleteSdkConfig(File config) {
        if (config != null && !config.delete()) {
            Log.w(TAG, "Could not clean up the EGO SDK config");
        }
    }

    /**
     * Used on teardown paths, where a release failure is logged and swallowed.
     */
    private void releaseQuietly() {
        try {
            releaseContext();
        } catch (RuntimeException | LinkageError exception) {
            Log.w(TAG, "EGO SDK resources could not be released normally");
        }
    }
}

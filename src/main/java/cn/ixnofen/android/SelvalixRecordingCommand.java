/*
 * Runs one recording command against a Device and turns the device's state and callbacks into a
 * single RecordingResult. For START and STOP, execute registers a callback, reads the work state,
 * and then either answers from that state or sends the command and blocks. It stops blocking when
 * a callback or a cancel from another thread fills outcome. settle and cancel write outcome under
 * lock, and only the first write counts. QUERY reads the state once and never waits. The callback
 * for START or STOP is cleared in finally on every exit from execute.
 */
package cn.ixnofen.android;

import com.selvalix.obsensor.Device;
import com.selvalix.obsensor.types.EgoRecordingResult;
import com.selvalix.obsensor.types.EgoStateReport;
import com.selvalix.obsensor.types.EgoWorkState;
import com.selvalix.obsensor.types.RecordingAction;
import com.selvalix.obsensor.types.RecordingDestination;

import cn.ixnofen.android.EgoUsbConnection.RecordingResult;
import cn.ixnofen.android.EgoUsbConnection.RecordingStatus;

/**
 * 一次设备录制指令：开录或停录并等待设备回执，或只查询录制状态。
 */
final class SelvalixRecordingCommand {
    enum Action { START, STOP, QUERY }

    private final Action action;
    /**
     * Guards outcome and awaitingDevice; execute waits on it and settle and cancel notify it.
     */
    private final Object lock = new Object();
    /**
     * Set once, by whichever comes first: the device's reply, an answer known without sending, or
     * cancel. execute and cancel both return it.
     */
    private RecordingResult outcome;
    /**
     * Set just before the command goes to the device (or, for a stop, while the device is already
     * saving), so a cancel from then on cannot say the device was left untouched.
     */
    private boolean awaitingDevice;

    SelvalixRecordingCommand(Action action) {
        this.action = action;
    }

    /** 执行指令并阻塞到设备回执或 cancel。 */
    RecordingResult execute(Device device) {
        if (action == Action.QUERY) {
            EgoStateReport report = device.getEgoState();
            // A null report is read as UNKNOWN, which gives query's default message.
            return settle(query(report == null ? EgoWorkState.UNKNOWN : report.getWorkState()));
        }
        // The reply listener is registered before the state is read, so a reply that comes in
        // between is not missed.
        if (action == Action.START) {
            device.setEgoStateCallback(report -> {
                // Every other state is ignored, so a countdown report does not settle the start.
                if (report.getWorkState() == EgoWorkState.RECORDING) {
                    settle(new RecordingResult(RecordingStatus.RECORDING, "设备已开始录制。"));
                }
            });
        } else {
            // The first recording result settles the stop, whether or not it was saved; saved
            // decides which.
            device.setEgoRecordingResultCallback(result -> settle(saved(result)));
        }
        try {
            EgoStateReport report = device.getEgoState();
            EgoWorkState work = report == null ? EgoWorkState.UNKNOWN : report.getWorkState();
            // A non-null answer means nothing is sent; for example, START while SAVING gives
            // FAILED at once.
            RecordingResult known = action == Action.START ? beforeStart(work) : beforeStop(work);
            if (known != null) {
                return settle(known);
            }
            // A stop while the device is already stopping or saving only waits for the result.
            boolean send = action == Action.START
                    || work == EgoWorkState.RECORDING || work == EgoWorkState.RECORD_COUNTDOWN;
            synchronized (lock) {
                // A callback or cancel may have settled the command since the callback was
                // registered; that answer is returned and nothing is sent.
                if (outcome != null) {
                    return outcome;
                }
                awaitingDevice = true;
            }
            if (send) {
                device.controlRecording(action == Action.START
                                ? RecordingAction.OB_RECORDING_ACTION_START
                                : RecordingAction.OB_RECORDING_ACTION_STOP,
                        RecordingDestination.OB_RECORDING_DESTINATION_SD_CARD);
            }
            synchronized (lock) {
                try {
                    // The loop guards against spurious wakeups; only a set outcome ends the wait.
                    while (outcome == null) {
                        lock.wait();
                    }
                } catch (InterruptedException interrupted) {
                    // After an interrupt the flag is restored and cancel below settles whatever is
                    // still missing.
                    Thread.currentThread().interrupt();
                }
            }
            // By this point awaitingDevice is true, so an unsettled command becomes UNKNOWN, never
            // FAILED.
            return cancel();
        } finally {
            // Clears the callback registered above, including after the early returns.
            if (action == Action.START) {
                device.setEgoStateCallback(null);
            } else {
                device.setEgoRecordingResultCallback(null);
            }
        }
    }

    /**
     * 结束等待并返回结果；可在任意线程重复调用。已有结果时原样返回，否则按指令是否已发出给出失败或待核实。
     */
    RecordingResult cancel() {
        synchronized (lock) {
            if (outcome == null) {
                // QUERY can only reach here from another thread, and gets UNKNOWN.
                if (action == Action.QUERY) {
                    outcome = new RecordingResult(RecordingStatus.UNKNOWN, "未收到设备状态回执，请稍后再查询。");
                } else if (!awaitingDevice) {
                    outcome = new RecordingResult(RecordingStatus.FAILED, "录制指令未发送到设备，请检查连接后重试。");
                } else {
                    outcome = new RecordingResult(RecordingStatus.UNKNOWN, action == Action.START
                            ? "未收到设备开录回执。" : "未收到设备停录保存回执，请查询设备状态。");
                }
                lock.notifyAll();
            }
            return outcome;
        }
    }

    /**
     * Only the first result counts; later calls get the result already stored.
     */
    private RecordingResult settle(RecordingResult result) {
        synchronized (lock) {
            if (outcome == null) {
                outcome = result;
                lock.notifyAll();
            }
            return outcome;
        }
    }

    private static RecordingResult query(EgoWorkState work) {
        // A countdown counts as recording, and stopping counts as saving.
        switch (work) {
            case RECORDING:
            case RECORD_COUNTDOWN:
                return new RecordingResult(RecordingStatus.RECORDING, "设备正在录制。");
            case STOPPING_RECORD:
            case SAVING:
                return new RecordingResult(RecordingStatus.SAVING, "设备正在保存录制。");
            case RECORD_SAVED:
                return new RecordingResult(RecordingStatus.SAVED, "设备已保存录制。");
            case READY:
                return new RecordingResult(RecordingStatus.IDLE, "设备空闲，未在录制。");
            default:
                return new RecordingResult(RecordingStatus.UNKNOWN, "无法确认设备录制状态，请检查设备。");
        }
    }

    /** Null when the start should be sent. */
    private static RecordingResult beforeStart(EgoWorkState work) {
        // Only an idle or just-saved device receives the start.
        switch (work) {
            case READY:
            case RECORD_SAVED:
                return null;
            case RECORDING:
            case RECORD_COUNTDOWN:
                // The device may have been started by its own key, so this is not a confirmed start.
                return new RecordingResult(RecordingStatus.UNKNOWN, "设备已在录制，无法确认是否由本次指令开录。");
            case STOPPING_RECORD:
            case SAVING:
                return new RecordingResult(RecordingStatus.FAILED, "设备正在保存上一段录制，未发送开录指令。请等待保存完成后重试。");
            default:
                return new RecordingResult(RecordingStatus.FAILED, "设备尚未就绪，未发送开录指令。请检查设备后重试。");
        }
    }

    /** Null when the stop should be sent or the save in progress awaited. */
    private static RecordingResult beforeStop(EgoWorkState work) {
        // STOPPING_RECORD and SAVING also return null, but execute does not send for them; it only
        // waits for the save result.
        switch (work) {
            case RECORDING:
            case RECORD_COUNTDOWN:
            case STOPPING_RECORD:
            case SAVING:
                return null;
            case RECORD_SAVED:
                return new RecordingResult(RecordingStatus.SAVED, "设备录制已保存。");
            case READY:
                return new RecordingResult(RecordingStatus.IDLE, "设备当前未在录制。");
            default:
                return new RecordingResult(RecordingStatus.UNKNOWN, "无法确认设备录制状态，请检查设备。");
        }
    }

    private static RecordingResult saved(EgoRecordingResult result) {
        // Any final state other than RECORD_SAVED is a failed save.
        if (result.getState().getWorkState() != EgoWorkState.RECORD_SAVED) {
            return new RecordingResult(RecordingStatus.FAILED, "设备未能保存录制，请在设备上核对。");
        }
        // The directory appears in the message only when the device marks it valid.
        return new RecordingResult(RecordingStatus.SAVED, result.isDirectoryValid()
                ? "设备已保存录制：" + result.getRecordingDirectory() : "设备已保存录制。");
    }
}

// Stand-in for the camera SDK's Device: a handle on the one simulated EGO camera, not the vendor's code.
package com.selvalix.obsensor;

import com.selvalix.obsensor.property.DeviceProperty;
import com.selvalix.obsensor.types.DeviceInfo;
import com.selvalix.obsensor.types.EgoRecordingResult;
import com.selvalix.obsensor.types.EgoStateFlag;
import com.selvalix.obsensor.types.EgoStateReport;
import com.selvalix.obsensor.types.EgoWorkState;
import com.selvalix.obsensor.types.PermissionType;
import com.selvalix.obsensor.types.RecordingAction;
import com.selvalix.obsensor.types.RecordingDestination;
import com.selvalix.obsensor.types.SensorType;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One simulated EGO per process. Its state is shared by every handle and outlives them, so a
 * reconnect finds a recording still running. Settings (system properties, read when a handle is
 * made): ego.camera.ip (default 192.0.2.10), ego.camera.model (SELVALIX-EGO-2, or SELVALIX-EGO-4
 * with four channels), ego.camera.serial (SX2E0001024), ego.camera.firmware (1.4.2). The static
 * accessors at the end let a run read what the app did to the camera.
 */
public class Device implements AutoCloseable {
    static final int PORT = 8090;
    private static final int VENDOR_ID = 0x2bc5;
    private static final long STORAGE_FREE_BYTES = 32L << 30;
    private static final Map<DeviceProperty, PermissionType> PROPERTIES = Map.of(
            DeviceProperty.OB_STRUCT_CUSTOM_METADATA_JSON, PermissionType.OB_PERMISSION_WRITE,
            DeviceProperty.OB_PROP_DEVICE_AUDIO_OUTPUT_ENABLE_BOOL,
            PermissionType.OB_PERMISSION_READ_WRITE);
    /** Delivers state reports and recording results in order, off the caller's thread. */
    private static final ExecutorService EVENTS = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "SimulatedEgoEvents");
        thread.setDaemon(true);
        return thread;
    });

    private static final Object LOCK = new Object();
    private static EgoWorkState workState = EgoWorkState.READY;
    private static String metadata;
    private static long hostTimeSync;
    private static boolean audioOutput;
    private static long sequence;
    private static long recordingStart;
    private static long recordingMs;
    private static int recordings;
    private static boolean holding;
    private static final List<Runnable> held = new ArrayList<>();

    private final DeviceInfo info;
    private final String ipAddress;
    private final List<SensorType> sensors;
    private volatile EgoStateCallback stateCallback;
    private volatile EgoRecordingResultCallback recordingResultCallback;

    Device(String ip, int port) {
        String model = System.getProperty("ego.camera.model", "SELVALIX-EGO-2");
        int productId;
        switch (model) {
            case "SELVALIX-EGO-2":
                productId = 0x1201;
                sensors = List.of(SensorType.COLOR_LEFT, SensorType.COLOR_RIGHT);
                break;
            case "SELVALIX-EGO-4":
                productId = 0x1204;
                sensors = List.of(SensorType.values());
                break;
            default:
                throw new OBException("Unknown ego.camera.model " + model);
        }
        info = new DeviceInfo(VENDOR_ID, productId, "Ethernet",
                System.getProperty("ego.camera.serial", "SX2E0001024"),
                System.getProperty("ego.camera.firmware", "1.4.2"), ip + ":" + port);
        ipAddress = ip;
    }

    static String cameraAddress() {
        return System.getProperty("ego.camera.ip", "192.0.2.10");
    }

    public DeviceInfo getInfo() {
        return info;
    }

    public EgoStateReport getEgoState() {
        synchronized (LOCK) {
            return report();
        }
    }

    /** Sets the camera clock from the host's. */
    public void timerSyncWithHost() {
        synchronized (LOCK) {
            hostTimeSync = System.currentTimeMillis();
        }
    }

    /** Reads the file at once; it must hold a JSON object, which the camera keeps. */
    public void setCustomMetadataFromJsonFile(String path) {
        String json;
        try {
            json = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
            new JSONObject(json);
        } catch (IOException | JSONException e) {
            throw new OBException("Cannot write custom metadata from " + path + ": " + e.getMessage());
        }
        synchronized (LOCK) {
            metadata = json;
        }
    }

    /** True when the camera has the property with at least the asked permission. */
    public boolean isPropertySupported(DeviceProperty property, PermissionType permission) {
        PermissionType granted = PROPERTIES.get(property);
        return granted != null && (permission == PermissionType.OB_PERMISSION_ANY
                || (granted.value() & permission.value()) == permission.value());
    }

    public void setPropertyValueB(DeviceProperty property, boolean value) {
        if (property != DeviceProperty.OB_PROP_DEVICE_AUDIO_OUTPUT_ENABLE_BOOL) {
            throw new OBException("Property " + property + " is not a writable bool");
        }
        synchronized (LOCK) {
            audioOutput = value;
        }
    }

    /** Receives each state change on the event thread; null stops delivery. */
    public void setEgoStateCallback(EgoStateCallback callback) {
        stateCallback = callback;
    }

    /** Receives each saved recording on the event thread; null stops delivery. */
    public void setEgoRecordingResultCallback(EgoRecordingResultCallback callback) {
        recordingResultCallback = callback;
    }

    /**
     * START from READY or RECORD_SAVED records at once (RECORDING). STOP from RECORDING goes to
     * SAVING, then on the event thread to RECORD_SAVED with a recording result. The camera records
     * to its SD card only; anything else throws.
     */
    public void controlRecording(RecordingAction action, RecordingDestination destination) {
        if (destination != RecordingDestination.OB_RECORDING_DESTINATION_SD_CARD) {
            throw new OBException("The EGO records to its SD card only");
        }
        EgoStateReport report;
        synchronized (LOCK) {
            if (action == RecordingAction.OB_RECORDING_ACTION_START) {
                if (workState != EgoWorkState.READY && workState != EgoWorkState.RECORD_SAVED) {
                    throw new OBException("Cannot start recording while " + workState);
                }
                workState = EgoWorkState.RECORDING;
                recordingStart = System.nanoTime();
            } else {
                if (workState != EgoWorkState.RECORDING) {
                    throw new OBException("Cannot stop recording while " + workState);
                }
                recordingMs = (System.nanoTime() - recordingStart) / 1_000_000L;
                workState = EgoWorkState.SAVING;
            }
            report = report();
        }
        deliver(() -> {
            EgoStateCallback callback = stateCallback;
            if (callback != null) callback.onEgoState(report);
        });
        if (action == RecordingAction.OB_RECORDING_ACTION_STOP) deliver(this::save);
    }

    private static void deliver(Runnable event) {
        synchronized (LOCK) {
            if (holding) {
                held.add(event);
                return;
            }
        }
        EVENTS.execute(event);
    }

    private void save() {
        EgoRecordingResult result;
        synchronized (LOCK) {
            // A reset while saving drops the recording.
            if (workState != EgoWorkState.SAVING) return;
            workState = EgoWorkState.RECORD_SAVED;
            List<String> parts = new ArrayList<>();
            for (SensorType sensor : sensors) parts.add(sensor.name() + ".mp4");
            result = new EgoRecordingResult(report(),
                    String.format(Locale.ROOT, "/sdcard/EGO/REC_%04d", ++recordings), parts, true, true);
        }
        EgoStateCallback state = stateCallback;
        if (state != null) state.onEgoState(result.getState());
        EgoRecordingResultCallback saved = recordingResultCallback;
        if (saved != null) saved.onEgoRecordingResult(result);
    }

    /** Called with LOCK held. The duration is the running or the last recording's. */
    private static EgoStateReport report() {
        long duration = workState == EgoWorkState.RECORDING
                ? (System.nanoTime() - recordingStart) / 1_000_000L : recordingMs;
        return new EgoStateReport(1, ++sequence, workState.value(),
                EgoStateFlag.STORAGE_PRESENT.value() | EgoStateFlag.WIFI_CONNECTED.value(), 0,
                STORAGE_FREE_BYTES, duration, workState != EgoWorkState.READY);
    }

    List<SensorType> sensors() {
        return sensors;
    }

    String ipAddress() {
        return ipAddress;
    }

    /** Stops callbacks to this handle; the camera itself runs on. */
    @Override
    public void close() {
        stateCallback = null;
        recordingResultCallback = null;
    }

    /** The JSON the app last wrote with setCustomMetadataFromJsonFile, or null before any write. */
    public static String customMetadata() {
        synchronized (LOCK) {
            return metadata;
        }
    }

    /** READY at first, RECORDING after a start, SAVING and then RECORD_SAVED after a stop. */
    public static EgoWorkState workState() {
        synchronized (LOCK) {
            return workState;
        }
    }

    /** Host time (System.currentTimeMillis) at the last timerSyncWithHost, or 0 before any. */
    public static long hostTimeSyncMillis() {
        synchronized (LOCK) {
            return hostTimeSync;
        }
    }

    /** The OB_PROP_DEVICE_AUDIO_OUTPUT_ENABLE_BOOL value, false at first. */
    public static boolean audioOutputEnabled() {
        synchronized (LOCK) {
            return audioOutput;
        }
    }

    /**
     * While on, the camera's state reports and recording results wait, as on a link that has
     * stalled (a stop stays SAVING); off delivers the held ones in order.
     */
    public static void holdEvents(boolean hold) {
        List<Runnable> release;
        synchronized (LOCK) {
            holding = hold;
            release = hold ? List.of() : new ArrayList<>(held);
            if (!hold) held.clear();
        }
        release.forEach(EVENTS::execute);
    }

    /** Back to the camera as it starts: READY, no metadata, no time sync, audio output off. */
    public static void resetSimulation() {
        synchronized (LOCK) {
            workState = EgoWorkState.READY;
            metadata = null;
            hostTimeSync = 0;
            audioOutput = false;
            recordingMs = 0;
            holding = false;
            held.clear();
        }
    }
}

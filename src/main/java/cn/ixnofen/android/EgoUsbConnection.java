/*
 * Defines the contract for a connection to an EGO capture device and the value types that cross
 * it. Callers observe state through immutable Snapshot values pushed to a registered listener or
 * read with snapshot(), and request work through fire-and-forget methods such as discover() and
 * connect(). The preview, binding and recording methods report through a per-call listener, and
 * their defaults answer at once with a FAILED or UNKNOWN result. create() picks an implementation,
 * and unavailable() supplies one that does nothing.
 */
package cn.ixnofen.android;

import android.content.Context;
import android.view.Surface;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

interface EgoUsbConnection extends AutoCloseable {

    /**
     * Model code filled in by the shorter constructors of Candidate and Connected when the caller
     * gives none.
     */
    String MODEL_CODE = "SELVALIX-EGO-2";

    enum Operation {
        IDLE, SEARCHING, CONNECTING, DISCONNECTING,
        CHECKING_TASK, WRITING_TASK, PREVIEWING, RECORDING_COMMAND
    }

    record Candidate(String id, String name, String serial, String modelCode) {
        Candidate(String id, String name, String serial) {
            this(id, name, serial, MODEL_CODE);
        }
    }

    /**
     * The four-argument constructor sets address to an empty string; both shorter constructors set
     * modelCode to MODEL_CODE.
     */
    record Connected(
            String id,
            String name,
            String serial,
            String firmware,
            String address,
            String modelCode
    ) {
        Connected(String id, String name, String serial, String firmware) {
            this(id, name, serial, firmware, "", MODEL_CODE);
        }

        Connected(
                String id,
                String name,
                String serial,
                String firmware,
                String address
        ) {
            this(id, name, serial, firmware, address, MODEL_CODE);
        }
    }

    record Snapshot(
            List<Candidate> devices,
            Connected connected,
            Operation operation,
            String message
    ) {

        /**
         * Starting state with no devices, a null connected device, IDLE and an empty message, so
         * readers must allow connected to be null.
         */
        static final Snapshot EMPTY = new Snapshot(
                Collections.emptyList(),
                null,
                Operation.IDLE,
                ""
        );

        /**
         * Copies devices into a new list and wraps it read-only, so later changes to the caller's
         * list never reach the snapshot; a null list throws NullPointerException here.
         */
        public Snapshot {
            devices = Collections.unmodifiableList(new ArrayList<>(devices));
        }
    }

    /**
     * Status carried by BindingResult from checkCaptureDevice and writeCaptureBinding; the default
     * bodies of both report FAILED.
     */
    enum BindingStatus { READY, WRITTEN, FAILED, UNKNOWN }

    record PreviewTarget(String channel, Surface surface) {}

    enum RecordingStatus { IDLE, RECORDING, SAVING, SAVED, FAILED, UNKNOWN }

    record BindingResult(BindingStatus status, String message) {}
    record PreviewStatus(String channel, boolean running, String message) {}
    record RecordingResult(RecordingStatus status, String message) {}

    /**
     * Delegates to the factory, which returns unavailable() unless the device lists an arm64-v8a
     * or armeabi-v7a ABI.
     */
    static EgoUsbConnection create(Context context) {
        return EgoUsbConnectionFactory.create(context);
    }

    /** 不支持设备时的空实现：始终不可用，所有操作均不执行。 */
    static EgoUsbConnection unavailable() {
        // Overrides only the abstract methods, so the default methods still run: for example
        // checkCaptureDevice calls its listener with FAILED. Because listeners are ignored,
        // snapshot() stays EMPTY.
        return new EgoUsbConnection() {
            @Override public boolean isAvailable() { return false; }
            @Override public Snapshot snapshot() { return Snapshot.EMPTY; }
            @Override public void setListener(Consumer<Snapshot> listener) { }
            @Override public void clearListener(Consumer<Snapshot> listener) { }
            @Override public void discover() { }
            @Override public void connectByIp(String ipAddress) { }
            @Override public void connect(String deviceId) { }
            @Override public void disconnect() { }
            @Override public void reset() { }
            @Override public void close() { }
        };
    }

    boolean isAvailable();
    Snapshot snapshot();
    void setListener(Consumer<Snapshot> listener);
    void clearListener(Consumer<Snapshot> listener);
    void discover();
    void connectByIp(String ipAddress);
    void connect(String deviceId);
    void disconnect();
    void reset();

    /**
     * Each listener-taking default below calls the listener exactly once, on the calling thread,
     * before returning, so a null listener throws NullPointerException.
     */
    default String selectedModelCode() { return ""; }
    default void startPreview(
            String expectedSerial, List<PreviewTarget> targets, Consumer<PreviewStatus> listener
    ) {
        listener.accept(new PreviewStatus("", false, "当前版本未集成设备实时预览组件。"));
    }
    /**
     * Runs the no-argument stopPreview and then the completion synchronously, so an implementation
     * that overrides only the no-argument form still gets completion callbacks.
     */
    default void stopPreview(Runnable completion) { stopPreview(); completion.run(); }
    default void stopPreview() { }
    default void checkCaptureDevice(String expectedSerial, Consumer<BindingResult> listener) {
        listener.accept(new BindingResult(BindingStatus.FAILED, "当前版本未集成 EGO 连接组件。"));
    }
    default void writeCaptureBinding(
            String expectedSerial, String metadataJson, Instant windowEnd,
            Consumer<BindingResult> listener
    ) {
        listener.accept(new BindingResult(BindingStatus.FAILED, "当前版本未集成 EGO 连接组件。"));
    }
    default void startRecording(String expectedSerial, Consumer<RecordingResult> listener) {
        listener.accept(new RecordingResult(RecordingStatus.FAILED, "当前版本无法遥控设备录制。"));
    }
    /**
     * By default every model code is rejected by returning false.
     */
    default boolean selectModel(String modelCode) { return false; }
    default void stopRecording(String expectedSerial, Consumer<RecordingResult> listener) {
        listener.accept(new RecordingResult(RecordingStatus.FAILED, "当前版本无法遥控设备停录，请使用设备实体键。"));
    }
    default void queryRecording(String expectedSerial, Consumer<RecordingResult> listener) {
        listener.accept(new RecordingResult(RecordingStatus.UNKNOWN, "当前版本无法查询设备录制状态。"));
    }
    /**
     * Redeclared without AutoCloseable's throws clause, so try-with-resources and direct callers
     * need not handle a checked Exception.
     */
    @Override void close();
}

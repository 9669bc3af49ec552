package com.selvalix.obsensor;

/**
 * Handle to a running export that lets callers cancel it and query its state.
 */
public interface FirmwareLogExportTask {
    void cancel();
    boolean isCancelled();
    boolean isDone();
}

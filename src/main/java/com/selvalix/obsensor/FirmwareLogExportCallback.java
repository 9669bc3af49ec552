/*
 * Listener for a firmware log export with separate progress, success and failure callbacks.
 */
package com.selvalix.obsensor;

public interface FirmwareLogExportCallback {
    void onProgress(FirmwareLogExportProgress progress);
    void onSuccess(FirmwareLogExportResult result);
    void onFailure(FirmwareLogExportException error);
}

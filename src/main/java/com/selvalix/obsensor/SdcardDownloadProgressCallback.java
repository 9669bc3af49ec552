/*
 * Callback through which SdcardDownloadProgress snapshots are handed to a listener.
 */
package com.selvalix.obsensor;

public interface SdcardDownloadProgressCallback {

    void onProgress(SdcardDownloadProgress progress);
}

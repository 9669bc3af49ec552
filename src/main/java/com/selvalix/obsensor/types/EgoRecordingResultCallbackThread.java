package com.selvalix.obsensor.types;

/**
 * @brief Recording result callback delivery thread.
 */
public enum EgoRecordingResultCallbackThread {
    /**
     * Constant names the thread recording result callbacks are delivered on.
     */
    SDK_WORKER,
    MAIN
}

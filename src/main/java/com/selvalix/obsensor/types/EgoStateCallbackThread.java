package com.selvalix.obsensor.types;

/**
 * @brief Device state callback delivery thread.
 */
public enum EgoStateCallbackThread {
    /**
     * Constant names the thread device state callbacks are delivered on.
     */
    SDK_WORKER,
    MAIN
}

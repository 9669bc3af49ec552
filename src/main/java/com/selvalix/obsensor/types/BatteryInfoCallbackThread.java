package com.selvalix.obsensor.types;

/**
 * @brief Date type of Battery info callback thread mode.
 */
public enum BatteryInfoCallbackThread {
    /**
     * Constant names the thread battery info callbacks are delivered on.
     */
    SDK_WORKER,
    MAIN
}

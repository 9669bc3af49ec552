package com.selvalix.obsensor.types;

/**
 * @brief Direction key callback delivery thread.
 */
public enum DirectionKeyCallbackThread {
    /**
     * Constant names the thread direction key callbacks are delivered on.
     */
    SDK_WORKER,
    MAIN
}

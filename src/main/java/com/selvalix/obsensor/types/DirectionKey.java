/*
 * Identifies device keys by integer code, with no constants for codes 9 to 19.
 */
package com.selvalix.obsensor.types;

/** @brief Direction/power key identifiers exposed by the SDK. */
public enum DirectionKey {
    UNKNOWN(-1),
    NONE(0),
    MIDDLE(1),
    LEFT(2),
    RIGHT(3),
    TOP(4),
    BOTTOM(5),
    POWER(6),
    VOLUME_UP(7),
    VOLUME_DOWN(8),
    WIFI_HANDLE_START(20),
    WIFI_HANDLE_RESET(21);

    private final int value;

    DirectionKey(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    /**
     * Never returns null: any undeclared code, for example 9, yields UNKNOWN, so callers that need
     * the original code must keep it separately.
     */
    public static DirectionKey fromValue(int value) {
        for (DirectionKey key : values()) {
            if (key.value == value) {
                return key;
            }
        }
        return UNKNOWN;
    }
}

/*
 * Maps key event status codes to press kinds; fromValue returns UNKNOWN for any undeclared code,
 * for example 4, and -1 also decodes to UNKNOWN, so the two cases look the same.
 */
package com.selvalix.obsensor.types;

/** @brief Raw status value carried by direction/power key events. */
public enum DirectionKeyStatus {
    UNKNOWN(-1),
    NONE(0),
    SHORT_PRESS(1),
    LONG_PRESS(2),
    DOUBLE_PRESS(3);

    private final int value;

    DirectionKeyStatus(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    public static DirectionKeyStatus fromValue(int value) {
        for (DirectionKeyStatus status : values()) {
            if (status.value == value) {
                return status;
            }
        }
        return UNKNOWN;
    }
}

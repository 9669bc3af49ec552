/*
 * Lists recording session states with codes 0 to 4. fromValue turns a code into its state and
 * rejects any code it does not know.
 */
package com.selvalix.obsensor.types;

public enum RecordingSessionStatus {
    NOT_STARTED(0),
    RECORDING(1),
    STOPPED(2),
    ABNORMAL(3),
    NOT_FOUND(4);

    private final int value;

    RecordingSessionStatus(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    /**
     * Unlike the other lookups in these types, an unmatched code throws instead of returning null
     * or a default. For example, fromValue(7) throws and names 7 in the message.
     */
    public static RecordingSessionStatus fromValue(int value) {
        for (RecordingSessionStatus status : values()) {
            if (status.value == value) {
                return status;
            }
        }
        throw new IllegalArgumentException("Unsupported recording session status: " + value);
    }
}

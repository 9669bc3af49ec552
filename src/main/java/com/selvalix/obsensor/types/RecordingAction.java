/*
 * Maps the stop and start recording commands to codes 0 and 1, and back again.
 */
package com.selvalix.obsensor.types;

public enum RecordingAction {
    OB_RECORDING_ACTION_STOP(0),
    OB_RECORDING_ACTION_START(1);


    private final int mValue;

    RecordingAction(int value) {
        mValue = value;
    }

    public int value() {
        return mValue;
    }

    /**
     * Only codes 0 and 1 match. Any other code, such as 2, returns null, so callers must check for
     * null.
     */
    public static RecordingAction get(int value) {
        for (RecordingAction type : values()) {
            if (type.value() == value) {
                return type;
            }
        }
        return null;
    }
}

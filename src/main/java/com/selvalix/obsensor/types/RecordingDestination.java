/*
 * Maps the recording target, SD card or host, to codes 0 and 1, and back again.
 */
package com.selvalix.obsensor.types;

public enum RecordingDestination {
    OB_RECORDING_DESTINATION_SD_CARD(0),
    OB_RECORDING_DESTINATION_HOST(1);


    private final int mValue;

    RecordingDestination(int value) {
        mValue = value;
    }

    public int value() {
        return mValue;
    }

    /**
     * Returns null rather than throwing when the code is neither 0 nor 1, for example -1.
     */
    public static RecordingDestination get(int value) {
        for (RecordingDestination type : values()) {
            if (type.value() == value) {
                return type;
            }
        }
        return null;
    }
}

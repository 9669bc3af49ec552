/*
 * Maps firmware recording MCAP topic kinds (colour streams, accelerometer, gyroscope, audio) to
 * the integer codes 0 to 7 and back.
 */
package com.selvalix.obsensor.types;

public enum OBFwRecordingMcapTopicType {
    COLOR(0),
    COLOR_LEFT(1),
    COLOR_RIGHT(2),
    COLOR_SIDE_LEFT(3),
    COLOR_SIDE_RIGHT(4),
    ACCEL(5),
    GYRO(6),
    AUDIO(7);

    private final int mValue;

    OBFwRecordingMcapTopicType(int value) {
        mValue = value;
    }

    public int value() {
        return mValue;
    }

    /**
     * Scans every constant for an exact code match and returns null, not an exception, for any
     * code outside 0 to 7, such as 8.
     */
    public static OBFwRecordingMcapTopicType get(int value) {
        for (OBFwRecordingMcapTopicType type : values()) {
            if (type.value() == value) {
                return type;
            }
        }
        return null;
    }
}

/*
 * Maps the UVC backend choice (automatic, libuvc or v4l2) to codes 0 to 2, and back again.
 */
package com.selvalix.obsensor.types;

public enum UvcBackendType {
    /**
     * Automatically select.
     */
    OB_UVC_BACKEND_TYPE_AUTO(0),
    /**
     * Using libuvc backend.
     */
    OB_UVC_BACKEND_TYPE_LIBUVC(1),
    /**
     * Using v4l2 backend.
     */
    OB_UVC_BACKEND_TYPE_V4L2(2),

    ;
    private final int mValue;

    UvcBackendType(int value) {
        mValue = value;
    }

    public int value() {
        return mValue;
    }

    public static UvcBackendType get(int value) {
        for (UvcBackendType type : values()) {
            if (type.value() == value) {
                return type;
            }
        }
        // An unknown code falls back to automatic selection instead of null. For example, get(5)
        // returns OB_UVC_BACKEND_TYPE_AUTO, just as get(0) does.
        return OB_UVC_BACKEND_TYPE_AUTO;
    }
}

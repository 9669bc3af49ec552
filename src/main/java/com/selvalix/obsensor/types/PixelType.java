package com.selvalix.obsensor.types;

public enum PixelType {
    /**
     * Unknown pixel type
     */
    UNKNOWN(-1),
    /**
     * Depth value in depth format
     */
    DEPTH(0),
    /**
     * Inverse depth value in disp level format
     */
    DISPARITY(2),
    /**
     * Raw phase in depth format
     */
    RAW_PHASE(3),

    ;
    private final int mValue;

    PixelType(int value) {
        mValue = value;
    }

    public int value() {
        return mValue;
    }

    /**
     * Unmatched codes fall back to UNKNOWN instead of null. Code 1 has no constant, so it also
     * maps to UNKNOWN.
     */
    public static PixelType get(int value) {
        for (int i = 0; i < values().length; i++) {
            if (values()[i].value() == value) {
                return values()[i];
            }
        }
        return UNKNOWN;
    }
}

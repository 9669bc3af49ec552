/*
 * Maps the four edge noise filter types to codes 0 to 3; get walks the constants in order and
 * returns null for codes outside that range, so callers must handle a null result.
 */
package com.selvalix.obsensor.types;

/**
 * @brief Edge noise removal filter type
 */
public enum EdgeNoiseRemovalType {
    MG_FILTER(0),
    MGH_FILTER(1),
    MGA_FILTER(2),
    MGC_FILTER(3);

    private final int mValue;

    EdgeNoiseRemovalType(int value) {
        this.mValue = value;
    }

    public int value() {
        return mValue;
    }

    public static EdgeNoiseRemovalType get(int value) {
        for (int i = 0;i < EdgeNoiseRemovalType.values().length ;i++) {
            if (EdgeNoiseRemovalType.values()[i].value() == value) {
                return EdgeNoiseRemovalType.values()[i];
            }
        }
        return null;

    }
}

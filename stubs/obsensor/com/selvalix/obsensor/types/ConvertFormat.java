// Stand-in for the camera SDK's ConvertFormat: conversions a FormatConvertFilter can be set to, not the vendor's code.
package com.selvalix.obsensor.types;

public enum ConvertFormat {
    YUYV_TO_RGB(0),
    NV12_TO_RGB(1),
    MJPG_TO_RGB(2);

    private final int mValue;

    ConvertFormat(int value) {
        mValue = value;
    }

    public int value() {
        return mValue;
    }
}

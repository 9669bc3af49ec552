/*
 * Gives a download target, local or URL, a fixed integer code, 0 or 1.
 */
package com.selvalix.obsensor.types;

public enum SdcardDownloadDestination {
    LOCAL(0),
    URL(1),

    ;

    private final int mValue;

    SdcardDownloadDestination(int value) {
        mValue = value;
    }

    public int value() {
        return mValue;
    }
}

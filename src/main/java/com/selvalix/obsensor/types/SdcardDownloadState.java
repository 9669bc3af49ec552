/*
 * Maps SD card download states to codes 0 to 9: transferring, done, cancelled, or one of several
 * failure kinds.
 */
package com.selvalix.obsensor.types;

public enum SdcardDownloadState {
    TRANSFERRING(0),
    DONE(1),
    FAILED(2),
    CANCELLED(3),
    FAILED_NOT_FOUND(4),
    FAILED_TIMEOUT(5),
    FAILED_NETWORK(6),
    FAILED_SERVER(7),
    FAILED_BUSY(8),
    FAILED_CAMERA_STREAMING(9);

    private final int mValue;

    SdcardDownloadState(int value) {
        mValue = value;
    }

    public int value() {
        return mValue;
    }

    /**
     * An unknown code, such as 10, falls back to FAILED. After the lookup it can no longer be told
     * apart from a real generic failure, which is code 2.
     */
    public static SdcardDownloadState get(int value) {
        for (SdcardDownloadState state : values()) {
            if (state.value() == value) {
                return state;
            }
        }
        return FAILED;
    }
}

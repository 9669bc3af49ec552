/*
 * Immutable snapshot of one SD card download report, holding its state, file name, percent and
 * Base64 MD5 text, all set once and read through getters.
 */
package com.selvalix.obsensor;

import com.selvalix.obsensor.types.SdcardDownloadState;

public final class SdcardDownloadProgress {

    private final SdcardDownloadState mState;
    private final String              mFileName;
    private final int                 mPercent;
    private final String              mMd5Base64;

    public SdcardDownloadProgress(int state, String fileName, int percent, String md5Base64) {
        // The raw int state is converted to the enum here, so only the enum form is stored.
        mState = SdcardDownloadState.get(state);
        mFileName = fileName;
        mPercent = percent;
        mMd5Base64 = md5Base64;
    }

    public SdcardDownloadState getState() {
        return mState;
    }

    public String getFileName() {
        return mFileName;
    }

    public int getPercent() {
        return mPercent;
    }

    public String getMd5Base64() {
        return mMd5Base64;
    }
}

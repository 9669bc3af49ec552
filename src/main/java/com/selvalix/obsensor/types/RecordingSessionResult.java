/*
 * Combines a recording session's file-exists flag, its duration and its integer status code. The
 * status is decoded only when it is requested.
 */
package com.selvalix.obsensor.types;

/**
 * Aggregated recording session result.
 */
public final class RecordingSessionResult {
    private final boolean fileExists;
    private final long recordingDuration;
    /**
     * Kept as the raw integer so that the constructor never fails on a status code the enum does
     * not know.
     */
    private final int rawRecordingStatus;

    public RecordingSessionResult(boolean fileExists, long recordingDuration, int rawRecordingStatus) {
        this.fileExists = fileExists;
        this.recordingDuration = recordingDuration;
        this.rawRecordingStatus = rawRecordingStatus;
    }

    public boolean isFileExists() {
        return fileExists;
    }

    public long getRecordingDuration() {
        return recordingDuration;
    }

    /**
     * Decodes again on each call through fromValue. That method throws IllegalArgumentException
     * for codes outside 0 to 4, such as 5, so getRawRecordingStatus is the way to read such codes
     * without an exception.
     */
    public RecordingSessionStatus getRecordingStatus() {
        return RecordingSessionStatus.fromValue(rawRecordingStatus);
    }

    public int getRawRecordingStatus() {
        return rawRecordingStatus;
    }
}

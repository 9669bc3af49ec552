/*
 * Describes an SD card path: whether it exists, whether it is a directory, and its size. It can
 * also carry a recording duration in milliseconds, which counts only when the hasDuration flag is
 * set.
 */
package com.selvalix.obsensor.types;

/**
 * SDCard file metadata.
 */
public final class SdcardFileInfo {
    private final boolean mExists;
    private final boolean mDirectory;
    private final long mSize;
    /**
     * Tells whether mDurationMs holds a real value. When this is false, a duration of 0 means no
     * duration, not a zero-length recording.
     */
    private final boolean mHasDuration;
    private final long mDurationMs;

    /**
     * Delegates to the five-argument constructor with hasDuration false and a duration of 0, for
     * entries that have no duration.
     */
    public SdcardFileInfo(boolean exists, boolean directory, long size) {
        this(exists, directory, size, false, 0);
    }

    public SdcardFileInfo(boolean exists, boolean directory, long size, boolean hasDuration, long durationMs) {
        mExists = exists;
        mDirectory = directory;
        mSize = size;
        mHasDuration = hasDuration;
        mDurationMs = durationMs;
    }

    public boolean exists() {
        return mExists;
    }

    public boolean isDirectory() {
        return mDirectory;
    }

    public long getSize() {
        return mSize;
    }

    public boolean hasDuration() {
        return mHasDuration;
    }

    /**
     * Meaningful only when hasDuration() returns true. Otherwise it returns whatever value was
     * passed in, 0 when the three-argument constructor is used.
     */
    public long getDurationMs() {
        return mDurationMs;
    }
}

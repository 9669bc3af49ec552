/*
 * Describes one item of an SD card directory listing: its name, whether it is a directory, and its
 * size, all fixed at construction.
 */
package com.selvalix.obsensor.types;

/**
 * One entry from an SDCard directory listing.
 */
public final class SdcardFileEntry {
    private final String mName;
    private final boolean mDirectory;
    private final long mSize;

    /**
     * Values are stored as given. No check ties size to the directory flag, and a null name is not
     * rejected.
     */
    public SdcardFileEntry(String name, boolean directory, long size) {
        mName = name;
        mDirectory = directory;
        mSize = size;
    }

    public String getName() {
        return mName;
    }

    public boolean isDirectory() {
        return mDirectory;
    }

    public long getSize() {
        return mSize;
    }
}

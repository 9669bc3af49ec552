/*
 * Holds a 12-byte TF card capacity record made of a status word and two float capacities. A caller
 * fills the array returned by getBytes and then calls parseBytes, which passes this object and
 * that same array to StructParser so the annotated fields can be set from their offsets.
 */
package com.selvalix.obsensor.types;

import com.selvalix.obsensor.ByteConversion;

public class TFCardCapacity implements ByteConversion {
    /**
     * Equals three 4-byte fields at offsets 0, 4 and 8 (4 + 4 + 4 = 12).
     */
    private static final int BYTE_SIZE = 12;

    /**
     * Kept as a long, though only 4 bytes at offset 0 describe it.
     */
    @StructField(offset = 0, size = 4)
    private long tfCardStatus;
    @StructField(offset = 4, size = 4)
    private float totalCapacity;
    @StructField(offset = 8, size = 4)
    private float remainCapacity;

    private byte[] mBytes;

    public long getTfCardStatus() {
        return tfCardStatus;
    }

    /**
     * Only a status of exactly 1 counts as inserted. Any other value, including the default 0
     * before parsing, gives false.
     */
    public boolean isInserted() {
        return tfCardStatus == 1;
    }

    public float getTotalCapacity() {
        return totalCapacity;
    }

    public float getRemainCapacity() {
        return remainCapacity;
    }

    @Override
    public byte[] getBytes() {
        // The array is created on first use and then reused, so every call returns the same
        // buffer. That is why bytes written by a caller are the ones parseBytes later reads.
        if (mBytes == null) {
            mBytes = new byte[BYTE_SIZE];
        }
        return mBytes;
    }

    @Override
    public boolean parseBytes() {
        // Returns whatever StructParser reports. Calling it before filling the buffer parses a
        // fresh all-zero array.
        return StructParser.parseBytes(this, getBytes());
    }

    @Override
    public String toString() {
        return "TFCardCapacity{" +
                "tfCardStatus=" + tfCardStatus +
                ", totalCapacity=" + totalCapacity +
                ", remainCapacity=" + remainCapacity +
                '}';
    }
}

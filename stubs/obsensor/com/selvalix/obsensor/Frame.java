// Stand-in for the camera SDK's Frame: one frame of a simulated stream, holding its own bytes, not the vendor's code.
package com.selvalix.obsensor;

public class Frame implements AutoCloseable {
    private final byte[] data;
    private final long timeStampUs;

    Frame(byte[] data, long timeStampUs) {
        this.data = data;
        this.timeStampUs = timeStampUs;
    }

    public int getDataSize() {
        return data.length;
    }

    /** Copies as much of the frame as fits into dst and returns how many bytes were copied. */
    public int getData(byte[] dst) {
        int count = Math.min(dst.length, data.length);
        System.arraycopy(data, 0, dst, 0, count);
        return count;
    }

    /** Device time of the frame, in microseconds. */
    public long getTimeStampUs() {
        return timeStampUs;
    }

    /** The bytes are Java memory, so there is nothing to free. */
    @Override
    public void close() {
    }
}

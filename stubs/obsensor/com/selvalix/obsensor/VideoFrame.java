// Stand-in for the camera SDK's VideoFrame: a frame of a video stream, not the vendor's code.
package com.selvalix.obsensor;

public class VideoFrame extends Frame {
    VideoFrame(byte[] data, long timeStampUs) {
        super(data, timeStampUs);
    }

    /**
     * For frame kinds made from a native handle (RawPhaseFrame). The stand-in has no native frames,
     * so such a frame is empty.
     */
    VideoFrame(long handle) {
        super(new byte[0], 0L);
    }
}

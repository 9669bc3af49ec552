// Stand-in for the camera SDK's FrameSet: the frames a simulated pipeline hands out at once, not the vendor's code.
package com.selvalix.obsensor;

import com.selvalix.obsensor.types.FrameType;

import java.util.Map;

public class FrameSet implements AutoCloseable {
    private final Map<FrameType, Frame> frames;

    FrameSet(Map<FrameType, Frame> frames) {
        this.frames = frames;
    }

    /** The set's frame of that type, or null when the set has none. */
    public Frame getFrame(FrameType type) {
        return frames.get(type);
    }

    /** The frames are Java memory, so there is nothing to free. */
    @Override
    public void close() {
    }
}

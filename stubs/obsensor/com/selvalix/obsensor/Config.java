// Stand-in for the camera SDK's Config: the streams a simulated pipeline is started with, not the vendor's code.
package com.selvalix.obsensor;

import com.selvalix.obsensor.types.FrameAggregateOutputMode;

import java.util.ArrayList;
import java.util.List;

public class Config implements AutoCloseable {
    private final List<StreamProfile> streams = new ArrayList<>();

    /**
     * The simulated pipeline hands out each frame in a set of its own, which is the one mode the
     * enum offers, so there is nothing to change.
     */
    public void setFrameAggregateOutputMode(FrameAggregateOutputMode mode) {
    }

    public void enableStream(StreamProfile profile) {
        streams.add(profile);
    }

    List<StreamProfile> streams() {
        return streams;
    }

    /** The config is Java memory, so there is nothing to free. */
    @Override
    public void close() {
    }
}

// Stand-in for the camera SDK's StreamProfile: one way a simulated sensor can stream, not the vendor's code.
package com.selvalix.obsensor;

import com.selvalix.obsensor.types.Format;
import com.selvalix.obsensor.types.StreamType;

public class StreamProfile implements AutoCloseable {
    private final StreamType type;
    private final Format format;

    StreamProfile(StreamType type, Format format) {
        this.type = type;
        this.format = format;
    }

    public Format getFormat() {
        return format;
    }

    /** This profile seen as a profile of the given stream; it must be that stream's. */
    public StreamProfile as(StreamType streamType) {
        if (streamType != type) {
            throw new OBException("Profile of " + type + " is not a " + streamType + " profile");
        }
        return this;
    }

    StreamType type() {
        return type;
    }

    /** The profile is Java memory, so there is nothing to free. */
    @Override
    public void close() {
    }
}

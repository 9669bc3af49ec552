// Stand-in for the camera SDK's StreamProfileList: a simulated sensor's profiles, not the vendor's code.
package com.selvalix.obsensor;

import java.util.List;

public class StreamProfileList implements AutoCloseable {
    private final List<StreamProfile> profiles;

    StreamProfileList(List<StreamProfile> profiles) {
        this.profiles = profiles;
    }

    public int getCount() {
        return profiles.size();
    }

    public StreamProfile getProfile(int index) {
        return profiles.get(index);
    }

    /** The list is Java memory, so there is nothing to free. */
    @Override
    public void close() {
    }
}

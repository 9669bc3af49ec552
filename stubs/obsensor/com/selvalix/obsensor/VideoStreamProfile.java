// Stand-in for the camera SDK's VideoStreamProfile: a video profile with size and rate, not the vendor's code.
package com.selvalix.obsensor;

import com.selvalix.obsensor.types.Format;
import com.selvalix.obsensor.types.StreamType;

public class VideoStreamProfile extends StreamProfile {
    private final int width;
    private final int height;
    private final int fps;

    VideoStreamProfile(StreamType type, Format format, int width, int height, int fps) {
        super(type, format);
        this.width = width;
        this.height = height;
        this.fps = fps;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFps() {
        return fps;
    }
}

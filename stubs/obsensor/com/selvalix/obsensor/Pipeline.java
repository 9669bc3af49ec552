// Stand-in for the camera SDK's Pipeline: synthetic H.264 streams of the simulated EGO, not the vendor's code.
package com.selvalix.obsensor;

import com.selvalix.obsensor.types.Format;
import com.selvalix.obsensor.types.FrameType;
import com.selvalix.obsensor.types.SensorType;
import com.selvalix.obsensor.types.StreamType;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Each started stream gives one frame per 1/fps seconds, in a frame set of its own: Annex-B H.264
 * with SPS, PPS and an IDR slice once a second (first frame included) and a non-IDR slice between.
 * The NAL units are small and synthetic, not decodable video. Frames are made on the caller's
 * thread in waitForFrameSet.
 */
public class Pipeline implements AutoCloseable {
    private static final byte[] SPS = {0, 0, 0, 1, 0x67, 0x42, (byte) 0xC0, 0x1F, (byte) 0x8C, 0x68};
    private static final byte[] PPS = {0, 0, 0, 1, 0x68, (byte) 0xCE, 0x3C, (byte) 0x80};

    private final Device device;
    private volatile List<Stream> streams;

    public Pipeline(Device device) {
        this.device = device;
    }

    /** H.264 at 1920x1080 and 1280x720, 30 fps, for each sensor the device has. */
    public StreamProfileList getStreamProfileList(SensorType sensor) {
        if (!device.sensors().contains(sensor)) {
            throw new OBException("The device has no sensor " + sensor);
        }
        StreamType type = StreamType.valueOf(sensor.name());
        return new StreamProfileList(List.of(
                new VideoStreamProfile(type, Format.H264, 1920, 1080, 30),
                new VideoStreamProfile(type, Format.H264, 1280, 720, 30)));
    }

    /** The simulated streams run on one clock, so their frames are in sync already. */
    public void enableFrameSync() {
    }

    public void start(Config config) {
        List<Stream> started = new ArrayList<>();
        long now = System.nanoTime();
        for (StreamProfile profile : config.streams()) {
            // Only the type and fps of each profile reach the stream. Width and height change
            // nothing, since every key frame carries the same SPS, whereas the SDK streams at the
            // chosen profile's size.
            started.add(new Stream(FrameType.valueOf(profile.type().name()),
                    ((VideoStreamProfile) profile).getFps(), now));
        }
        if (started.isEmpty()) {
            throw new OBException("No stream is enabled in the config");
        }
        streams = started;
    }

    /**
     * The next frame due, as a set of one, waiting for it up to timeoutMs; null when none is due by
     * then.
     */
    public FrameSet waitForFrameSet(long timeoutMs) {
        List<Stream> running = streams;
        if (running == null) {
            throw new OBException("The pipeline is not started");
        }
        Stream next = running.get(0);
        for (Stream stream : running) {
            if (stream.dueNanos < next.dueNanos) next = stream;
        }
        long wait = next.dueNanos - System.nanoTime();
        try {
            if (wait > timeoutMs * 1_000_000L) {
                Thread.sleep(timeoutMs);
                return null;
            }
            if (wait > 0) {
                Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
        return new FrameSet(Map.of(next.type, next.nextFrame()));
    }

    /**
     * Here stop only drops the stream list, so waitForFrameSet throws OBException until start runs
     * again, while the SDK's stop also halts the device's streams.
     */
    public void stop() {
        streams = null;
    }

    @Override
    public void close() {
        stop();
    }

    private static final class Stream {
        final FrameType type;
        final int fps;
        final long startNanos;
        long index;
        long dueNanos;

        Stream(FrameType type, int fps, long startNanos) {
            this.type = type;
            this.fps = fps;
            this.startNanos = startNanos;
            dueNanos = startNanos;
        }

        Frame nextFrame() {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            boolean key = index % fps == 0;
            if (key) {
                data.writeBytes(SPS);
                data.writeBytes(PPS);
            }
            // nal_unit_type 5 (IDR) or 1 (non-IDR); the payload bytes are never 0, so no start code
            // can appear inside a unit.
            data.writeBytes(new byte[] {0, 0, 0, 1, (byte) (key ? 0x65 : 0x41), (byte) 0x88});
            for (int i = 0; i < (key ? 64 : 16); i++) {
                data.write((int) ((index + type.ordinal() + i) % 255) + 1);
            }
            long timeStampUs = (startNanos + index * 1_000_000_000L / fps) / 1000L;
            index++;
            dueNanos = startNanos + index * 1_000_000_000L / fps;
            return new VideoFrame(data.toByteArray(), timeStampUs);
        }
    }
}

/*
 * Runs a live device preview. The constructor picks an encoded stream profile for each requested
 * target, enables those profiles in one config, and starts the pipeline with frame sync. Each
 * enabled frame type is paired with a decoder that draws to the target's surface. start() launches
 * a reader thread that polls frame sets, copies each channel's payload into a byte array, feeds it
 * to that channel's decoder, and then pumps every decoder. When the reader exits it releases the
 * pipeline and decoders and runs the end callback; stop() clears the running flag and waits for
 * the reader, or releases directly if the reader never started.
 */
package cn.ixnofen.android;

import android.util.Log;

import com.selvalix.obsensor.Config;
import com.selvalix.obsensor.Device;
import com.selvalix.obsensor.Frame;
import com.selvalix.obsensor.FrameSet;
import com.selvalix.obsensor.Pipeline;
import com.selvalix.obsensor.StreamProfile;
import com.selvalix.obsensor.StreamProfileList;
import com.selvalix.obsensor.types.Format;
import com.selvalix.obsensor.types.FrameAggregateOutputMode;
import com.selvalix.obsensor.types.FrameType;
import com.selvalix.obsensor.types.SensorType;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.function.Consumer;

final class SelvalixPreviewSession {
    private static final String TAG = "EgoLivePreview";
    /**
     * Per-frame payload cap of 8,388,608 bytes; frames that are larger, or that report zero or a
     * negative size, are skipped instead of allocated.
     */
    private static final int MAX_FRAME_BYTES = 8 * 1024 * 1024;
    private final Pipeline pipeline;
    private final List<Channel> channels = new ArrayList<>();
    private final Consumer<EgoUsbConnection.PreviewStatus> update;
    private final Runnable ended;
    /**
     * Volatile because stop() clears it from another thread while the reader checks it on every
     * loop.
     */
    private volatile boolean running;
    private Thread reader;

    SelvalixPreviewSession(
            Device device,
            List<EgoUsbConnection.PreviewTarget> targets,
            Consumer<EgoUsbConnection.PreviewStatus> update,
            Runnable ended) {
        pipeline = new Pipeline(device);
        this.update = update;
        this.ended = ended;
        // If anything below throws, the outer catch releases the pipeline and any decoders built
        // so far, then rethrows.
        try (Config config = new Config()) {
            List<SelvalixPreviewProfiles.Choice> choices =
                    SelvalixPreviewProfiles.choose(pipeline, targets);
            if (choices.isEmpty())
                throw new PreviewFailure("设备没有提供可用的 H.264 或 H.265 实时画面。");
            config.setFrameAggregateOutputMode(FrameAggregateOutputMode.OB_FRAME_AGGREGATE_OUTPUT_DISABLE);
            for (SelvalixPreviewProfiles.Choice choice : choices) {
                EgoUsbConnection.PreviewTarget target = choice.target();
                // Targets without a valid surface are skipped here, so they get an unavailable
                // status after the pipeline starts.
                if (target.surface() == null || !target.surface().isValid()) continue;
                try (StreamProfileList profiles =
                             pipeline.getStreamProfileList(SensorType.valueOf(target.channel()));
                     StreamProfile profile = profiles.getProfile(choice.index())) {
                    // The channel name must match constants in both SensorType and FrameType; if
                    // it doesn't, valueOf throws, the catch below logs a warning, and only this
                    // target is dropped.
                    FrameType type = FrameType.valueOf(target.channel());
                    config.enableStream(profile);
                    channels.add(new Channel(type, new EgoStreamDecoder(
                            target.channel(), target.surface(), choice.width(), choice.height(),
                            choice.fps(), choice.format() == Format.H265
                            || choice.format() == Format.HEVC, update)));
                    Log.i(TAG, "Using " + target.channel() + " " + choice.format()
                            + " " + choice.width() + "x" + choice.height() + "@" + choice.fps());
                } catch (RuntimeException | LinkageError e) {
                    Log.w(TAG, "Couldn't enable " + target.channel(), e);
                }
            }
            if (channels.isEmpty())
                throw new PreviewFailure("设备暂时无法开启所选镜头，请重试。");
            pipeline.enableFrameSync();
            pipeline.start(config);
            running = true;
            // Every requested target with no enabled channel, for example one whose profile failed
            // to enable, is reported as unavailable.
            for (EgoUsbConnection.PreviewTarget target : targets)
                if (channels.stream().noneMatch(channel ->
                        channel.type().name().equals(target.channel())))
                    update.accept(new EgoUsbConnection.PreviewStatus(target.channel(), false,
                            "此镜头没有可用的实时配置，请切换到该镜头单独查看。"));
        } catch (RuntimeException | LinkageError e) {
            release();
            throw e;
        }
    }

    void start() {
        // Call once, after successful construction; the reader owns cleanup from then on.
        reader = new Thread(this::readFrames, TAG);
        reader.start();
    }

    void stop() {
        running = false;
        Thread thread = reader;
        if (thread == null) {
            release();
            return;
        }
        // When stop() is called on the reader thread itself, for example from the end callback,
        // joining would wait forever. It only clears the flag, and the reader's finally block does
        // the release.
        if (thread != Thread.currentThread()) {
            boolean interrupted = false;
            // Join is retried after each interruption so the reader has surely finished, then the
            // caller's interrupt status is restored.
            while (thread.isAlive()) {
                try {
                    thread.join();
                } catch (InterruptedException ignored) {
                    interrupted = true;
                }
            }
            if (interrupted) Thread.currentThread().interrupt();
        }
    }

    private void readFrames() {
        long lastFrameAt = System.nanoTime();
        // Frame types already warned about, so repeated read failures log once until that type
        // delivers a frame again.
        EnumSet<FrameType> missingWarned = EnumSet.noneOf(FrameType.class);
        try {
            while (running) {
                try (FrameSet frames = pipeline.waitForFrameSet(100)) {
                    // A null set means nothing arrived within this wait.
                    if (frames != null) {
                        lastFrameAt = System.nanoTime();
                        for (Channel channel : channels) {
                            try (Frame frame = frames.getFrame(channel.type())) {
                                if (frame == null) continue;
                                int size = frame.getDataSize();
                                if (size <= 0 || size > MAX_FRAME_BYTES) continue;
                                byte[] data = new byte[size];
                                // Data is forwarded only when the full reported size was copied;
                                // short reads are dropped.
                                if (frame.getData(data) == size) {
                                    channel.decoder().accept(data, frame.getTimeStampUs());
                                    missingWarned.remove(channel.type());
                                }
                            } catch (RuntimeException | LinkageError e) {
                                if (missingWarned.add(channel.type()))
                                    Log.w(TAG, "Couldn't read " + channel.type(), e);
                            }
                        }
                    } else if (System.nanoTime() - lastFrameAt >= 10_000_000_000L) {
                        throw new PreviewFailure("设备超过 10 秒未返回实时画面，请检查网络或连接后重试。");
                    }
                    // Pump runs on every iteration, including waits that returned nothing.
                    for (Channel channel : channels) channel.decoder().pump();
                } catch (RuntimeException | LinkageError e) {
                    // When running is already false, stop() caused the failure, so no error status
                    // is sent. The empty channel name marks a session-wide status.
                    if (running) {
                        Log.w(TAG, "Device preview stopped", e);
                        update.accept(new EgoUsbConnection.PreviewStatus("", false,
                                e instanceof PreviewFailure ? e.getMessage()
                                        : "设备实时取流中断，请检查连接后重试。"));
                    }
                    break;
                }
            }
        } finally {
            running = false;
            release();
            ended.run();
        }
    }

    /**
     * Failures from stopping or closing the pipeline are ignored so that the decoders are still
     * closed.
     */
    private void release() {
        try {
            pipeline.stop();
        } catch (RuntimeException | LinkageError ignored) {
        }
        for (Channel channel : channels) channel.decoder().close();
        try {
            pipeline.close();
        } catch (RuntimeException | LinkageError ignored) {
        }
    }

    private record Channel(FrameType type, EgoStreamDecoder decoder) {
    }

    /**
     * Its message is shown to the user unchanged; any other exception gets a generic interruption
     * message.
     */
    static final class PreviewFailure extends RuntimeException {
        PreviewFailure(String message) {
            super(message);
        }
    }
}

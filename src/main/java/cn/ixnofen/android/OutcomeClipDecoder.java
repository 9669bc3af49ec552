/*
 * Decodes the video track at a URL onto a Surface with MediaExtractor and MediaCodec, and shows
 * only the frames from firstUs up to partEndUs, with each release timed by the listener. play
 * builds a one-use decoder and runs its feed-and-drain loop on the calling thread. It reports
 * failures through failed, keeps an interrupt as the thread's flag, and always closes the codec
 * and the extractor. Each pass of the loop queues at most one input sample and takes at most one
 * output buffer. frame and show share held, heldUs, shown and lastUs, so the latest frame before
 * the target is held back and drawn first as the target.
 */
package cn.ixnofen.android;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Decodes one part of a failed clip's original footage from its URL onto a Surface, paced by the
 * listener. Times handed to the listener are clip microseconds: a sample at media time t belongs to
 * sourceOffsetUs + t. Each instance serves one play call on the calling thread.
 */
final class OutcomeClipDecoder {
    private static final String TAG = "OutcomeClipPreview";
    /**
     * Each dequeue waits at most 10 ms, so while the codec is idle cancelled() is polled about
     * every 20 ms, plus any time spent inside listener calls.
     */
    private static final long TIMEOUT_US = 10_000L;

    /** What to do with a decoded frame: show it, skip it, or end the playback. */
    enum FrameAction { DRAW, DROP, STOP }

    /**
     * All calls come on the play thread: size once, then awaitFrame and rendered for each shown
     * frame, then awaitEnd and completed. failed or an early return can cut this short.
     */
    interface Listener {
        /** Polled between buffers; true ends the playback without completed. */
        boolean cancelled();

        /** The video track's coded size and its display rotation. */
        void size(int width, int height, int rotationDegrees);

        /**
         * Blocks until the frame at targetUs is due. last marks the frame at the seek target,
         * which is drawn at once so the shared clock can start.
         */
        FrameAction awaitFrame(long targetUs, boolean last) throws InterruptedException;

        void rendered(long positionUs);

        /** Blocks until the part may end; false means the playback was stopped. */
        boolean awaitEnd(long sourceEndUs) throws InterruptedException;

        /** lastUs is the part end when the source reached it, else where the source ran out. */
        void completed(long lastUs);

        void failed();
    }

    private final MediaExtractor extractor = new MediaExtractor();
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private final long sourceOffsetUs, clipStartUs, firstUs, partEndUs;
    private final Listener listener;

    private MediaCodec codec;
    /**
     * Index of the output buffer held back as the target candidate, or -1 when none is held.
     * heldUs is its clip time.
     */
    private int held = -1;
    private long heldUs;
    /**
     * Clip time of the last frame passed to show, whatever the listener answered.
     */
    private long lastUs;
    /**
     * Set by the first show; after that no frame is held back.
     */
    private boolean shown;

    private OutcomeClipDecoder(long sourceOffsetUs, long clipStartUs, long firstUs, long partEndUs,
            Listener listener) {
        this.sourceOffsetUs = sourceOffsetUs;
        this.clipStartUs = clipStartUs;
        this.firstUs = firstUs;
        this.partEndUs = partEndUs;
        this.listener = listener;
        // If the source runs out before any frame is shown, completed reports firstUs.
        lastUs = firstUs;
    }

    /**
     * Plays [firstUs, partEndUs) of the source and returns when the part has ended, failed or was
     * cancelled. An interrupt (the player shutting the track down) ends it quietly.
     */
    static void play(String url, Surface surface, long sourceOffsetUs, long clipStartUs,
            long firstUs, long partEndUs, Listener listener) {
        OutcomeClipDecoder decoder = new OutcomeClipDecoder(
                sourceOffsetUs, clipStartUs, firstUs, partEndUs, listener);
        try {
            decoder.run(url, surface);
        } catch (InterruptedException e) {
            // Keeps the interrupt for the caller; neither failed nor completed is reported.
            Thread.currentThread().interrupt();
        } catch (RuntimeException | IOException | LinkageError e) {
            // Covers a missing video track, a bad URL and codec errors; each reports failed once.
            Log.w(TAG, "preview decode failed", e);
            listener.failed();
        } finally {
            // Runs after every outcome, including cancel, STOP and interrupt.
            decoder.close();
        }
    }

    private void run(String url, Surface surface) throws IOException, InterruptedException {
        extractor.setDataSource(url);
        MediaFormat format = videoTrack();
        // Reported before seeking or decoding, so the listener has the size before the first frame
        // arrives.
        listener.size(format.getInteger(MediaFormat.KEY_WIDTH),
                format.getInteger(MediaFormat.KEY_HEIGHT),
                format.containsKey(MediaFormat.KEY_ROTATION)
                        ? format.getInteger(MediaFormat.KEY_ROTATION) : 0);
        // Decoding starts at the sync sample before the target; the frames between it and the
        // target are decoded but not shown.
        extractor.seekTo(firstUs - sourceOffsetUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
        // With a Surface set, a frame is shown by releaseOutputBuffer(index, true) and its bytes
        // are never read here.
        codec.configure(format, surface, null, 0);
        codec.start();

        boolean inputDone = false;
        boolean reachedEnd = false;
        boolean outputDone = false;
        // The loop ends only on an output end-of-stream; cancel and STOP return early.
        while (!outputDone) {
            if (listener.cancelled()) return;
            if (!inputDone) {
                int index = codec.dequeueInputBuffer(TIMEOUT_US);
                if (index >= 0) {
                    long sampleUs = extractor.getSampleTime();
                    ByteBuffer buffer = codec.getInputBuffer(index);
                    // A negative sample time means the track has no more samples; that case, like
                    // a null buffer, gives size -1 and ends the input.
                    int size = sampleUs < 0 || buffer == null ? -1 : extractor.readSampleData(buffer, 0);
                    // Input ends at the source's end or at the first sample from the part end on.
                    reachedEnd = size >= 0 && sourceOffsetUs + sampleUs >= partEndUs;
                    if (size < 0 || reachedEnd) {
                        // An empty end-of-stream buffer lets the decoder put out the frames it
                        // still has before it signals the end.
                        codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;
                    } else {
                        codec.queueInputBuffer(index, 0, size, sampleUs, 0);
                        extractor.advance();
                    }
                }
            }
            // Format and buffer changes need nothing here: the Surface takes the new format.
            int index = codec.dequeueOutputBuffer(info, TIMEOUT_US);
            // A negative index means try again later, or a format or buffer change; the loop goes
            // back to poll cancel and feed input.
            if (index < 0) continue;
            outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            // An end-of-stream buffer with no data is discarded; one that carries a frame goes
            // through frame like any other.
            if (outputDone && info.size == 0) {
                codec.releaseOutputBuffer(index, false);
            } else if (!frame(index, sourceOffsetUs + info.presentationTimeUs)) {
                return;
            }
        }
        // A frame still held is the last one at or before the target: it is the target frame.
        if (held >= 0 && !show(held, heldUs)) return;
        // With partEndUs 8,000,000 reached, the listener gets 8,000,000. If the source ran out
        // after a frame at clip 7,400,000, it gets 7,400,000.
        long endUs = reachedEnd ? partEndUs : lastUs;
        // With nothing drawn the clock may be waiting on this track, so the end is not awaited.
        if (!shown || listener.awaitEnd(endUs)) listener.completed(endUs);
    }

    /**
     * Takes the first track whose MIME type starts with video/ and selects it, so the extractor
     * only returns that track's samples.
     */
    private MediaFormat videoTrack() throws IOException {
        for (int track = 0; track < extractor.getTrackCount(); track++) {
            MediaFormat format = extractor.getTrackFormat(track);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("video/")) {
                extractor.selectTrack(track);
                return format;
            }
        }
        throw new IOException("no video track");
    }

    /**
     * Frames before the clip start are never shown. Until the target frame is drawn, the latest
     * frame at or before firstUs is held back; the first frame after firstUs then draws it (or
     * itself, with none held) as the target. Returns false once the listener says STOP.
     */
    private boolean frame(int index, long frameUs) throws InterruptedException {
        // For example, with clipStartUs 1,000,000, a frame at clip 966,000 that decodes before the
        // sync point is discarded, even before firstUs.
        if (frameUs < clipStartUs) {
            codec.releaseOutputBuffer(index, false);
            return true;
        }
        // With firstUs 5,000,000 and frames at 4,966,000, 5,000,000 and 5,033,000, the first two
        // are held in turn and the first is discarded. The frame at 5,033,000 then shows 5,000,000
        // as the target, and then itself.
        if (!shown && frameUs <= firstUs) {
            if (held >= 0) codec.releaseOutputBuffer(held, false);
            held = index;
            heldUs = frameUs;
            return true;
        }
        return (held < 0 || show(held, heldUs)) && show(index, frameUs);
    }

    private boolean show(int index, long frameUs) throws InterruptedException {
        // Only the first shown frame is marked last.
        boolean last = !shown;
        shown = true;
        // The held slot is cleared before awaitFrame, because this buffer is released below
        // whatever the action.
        held = -1;
        FrameAction action = listener.awaitFrame(frameUs, last);
        // DRAW renders the frame to the Surface; DROP and STOP discard it.
        codec.releaseOutputBuffer(index, action == FrameAction.DRAW);
        if (action == FrameAction.DRAW) listener.rendered(frameUs);
        lastUs = frameUs;
        return action != FrameAction.STOP;
    }

    /**
     * stop and release errors are ignored so that both are always released.
     */
    private void close() {
        // codec is still null when run failed before the decoder was created.
        if (codec != null) {
            try {
                codec.stop();
            } catch (RuntimeException ignored) {
            }
            try {
                codec.release();
            } catch (RuntimeException ignored) {
            }
        }
        extractor.release();
    }
}

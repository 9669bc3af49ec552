/*
 * Decodes one channel's H.264 or HEVC Annex B byte stream onto a Surface with MediaCodec. accept()
 * splits each chunk into NAL units, keeps the latest parameter sets, and queues video packets once
 * a key frame with complete parameter sets has arrived. pump() opens the codec lazily from those
 * parameter sets, feeds queued packets, renders output and watches for stalls; the two share the
 * queue and codec fields with no synchronization. The first recovery closes the codec and later
 * retries with a software decoder other than the failing one, a second recovery stops decoding for
 * good, and status changes reach the update callback as PreviewStatus values.
 */
package cn.ixnofen.android;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.function.Consumer;

final class EgoStreamDecoder {
    private static final String TAG = "EgoLivePreview";
    private static final long SECOND = 1_000_000_000L;
    /**
     * Three seconds without an input buffer, or without output after input was queued, triggers
     * recovery.
     */
    private static final long STALL_NS = 3 * SECOND;
    private static final long OUTPUT_TIMEOUT_NS = 10 * SECOND;
    /**
     * When this many packets are waiting, the backlog is dropped and the decoder waits for the
     * next key frame, since the remaining frames depend on dropped ones.
     */
    private static final int MAX_PENDING = 8;

    private final String channel;
    private final Surface surface;
    private final int width, height, fps;
    private final boolean hevc;
    private final Consumer<EgoUsbConnection.PreviewStatus> update;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private final ArrayDeque<Packet> pending = new ArrayDeque<>();
    private final long openedAt = System.nanoTime();

    private MediaCodec codec;
    /**
     * Each is stored with a four-byte start code in front; a newer one replaces the older.
     */
    private byte[] sps, pps, vps;
    private long ptsUs;
    private long lastSourceUs;
    private boolean haveTimestamp;
    /**
     * Starts true so the codec is only ever fed a stream that begins at a key frame.
     */
    private boolean waitingForKey = true;
    private boolean trySoftware;
    private String codecName = "";
    private String avoidedCodec = "";
    /**
     * These nanoTime stamps use zero to mean "not yet".
     */
    private long lastOutput;
    private long blockedSince;
    private long firstQueued;
    private long lastData;
    private boolean displayed;
    private boolean warningShown;
    /**
     * Terminal: once set, accept() and pump() do nothing.
     */
    private boolean failed;

    EgoStreamDecoder(String channel, Surface surface, int width, int height, int fps,
            boolean hevc, Consumer<EgoUsbConnection.PreviewStatus> update) {
        this.channel = channel;
        this.surface = surface;
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.hevc = hevc;
        this.update = update;
    }

    void accept(byte[] data, long sourcePtsUs) {
        if (failed || data.length == 0) return;
        long now = System.nanoTime();
        // Data after a pause of a second or more restarts the stall clock, so the pause itself is
        // not counted as time without decode progress.
        if (firstQueued != 0 && now - lastData >= SECOND) firstQueued = now;
        lastData = now;
        boolean keyFrame = false;
        boolean video = false;
        // Example: a chunk starting 00 00 00 01 67 gives p = 0, prefix 4, nal = 4, and AVC type
        // 0x67 & 31 = 7, an SPS.
        for (int p = startCode(data, 0); p >= 0;) {
            int nal = p + prefix(data, p);
            if (nal >= data.length) break;
            // Searching from nal + 1 keeps the scan from matching the start code just consumed.
            int next = startCode(data, nal + 1);
            int end = next < 0 ? data.length : next;
            // HEVC carries the type in bits 1 to 6 of the first header byte, AVC in the low five
            // bits.
            int type = hevc ? data[nal] >> 1 & 63 : data[nal] & 31;
            if (type == (hevc ? 33 : 7)) sps = parameterSet(data, nal, end);
            if (type == (hevc ? 34 : 8)) pps = parameterSet(data, nal, end);
            if (hevc && type == 32) vps = parameterSet(data, nal, end);
            // HEVC types 16 to 21 are random-access pictures; AVC type 5 is an IDR slice.
            keyFrame |= hevc ? type >= 16 && type <= 21 : type == 5;
            video |= hevc ? type <= 31 : type >= 1 && type <= 5;
            p = next;
        }
        // Chunks holding only parameter sets or other non-slice units update state but queue
        // nothing.
        if (!video) return;

        if (pending.size() >= MAX_PENDING) {
            pending.clear();
            waitingForKey = true;
            Log.i(TAG, channel + " decoder queue full, waiting for a key frame");
        }
        // Until a key frame arrives with every needed parameter set, packets are discarded, so
        // openCodec() always finds the sets it reads.
        if (waitingForKey && (!keyFrame || sps == null || pps == null
                || (hevc && vps == null))) return;
        waitingForKey = false;
        pending.addLast(new Packet(data, nextTimestamp(sourcePtsUs), keyFrame));
    }

    // Source timestamps are in microseconds; gaps that are negative or over 2 s fall back to one frame.
    private long nextTimestamp(long sourcePtsUs) {
        if (haveTimestamp) {
            long delta = sourcePtsUs - lastSourceUs;
            // Example at 30 fps: a backward or over-two-second jump advances by 1000000 / 30 =
            // 33333 µs, while source times 1000000 then 1033000 advance by 33000.
            ptsUs += delta <= 0 || delta > 2_000_000L ? 1_000_000L / fps : delta;
        }
        haveTimestamp = true;
        lastSourceUs = sourcePtsUs;
        return ptsUs;
    }

    void pump() {
        if (failed) return;
        long now = System.nanoTime();
        try {
            // The codec opens only after the key-frame gate has let a packet through.
            if (codec == null && !pending.isEmpty()) openCodec();
            if (codec != null) {
                drain();
                while (!pending.isEmpty()) {
                    // A zero timeout keeps pump() non-blocking; a full codec just leaves packets
                    // queued.
                    int index = codec.dequeueInputBuffer(0);
                    if (index < 0) {
                        if (blockedSince == 0) blockedSince = now;
                        break;
                    }
                    blockedSince = 0;
                    Packet packet = pending.removeFirst();
                    ByteBuffer buffer = codec.getInputBuffer(index);
                    if (buffer == null || buffer.capacity() < packet.bytes().length) {
                        recover("input buffer too small", null);
                        return;
                    }
                    buffer.clear();
                    buffer.put(packet.bytes());
                    codec.queueInputBuffer(index, 0, packet.bytes().length, packet.ptsUs(),
                            packet.key() ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                    if (firstQueued == 0) firstQueued = now;
                    // Draining after each input frees output buffers so the codec can accept more
                    // input.
                    drain();
                }
                // Progress is the later of the last rendered frame and the first queued input.
                long progress = Math.max(lastOutput, firstQueued);
                // The second case also requires data within the last second, so a silent source is
                // not mistaken for a stuck decoder.
                if ((blockedSince != 0 && now - blockedSince >= STALL_NS)
                        || (firstQueued != 0 && now - progress >= STALL_NS
                        && now - lastData < SECOND)) {
                    recover("no decode progress", null);
                }
            }
        } catch (RuntimeException | IOException | LinkageError e) {
            recover("decoder error", e);
        }
        // Timed from opening until the first frame, then from the latest frame; data seen within
        // ten seconds selects the first message.
        if (!warningShown
                && now - (lastOutput == 0 ? openedAt : lastOutput) >= OUTPUT_TIMEOUT_NS) {
            warning(lastData != 0 && now - lastData < OUTPUT_TIMEOUT_NS
                    ? "已收到此镜头的数据，暂未解码出画，可切换镜头或重试。"
                    : "超过 10 秒未收到此镜头的数据，请检查设备连接或重试。");
        }
    }

    private void openCodec() throws IOException {
        String mime = hevc ? MediaFormat.MIMETYPE_VIDEO_HEVC : MediaFormat.MIMETYPE_VIDEO_AVC;
        MediaFormat format = MediaFormat.createVideoFormat(mime, width, height);
        if (hevc) {
            // HEVC takes VPS, SPS and PPS concatenated into csd-0; AVC takes SPS and PPS as csd-0
            // and csd-1.
            ByteBuffer csd = ByteBuffer.allocate(vps.length + sps.length + pps.length);
            csd.put(vps).put(sps).put(pps).flip();
            format.setByteBuffer("csd-0", csd);
        } else {
            format.setByteBuffer("csd-0", ByteBuffer.wrap(sps));
            format.setByteBuffer("csd-1", ByteBuffer.wrap(pps));
        }
        // Example: at 1920×1080 the floor is 1920 × 1080 × 3 / 2 = 3110400 bytes unless twice the
        // first packet is larger.
        int inputBound = Math.max(pending.getFirst().bytes().length * 2, width * height * 3 / 2);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, inputBound);

        // Only after a recovery: the first software decoder that supports the format and is not
        // the one that failed is chosen.
        if (trySoftware) for (MediaCodecInfo candidate : new MediaCodecList(MediaCodecList.REGULAR_CODECS)
                .getCodecInfos()) {
            // Before Android Q there is no isSoftwareOnly(), so the platform's software codec name
            // prefixes stand in.
            boolean softwareOnly = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? candidate.isSoftwareOnly()
                    : candidate.getName().startsWith("OMX.google.")
                    || candidate.getName().startsWith("c2.android.");
            if (candidate.isEncoder() || !softwareOnly
                    || candidate.getName().equals(avoidedCodec)
                    || Arrays.stream(candidate.getSupportedTypes())
                    .noneMatch(type -> mime.equalsIgnoreCase(type))
                    || !candidate.getCapabilitiesForType(mime).isFormatSupported(format)) continue;
            codecName = candidate.getName();
            codec = MediaCodec.createByCodecName(codecName);
            break;
        }
        if (codec == null) {
            // Used first time round, or when no software candidate matched.
            codec = MediaCodec.createDecoderByType(mime);
            codecName = codec.getName();
        }
        codec.configure(format, surface, null, 0);
        codec.start();
        Log.i(TAG, channel + " " + codecName + " " + mime + " " + width + "x" + height + "@" + fps);
    }

    private void drain() {
        while (true) {
            int index = codec.dequeueOutputBuffer(info, 0);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) continue;
            if (index < 0) return;
            // End-of-stream and codec-config buffers carry no picture, so they are released
            // without rendering.
            if ((info.flags & (MediaCodec.BUFFER_FLAG_END_OF_STREAM
                    | MediaCodec.BUFFER_FLAG_CODEC_CONFIG)) != 0) {
                codec.releaseOutputBuffer(index, false);
                continue;
            }
            // Rendering at the current time shows each frame as soon as it is decoded.
            codec.releaseOutputBuffer(index, System.nanoTime());
            lastOutput = System.nanoTime();
            warningShown = false;
            // Success is reported once per run of output; warning() clears displayed so the next
            // frame reports again.
            if (!displayed) {
                displayed = true;
                update.accept(new EgoUsbConnection.PreviewStatus(channel, true,
                        width + " × " + height + " · " + fps + " fps"));
            }
        }
    }

    private void recover(String reason, Throwable error) {
        Log.w(TAG, channel + " " + codecName + " " + reason, error);
        // The first call only sets trySoftware; a call after that marks the decoder failed.
        failed = trySoftware;
        avoidedCodec = codecName;
        trySoftware = true;
        close();
        codecName = "";
        waitingForKey = true;
        firstQueued = blockedSince = 0;
        // Clearing the flag lets the final failure message replace any warning already shown.
        if (failed) warningShown = false;
        warning(failed ? "此镜头解码失败，请重新打开画面。" : "此镜头解码暂时中断，正在等待下一关键帧。");
    }

    private void warning(String text) {
        // Only one warning is sent until a rendered frame clears warningShown.
        if (warningShown) return;
        warningShown = true;
        displayed = false;
        update.accept(new EgoUsbConnection.PreviewStatus(channel, false, text));
    }

    void close() {
        pending.clear();
        if (codec == null) return;
        // Stop and release errors are ignored so codec is always cleared and can be reopened.
        try {
            codec.stop();
        } catch (RuntimeException ignored) {
        }
        try {
            codec.release();
        } catch (RuntimeException ignored) {
        }
        codec = null;
    }

    private static int startCode(byte[] data, int start) {
        // p + 2 < length keeps prefix() within bounds for a three-byte code; it checks the fourth
        // byte itself.
        for (int p = start; p + 2 < data.length; p++) if (prefix(data, p) != 0) return p;
        return -1;
    }

    private static byte[] parameterSet(byte[] data, int nal, int end) {
        // The result is 00 00 00 01 followed by the NAL bytes up to end.
        byte[] result = new byte[end - nal + 4];
        result[3] = 1;
        System.arraycopy(data, nal, result, 4, end - nal);
        return result;
    }

    /**
     * Returns the start code length, 3 for 00 00 01 or 4 for 00 00 00 01, or 0 when none starts at
     * p.
     */
    private static int prefix(byte[] d, int p) {
        if (d[p] != 0 || d[p + 1] != 0) return 0;
        if (d[p + 2] == 1) return 3;
        if (d[p + 2] == 0 && p + 3 < d.length && d[p + 3] == 1) return 4;
        return 0;
    }

    private record Packet(byte[] bytes, long ptsUs, boolean key) {
    }
}

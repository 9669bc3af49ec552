/*
 * Plays a 16 kHz mono 16-bit PCM WAV file on the USB audio output that matches a given vendor and
 * product ID, after switching on the device's audio-output property. playFile parses the WAV
 * header and finds the USB output. It then enables output, waiting a settle interval only when
 * output was off, builds a streaming AudioTrack routed to that output, and writes the data chunk
 * in 640-byte pieces until it is done or stopped. stop can run on another thread: it sets a flag
 * under mLock, pauses and flushes the current track, waits for playFile to clear mPlaying, and
 * then switches output off. Output stays on after a playback that completes, so the next playFile
 * skips the settle wait; a stopped or failed session switches it off.
 */
package com.selvalix.internal;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.util.Log;

import com.selvalix.obsensor.Device;
import com.selvalix.obsensor.OBException;
import com.selvalix.obsensor.property.DeviceProperty;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Map;

/**
 * Plays PCM WAV files through an Android AudioTrack routed to the Ego USB output device.
 *
 * <p>The playback sequence is:</p>
 *
 * <ol>
 *     <li>enable {@code OB_PROP_DEVICE_AUDIO_OUTPUT_ENABLE_BOOL};</li>
 *     <li>stream PCM into an AudioTrack routed to the Ego USB speaker;</li>
 *     <li>release the AudioTrack, and disable output when playback stops or fails.</li>
 * </ol>
 */
public final class AndroidUsbAudioFilePlayer {
    private static final String TAG = "AndroidUsbAudioFile";

    /** Accepted playback format: 16 kHz, mono, 16-bit little-endian PCM. */
    private static final int SAMPLE_RATE = 16000;
    /**
     * Channel count and sample size are used both to validate the fmt chunk and to convert data
     * bytes to frames: one channel at 16 bits gives 2 bytes per frame.
     */
    private static final int CHANNEL_COUNT = 1;
    private static final int BITS_PER_SAMPLE = 16;

    /** 20 ms of mono PCM per write. */
    private static final int PCM_CHUNK_BYTES = 640;

    /** Delay after enabling output before PCM writes start. */
    private static final long OUTPUT_ENABLE_SETTLE_MS = 300L;

    /**
     * Multiplies the platform's minimum buffer size to size the track's stream buffer; a minimum
     * of 1280 bytes, for example, gives a 5120-byte buffer.
     */
    private static final int USB_TRACK_BUFFER_MULTIPLIER = 4;

    /**
     * The application context taken from the caller, used to look up the audio and USB system
     * services.
     */
    private final Context mContext;
    /**
     * Vendor and product IDs select the attached UsbDevice whose product name identifies the
     * matching audio output.
     */
    private final int mVendorId;
    private final int mProductId;
    /**
     * Guards every mutable field below, and is the monitor that stop waits on until playFile
     * clears mPlaying.
     */
    private final Object mLock = new Object();

    /**
     * Track of the running session, published only after creation so stop can pause and flush it
     * from another thread; null outside playback.
     */
    private AudioTrack mTrack;
    /**
     * True from the start of playFile until its finally block; a second playFile while it is set
     * is rejected.
     */
    private boolean mPlaying;
    /**
     * Set by stop and polled by the settle wait, the write loops and the drain wait; cleared at
     * the start and end of each session.
     */
    private boolean mStopRequested;
    /**
     * Records whether this player has switched the output property on, so enable is sent once and
     * disable is sent only while it is on.
     */
    private boolean mOutputEnabled;

    public AndroidUsbAudioFilePlayer(Context context, int vendorId, int productId) {
        mContext = context.getApplicationContext();
        mVendorId = vendorId;
        mProductId = productId;
    }

    /**
     * Start {@code filePath} and block until playback finishes or {@link #stop(Device)}
     * interrupts it. Run this method outside of Android's main thread.
     *
     * <p>The method rejects an overlapping playback session instead of queueing it.</p>
     */
    public void playFile(Device device, String filePath) {
        // Claiming the session and clearing any earlier stop request happen atomically, so two
        // callers cannot both pass the check.
        synchronized (mLock) {
            if (mPlaying) {
                throw new OBException("An audio playback session is already active");
            }
            mPlaying = true;
            mStopRequested = false;
        }

        AudioTrack localTrack = null;
        boolean completed = false;
        try {
            WavInfo wavInfo;
            // The file stays open across parsing and streaming, so the data offset found by
            // parseWav applies to the same handle.
            try (RandomAccessFile wav = new RandomAccessFile(filePath, "r")) {
                wavInfo = parseWav(wav);

                AudioDeviceInfo egoOutput = findEgoOutputDevice();
                if (egoOutput == null) {
                    throw new OBException("Ego USB speaker output device is unavailable");
                }

                // enableOutput returns false when output is still on from an earlier completed
                // session, and then the settle wait is skipped; a false from the wait means a stop
                // or interrupt, and the early return leaves completed false so finally disables
                // output.
                boolean outputJustEnabled = enableOutput(device);
                if (outputJustEnabled && !waitForOutputReady()) {
                    return;
                }

                // A stop that arrived during the settle wait ends the session before any track is
                // built.
                synchronized (mLock) {
                    if (mStopRequested) {
                        return;
                    }
                }
                localTrack = createTrack(egoOutput);
                // Checked again under the lock before mTrack is published, so a stop that lands
                // between creation and publishing still ends the session; finally releases the
                // unpublished track through localTrack.
                synchronized (mLock) {
                    if (mStopRequested) {
                        return;
                    }
                    mTrack = localTrack;
                }

                try {
                    localTrack.play();
                } catch (IllegalStateException error) {
                    throw new OBException("Unable to start USB AudioTrack: " + error.getMessage());
                }

                // Positions the file at the first PCM byte recorded by parseWav.
                wav.seek(wavInfo.dataOffset);
                final byte[] chunk = new byte[PCM_CHUNK_BYTES];
                int remaining = wavInfo.dataSize;
                // Each pass reads at most 640 bytes (20 ms), so a 1000-byte data chunk is written
                // as 640 and then 360 bytes; a stop leaves remaining above zero, which makes
                // completed false.
                while (remaining > 0 && !isStopRequested()) {
                    final int requested = Math.min(remaining, chunk.length);
                    wav.readFully(chunk, 0, requested);
                    writeFully(localTrack, chunk, requested);
                    remaining -= requested;
                }
                // The track plays the PCM it still holds before the release below pauses and
                // flushes it: the wait ends at the last frame written, a stop or an interrupt.
                final int frames = wavInfo.dataSize / (CHANNEL_COUNT * BITS_PER_SAMPLE / 8);
                // frames counts 2-byte sample frames: 32000 data bytes give 16000 frames, one
                // second at 16 kHz, and the loop polls the playback head every 20 ms until it
                // reaches that count.
                while (remaining == 0 && !isStopRequested()
                        && localTrack.getPlaybackHeadPosition() < frames) {
                    try {
                        Thread.sleep(20L);
                    } catch (InterruptedException error) {
                        // The interrupt flag is restored for the caller; completed can still be
                        // true because neither remaining nor the stop flag changed.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                // Only a fully written, unstopped session counts as completed, and only then is
                // output left enabled for the next file.
                completed = remaining == 0 && !isStopRequested();
            }
        } catch (IOException error) {
            // I/O failures, such as a short or unreadable file, are rethrown as OBException; an
            // OBException from parsing or from track setup passes through unchanged.
            throw new OBException("Unable to play USB audio file: " + error.getMessage());
        } finally {
            // Cleanup order is to release the track, then clear the session and wake stop, then
            // disable output unless completed; stop also disables after its wait, and the flag
            // check in disableOutputNoThrow makes the second call do nothing.
            releaseTrackFromPlaybackThread(localTrack);
            synchronized (mLock) {
                mPlaying = false;
                mStopRequested = false;
                mLock.notifyAll();
            }
            if (!completed) {
                disableOutputNoThrow(device);
            }
        }
    }

    /** Request playback shutdown, wait for the owning worker to finish, then mute the path. */
    public void stop(Device device) {
        final AudioTrack trackToStop;
        // The flag is set and the track captured under the lock, but the track calls run after the
        // lock is released, outside the lock that the playback thread polls.
        synchronized (mLock) {
            mStopRequested = true;
            trackToStop = mTrack;
        }
        stopTrackNoThrow(trackToStop);

        boolean interrupted = false;
        // Waits until playFile's finally block clears mPlaying and notifies, and returns at once
        // if no session is running; an interrupt does not end the wait but is recorded and
        // restored afterwards.
        synchronized (mLock) {
            while (mPlaying) {
                try {
                    mLock.wait();
                } catch (InterruptedException error) {
                    interrupted = true;
                }
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        // Disables output whether or not a session was running, including output left on by a
        // completed session.
        disableOutputNoThrow(device);
    }

    /** Stop any playback and leave the firmware output in its off state. */
    public void close(Device device) {
        stop(device);
    }

    /**
     * Returns true only when this call switched output on. The flag is set before the property
     * call and the whole step holds mLock, so concurrent callers send one enable; on failure it
     * tries to write false, resets the flag and rethrows the original error.
     */
    private boolean enableOutput(Device device) {
        synchronized (mLock) {
            if (mOutputEnabled) {
                return false;
            }
            mOutputEnabled = true;
            try {
                device.setPropertyValueB(
                        DeviceProperty.OB_PROP_DEVICE_AUDIO_OUTPUT_ENABLE_BOOL,
                        true);
                return true;
            } catch (RuntimeException error) {
                try {
                    device.setPropertyValueB(
                            DeviceProperty.OB_PROP_DEVICE_AUDIO_OUTPUT_ENABLE_BOOL,
                            false);
                } catch (Exception rollbackError) {
                    Log.w(TAG, "Failed to roll back USB audio output enable", rollbackError);
                }
                mOutputEnabled = false;
                throw error;
            }
        }
    }

    /**
     * Sends the disable only while output is marked on, and clears the flag even when the property
     * call fails, so a later enable sends the property again.
     */
    private void disableOutputNoThrow(Device device) {
        synchronized (mLock) {
            if (!mOutputEnabled) {
                return;
            }
            try {
                device.setPropertyValueB(
                        DeviceProperty.OB_PROP_DEVICE_AUDIO_OUTPUT_ENABLE_BOOL,
                        false);
            } catch (Exception error) {
                Log.w(TAG, "Failed to disable USB audio output", error);
            } finally {
                mOutputEnabled = false;
            }
        }
    }

    private boolean isStopRequested() {
        synchronized (mLock) {
            return mStopRequested;
        }
    }

    /**
     * Sleep in small slices so a stop request during the settle interval returns immediately
     * instead of waiting for the entire interval to elapse.
     */
    private boolean waitForOutputReady() {
        // Returns true once the full 300 ms has elapsed and false on a stop or interrupt;
        // uptimeMillis is monotonic, so changes to the wall clock do not shift the deadline.
        final long deadline = SystemClock.uptimeMillis() + OUTPUT_ENABLE_SETTLE_MS;
        while (!isStopRequested()) {
            final long remaining = deadline - SystemClock.uptimeMillis();
            if (remaining <= 0) {
                return true;
            }
            try {
                Thread.sleep(Math.min(remaining, 20L));
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    private AudioTrack createTrack(AudioDeviceInfo egoOutput) {
        // A non-positive minimum is an error code from the platform and is rejected before the
        // track is built.
        final int minimumBuffer = AudioTrack.getMinBufferSize(
                SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        if (minimumBuffer <= 0) {
            throw new OBException("Unable to determine USB audio buffer size: " + minimumBuffer);
        }

        final AudioTrack track;
        try {
            track = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setSampleRate(SAMPLE_RATE)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .build())
                    .setBufferSizeInBytes(minimumBuffer * USB_TRACK_BUFFER_MULTIPLIER)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build();
        } catch (Exception error) {
            throw new OBException("Unable to create USB AudioTrack: " + error.getMessage());
        }

        // A failure after build releases the track before rethrowing, because the caller never
        // receives it; setPreferredDevice returning false counts as a routing failure.
        try {
            if (track.getState() != AudioTrack.STATE_INITIALIZED) {
                throw new OBException("USB AudioTrack initialization failed");
            }
            if (!track.setPreferredDevice(egoOutput)) {
                throw new OBException("Unable to route audio to the Ego USB speaker");
            }
            return track;
        } catch (RuntimeException error) {
            track.release();
            throw error;
        }
    }

    /**
     * Loops because a blocking write can return fewer bytes than requested, and returns quietly
     * when a stop is pending, so a write cut short by stop's pause or flush is not reported as a
     * failure.
     */
    private void writeFully(AudioTrack track, byte[] data, int byteCount) {
        int offset = 0;
        while (offset < byteCount && !isStopRequested()) {
            final int requested = byteCount - offset;
            int written;
            try {
                written = track.write(data, offset, requested, AudioTrack.WRITE_BLOCKING);
            } catch (IllegalStateException error) {
                if (isStopRequested()) {
                    return;
                }
                throw new OBException("USB AudioTrack write failed: " + error.getMessage());
            }

            // Zero or a negative error code means no progress; without this check a zero result
            // would make the loop spin forever.
            if (written <= 0) {
                if (isStopRequested()) {
                    return;
                }
                throw new OBException("USB AudioTrack write failed: " + written);
            }
            offset += written;
        }
    }

    /**
     * Stops and releases the track, then clears mTrack only when it refers to this track; a track
     * that was never published leaves mTrack unchanged.
     */
    private void releaseTrackFromPlaybackThread(AudioTrack track) {
        if (track == null) {
            return;
        }
        stopTrackNoThrow(track);
        try {
            track.release();
        } catch (Exception error) {
            Log.w(TAG, "Failed to release USB AudioTrack", error);
        }
        synchronized (mLock) {
            if (mTrack == track) {
                mTrack = null;
            }
        }
    }

    /**
     * Pause then flush discards the queued PCM instead of playing it out, and stop then ends the
     * track; each step ignores IllegalStateException, so the method works on a track in any state
     * and can be called from both stop and the playback thread.
     */
    private static void stopTrackNoThrow(AudioTrack track) {
        if (track == null) {
            return;
        }
        try {
            track.pause();
        } catch (IllegalStateException ignored) {
            // The track may already have left the playing state.
        }
        try {
            track.flush();
        } catch (IllegalStateException ignored) {
            // Ignored: the track may not be in a state that allows flushing.
        }
        try {
            track.stop();
        } catch (IllegalStateException ignored) {
            // Ignored: the track may not be in a state that allows stopping.
        }
    }

    /**
     * Picks the USB-type output whose product name equals the name of the UsbDevice with the
     * configured IDs. With no name match, a single USB output is used instead: one USB headset and
     * no name gives that headset, while two unmatched USB outputs give null.
     */
    private AudioDeviceInfo findEgoOutputDevice() {
        final AudioManager audioManager =
                (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            return null;
        }

        final String usbProductName = findUsbProductName();
        AudioDeviceInfo firstUsbOutput = null;
        int usbOutputCount = 0;
        for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            if (!isUsbOutput(device.getType())) {
                continue;
            }
            usbOutputCount++;
            if (firstUsbOutput == null) {
                firstUsbOutput = device;
            }
            CharSequence productName = device.getProductName();
            if (usbProductName != null && productName != null && usbProductName.contentEquals(productName)) {
                return device;
            }
        }

        /*
         * If no USB output matches the product name, a unique USB output is accepted.
         */
        return usbOutputCount == 1 ? firstUsbOutput : null;
    }

    /**
     * Returns the product name of the first attached USB device that matches both IDs, or null
     * when none matches or the device-list lookup throws.
     */
    private String findUsbProductName() {
        UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            return null;
        }
        try {
            for (Map.Entry<String, UsbDevice> entry : usbManager.getDeviceList().entrySet()) {
                UsbDevice usbDevice = entry.getValue();
                if (usbDevice.getVendorId() == mVendorId && usbDevice.getProductId() == mProductId) {
                    return usbDevice.getProductName();
                }
            }
        } catch (Exception error) {
            Log.w(TAG, "Unable to resolve Ego USB product name", error);
        }
        return null;
    }

    /**
     * Checks the RIFF and WAVE tags, then walks chunks by their little-endian sizes until it
     * reaches a data chunk that follows a valid fmt chunk, and returns that chunk's start and
     * length; a data chunk that comes before fmt is rejected.
     */
    private static WavInfo parseWav(RandomAccessFile wav) throws IOException {
        final long fileSize = wav.length();
        if (fileSize < 12 || !"RIFF".equals(readAscii(wav, 4))) {
            throw new OBException("USB audio playback requires a RIFF/WAVE file");
        }
        // Skips the RIFF size field; chunk bounds are checked against the real file length
        // instead.
        wav.skipBytes(4);
        if (!"WAVE".equals(readAscii(wav, 4))) {
            throw new OBException("USB audio playback requires a RIFF/WAVE file");
        }

        boolean pcmFormatSeen = false;
        while (wav.getFilePointer() + 8 <= fileSize) {
            final String chunkId = readAscii(wav, 4);
            final long chunkSize = readLe32(wav);
            final long chunkStart = wav.getFilePointer();
            // Chunks are padded to an even length, so a 17-byte chunk whose body starts at offset
            // 20 puts the next chunk at 20 + 17 + 1 = 38.
            final long paddingSize = chunkSize & 1L;
            final long nextChunk = chunkStart + chunkSize + paddingSize;
            if (nextChunk > fileSize) {
                throw new OBException("Truncated WAV chunk");
            }

            if ("fmt ".equals(chunkId)) {
                // Sizes from 16 to 4096 bytes are accepted; any bytes past the 16 read here are
                // skipped by the seek to nextChunk.
                if (chunkSize < 16 || chunkSize > 4096) {
                    throw new OBException("Invalid WAV format chunk");
                }
                final int audioFormat = readLe16(wav);
                final int channelCount = readLe16(wav);
                final long sampleRate = readLe32(wav);
                final long byteRate = readLe32(wav);
                final int blockAlign = readLe16(wav);
                final int bitsPerSample = readLe16(wav);
                // For 16 kHz mono 16-bit audio, the byte rate must be 32000 and the block align 2.
                final long expectedByteRate = SAMPLE_RATE * CHANNEL_COUNT * (BITS_PER_SAMPLE / 8);
                if (audioFormat != 1
                        || channelCount != CHANNEL_COUNT
                        || sampleRate != SAMPLE_RATE
                        || byteRate != expectedByteRate
                        || blockAlign != CHANNEL_COUNT * (BITS_PER_SAMPLE / 8)
                        || bitsPerSample != BITS_PER_SAMPLE) {
                    throw new OBException(
                            "USB audio playback requires PCM WAV: 16 kHz, mono, 16-bit little-endian");
                }
                pcmFormatSeen = true;
            } else if ("data".equals(chunkId)) {
                // An odd-sized data chunk is rejected because 16-bit frames need an even byte
                // count, and sizes above Integer.MAX_VALUE cannot fit in WavInfo.dataSize.
                if (!pcmFormatSeen || chunkSize == 0 || paddingSize != 0
                        || chunkSize > Integer.MAX_VALUE) {
                    throw new OBException("Invalid WAV audio data chunk");
                }
                return new WavInfo(chunkStart, (int) chunkSize);
            }
            wav.seek(nextChunk);
        }
        throw new OBException("WAV file has no playable PCM data chunk");
    }

    private static String readAscii(RandomAccessFile file, int byteCount) throws IOException {
        byte[] bytes = new byte[byteCount];
        file.readFully(bytes);
        return new String(bytes, "US-ASCII");
    }

    /**
     * Unsigned little-endian read: the bytes 0x80, 0x3E give 0x3E80, which is 16000.
     */
    private static int readLe16(RandomAccessFile file) throws IOException {
        final int lowByte = file.readUnsignedByte();
        final int highByte = file.readUnsignedByte();
        return lowByte | (highByte << 8);
    }

    /**
     * Bytes are widened to long before shifting, so a top byte of 0x80 or more gives a positive
     * value of up to 4294967295 rather than a negative int.
     */
    private static long readLe32(RandomAccessFile file) throws IOException {
        final long byte0 = file.readUnsignedByte();
        final long byte1 = file.readUnsignedByte();
        final long byte2 = file.readUnsignedByte();
        final long byte3 = file.readUnsignedByte();
        return byte0 | (byte1 << 8) | (byte2 << 16) | (byte3 << 24);
    }

    /**
     * Only these three USB device types are candidates; every other output type is skipped.
     */
    private static boolean isUsbOutput(int deviceType) {
        return deviceType == AudioDeviceInfo.TYPE_USB_DEVICE
                || deviceType == AudioDeviceInfo.TYPE_USB_HEADSET
                || deviceType == AudioDeviceInfo.TYPE_USB_ACCESSORY;
    }

    /**
     * Location and length of the PCM data chunk; parseWav constructs it only with an even,
     * positive dataSize.
     */
    private static final class WavInfo {
        final long dataOffset;
        final int dataSize;

        WavInfo(long dataOffset, int dataSize) {
            this.dataOffset = dataOffset;
            this.dataSize = dataSize;
        }
    }
}

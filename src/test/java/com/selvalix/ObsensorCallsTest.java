/*
 * Calls the bundled camera SDK's helpers directly: the EGO firmware .bin validator, TF card
 * capacity parsing, and the USB audio file player. Firmware files come from bin(), which pads
 * script text into a 256-byte payload and appends a hex MD5 trailer, and WAV files come from wav()
 * and chunk(); all are written into a TemporaryFolder. Audio tests set Robolectric's output device
 * list, then play on a worker thread while playOnWorker advances the simulated clock. Shadow
 * AudioTrack classes record which output a track was routed to and how many frames a flush
 * dropped. Device's audio output flag shows that playback turned the speaker on and that stop or
 * close turned it off.
 */
package com.selvalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioPort;
import android.media.AudioTrack;
import android.os.SystemClock;

import com.selvalix.internal.AndroidUsbAudioFilePlayer;
import com.selvalix.obsensor.Device;
import com.selvalix.obsensor.EgoFirmwareBinValidator;
import com.selvalix.obsensor.OBContext;
import com.selvalix.obsensor.OBException;
import com.selvalix.obsensor.types.EgoFirmwareBinValidationResult;
import com.selvalix.obsensor.types.TFCardCapacity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/** The bundled camera SDK calls (job 29), called directly on the SDK stand-in (stubs/obsensor). */
@RunWith(RobolectricTestRunner.class)
public class ObsensorCallsTest {
    /**
     * A fresh folder per test holds the SDK config, the bins and the WAVs; write() creates unnamed
     * files inside it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void firmwareBinWithMatchingMd5AndCompleteScriptIsValid() throws Exception {
        // CRLF lines, a comment, a blank line; the usbload segment ends exactly at the payload end.
        EgoFirmwareBinValidationResult full = EgoFirmwareBinValidator.validate(
                bin("# EGO\r\nSCRIPT\r\n\r\nUSB_UPDATER 0x80 0x40\r\nU-BOOT 0xC0 0x40\r\nusbload 0x0 0x80 0x80\r\n%\r\n", false).getPath());
        assertTrue(full.getErrorMessage(), full.isValid());
        // The payload is the file minus its 32-character MD5 trailer: 288 − 32 = 256.
        assertEquals(256, full.getPayloadSize());
        assertEquals(0x100, full.getTotalDownloadSize());

        // Any other keyword is a load command; hex without a prefix; an upper-case MD5 trailer.
        EgoFirmwareBinValidationResult other = EgoFirmwareBinValidator.validate(bin("USB_UPDATER 80 40\nU-BOOT 0XC0 40\nddr_init\n%\n", true));
        assertTrue(other.getErrorMessage(), other.isValid());
        assertEquals(0x80, other.getTotalDownloadSize());
    }

    @Test
    public void firmwareBinIsRejectedForEachReason() throws Exception {
        Map<String, String> scripts = new LinkedHashMap<>();
        // The cases in order are an external script line, a duplicated USB_UPDATER, 0x80 + 0x81
        // running past the 256-byte payload, U-BOOT missing its length and then with length zero,
        // usbload missing a field, usbload at 0x101 past the payload, a non-hex field, a script
        // without the closing "%", and a script without U-BOOT. LinkedHashMap keeps this order,
        // and each script is the assertion message.
        scripts.put("#@ ./custom.sh\n", "EGO BIN requires an unsupported external custom script");
        scripts.put("USB_UPDATER 0x80 0x40\nUSB_UPDATER 0x80 0x40\n", "Invalid USB_UPDATER directive");
        scripts.put("USB_UPDATER 0x80 0x81\n", "Invalid EGO BIN segment: USB_UPDATER");
        scripts.put("U-BOOT 0xC0\n", "Invalid U-BOOT directive");
        scripts.put("U-BOOT 0xC0 0\n", "Invalid EGO BIN segment: U-BOOT");
        scripts.put("usbload 0x0 0x80\n", "Invalid usbload directive");
        scripts.put("usbload 0x0 0x101 0x1\n", "Invalid EGO BIN segment: usbload");
        scripts.put("usbload zz 0x80 0x80\n", "Invalid EGO BIN hexadecimal field");
        scripts.put("USB_UPDATER 0x80 0x40\nU-BOOT 0xC0 0x40\nusbload 0x0 0x80 0x80\n", "EGO BIN script header is incomplete");
        scripts.put("USB_UPDATER 0x80 0x40\nusbload 0x0 0x80 0x80\n%\n", "EGO BIN script header is incomplete");
        for (Map.Entry<String, String> script : scripts.entrySet()) {
            assertEquals(script.getKey(), script.getValue(), EgoFirmwareBinValidator.validate(bin(script.getKey(), false)).getErrorMessage());
        }

        File good = bin("USB_UPDATER 0x80 0x40\nU-BOOT 0xC0 0x40\nusbload 0x0 0x80 0x80\n%\n", false);
        byte[] bytes = Files.readAllBytes(good.toPath());
        // Byte 200 lies in the filler past the script, so flipping one of its bits leaves the
        // trailer well-formed but no longer matching.
        bytes[200] ^= 1;
        assertEquals("EGO BIN MD5 verification failed", rejection(bytes));
        // 'g' is not a hex digit, so the trailer's format is reported even though the MD5 would
        // also mismatch.
        bytes[bytes.length - 1] = 'g';
        assertEquals("EGO BIN MD5 trailer is invalid", rejection(bytes));
        // 33 bytes, a 32-character trailer plus one byte, is still refused as too small.
        assertEquals("EGO BIN is too small", rejection(Arrays.copyOf(bytes, 33)));
        // A blank path is refused before any file is looked up.
        assertEquals("Firmware path is empty", EgoFirmwareBinValidator.validate(" ").getErrorMessage());
        EgoFirmwareBinValidationResult missing = EgoFirmwareBinValidator.validate(new File(folder.getRoot(), "none.bin"));
        assertFalse(missing.isValid());
        assertEquals("Firmware file does not exist or cannot be read", missing.getErrorMessage());
    }

    @Test
    public void tfCardCapacityIsParsedFromTheDeviceBytes() {
        TFCardCapacity card = new TFCardCapacity();
        // The object's own byte array is filled as an int status followed by total and remaining
        // capacity as floats, all little-endian. parseBytes reads them back, and status 1 counts
        // as inserted.
        ByteBuffer.wrap(card.getBytes()).order(ByteOrder.LITTLE_ENDIAN).putInt(1).putFloat(59.5f).putFloat(12.25f);
        assertTrue(card.parseBytes());
        assertTrue(card.isInserted());
        assertEquals(59.5f, card.getTotalCapacity(), 0f);
        assertEquals(12.25f, card.getRemainCapacity(), 0f);

        // An absolute putInt at index 0 changes only the status. Status 2 is kept as the status
        // but does not count as inserted.
        ByteBuffer.wrap(card.getBytes()).order(ByteOrder.LITTLE_ENDIAN).putInt(0, 2);
        assertTrue(card.parseBytes());
        assertEquals(2, card.getTfCardStatus());
        assertFalse(card.isInserted());
    }

    @Test
    @Config(shadows = PlayingAudioTrack.class)
    public void usbAudioPlayerStreamsTheWavToTheEgoSpeaker() throws Exception {
        Device device = egoCamera();
        // Only one of the two outputs is a USB device, so the player has to route to it.
        AudioDeviceInfo speaker = output(AudioDeviceInfo.TYPE_USB_DEVICE, "EGO Speaker");
        setOutputs(output(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, "Phone"), speaker);
        AtomicInteger written = new AtomicInteger();
        // The listener sums the bytes written to any AudioTrack. Expecting 3200 shows that only
        // the data chunk was played, not the format extras or the LIST chunk.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> written.addAndGet(data.length);
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            AndroidUsbAudioFilePlayer player = player(device);
            // A format chunk with extra bytes and an odd-sized chunk (padded) before the samples.
            playOnWorker(player, device, wav(chunk("fmt ", pcmFormat(18)), chunk("LIST", new byte[5]), chunk("data", new byte[3200])));
            assertEquals(3200, written.get());
            // dropped stays 0 only if the player let the track play all 1600 frames before any
            // flush.
            assertEquals("the file plays to its end", 0, PlayingAudioTrack.dropped);
            assertSame(speaker, RoutedAudioTrack.routedTo);
            // Playing to the end leaves the output flag on; only close turns it off.
            assertTrue("a finished file leaves the speaker on", Device.audioOutputEnabled());
            player.close(device);
            assertFalse(Device.audioOutputEnabled());
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }

    @Test
    @Config(shadows = RoutedAudioTrack.class)
    public void usbAudioPlayerPicksTheOutputNamedLikeTheEgoUsbDevice() throws Exception {
        Device device = egoCamera();
        AudioDeviceInfo speaker = output(AudioDeviceInfo.TYPE_USB_DEVICE, "EGO Speaker");
        // Both outputs are USB types, so the type alone cannot choose between them and the name
        // must decide.
        setOutputs(output(AudioDeviceInfo.TYPE_USB_HEADSET, "USB-C Headset"), speaker);
        // The UsbDevice has the camera's vendor and product ids and "EGO Speaker" as its product
        // name. It is registered with the UsbManager shadow together with permission.
        UsbDevice usb = new UsbDevice.Builder("/dev/bus/usb/001/002", device.getInfo().getVid(), device.getInfo().getPid(), 0, 0, 0,
                "Selvalix", "EGO Speaker", "1.0", new android.hardware.usb.UsbConfiguration[0], "", true, false, false, false, false).build(new android.hardware.usb.IUsbSerialReader.Default());
        shadowOf((UsbManager) app().getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(usb, true);
        // 640 data bytes are 320 frames, or 20 ms at 16 kHz.
        File file = wav(chunk("fmt ", pcmFormat(16)), chunk("data", new byte[640]));

        playOnWorker(player(device), device, file);
        assertSame(speaker, RoutedAudioTrack.routedTo);

        // Another camera model's ids match no USB device, and two USB outputs leave it ambiguous.
        OBException ambiguous = assertThrows(OBException.class,
                () -> new AndroidUsbAudioFilePlayer(app(), device.getInfo().getVid(), device.getInfo().getPid() + 3).playFile(device, file.getPath()));
        assertEquals("Ego USB speaker output device is unavailable", ambiguous.getMessage());
    }

    @Test
    public void usbAudioPlayerRejectsFilesItCannotPlay() throws Exception {
        Device device = egoCamera();
        AndroidUsbAudioFilePlayer player = player(device);
        byte[] data = chunk("data", new byte[640]);
        Map<File, String> files = new LinkedHashMap<>();
        File riff = wav(chunk("fmt ", pcmFormat(16)), data);
        byte[] rifx = Files.readAllBytes(riff.toPath());
        // Changing byte 3 turns "RIFF" into "RIFX".
        rifx[3] = 'X';
        files.put(write(rifx), "USB audio playback requires a RIFF/WAVE file");
        byte[] stereo = pcmFormat(16);
        // Byte 2 of the fmt body is the channel count's low byte, so setting it to 2 makes the
        // format stereo.
        stereo[2] = 2;
        files.put(wav(chunk("fmt ", stereo), data), "USB audio playback requires PCM WAV: 16 kHz, mono, 16-bit little-endian");
        // A 14-byte fmt body is shorter than the 16 bytes the PCM fields take.
        files.put(wav(chunk("fmt ", new byte[14]), data), "Invalid WAV format chunk");
        // A data chunk placed before fmt is refused.
        files.put(wav(data, chunk("fmt ", pcmFormat(16))), "Invalid WAV audio data chunk");
        // 641 bytes is odd, so it does not hold whole 2-byte frames.
        files.put(wav(chunk("fmt ", pcmFormat(16)), chunk("data", new byte[641])), "Invalid WAV audio data chunk");
        // Cutting the data chunk to 100 bytes leaves its header claiming 640.
        files.put(wav(chunk("fmt ", pcmFormat(16)), Arrays.copyOf(data, 100)), "Truncated WAV chunk");
        files.put(wav(chunk("fmt ", pcmFormat(16)), chunk("LIST", new byte[4])), "WAV file has no playable PCM data chunk");
        // For a missing file only the prefix is fixed, because the rest of the message comes from
        // the I/O failure.
        files.put(new File(folder.getRoot(), "none.wav"), "Unable to play USB audio file: ");
        for (Map.Entry<File, String> file : files.entrySet()) {
            OBException refused = assertThrows(OBException.class, () -> player.playFile(device, file.getKey().getPath()));
            assertTrue(refused.getMessage(), refused.getMessage().startsWith(file.getValue()));
        }

        // Neither output is a USB device, so playback is refused and the speaker flag stays off.
        setOutputs(output(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, "Phone"), output(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, "Earbuds"));
        OBException noSpeaker = assertThrows(OBException.class, () -> player.playFile(device, riff.getPath()));
        assertEquals("Ego USB speaker output device is unavailable", noSpeaker.getMessage());
        assertFalse(Device.audioOutputEnabled());
    }

    @Test
    public void usbAudioPlayerRefusesAnOverlapAndStopsThePlayingFile() throws Exception {
        Device device = egoCamera();
        setOutputs(output(AudioDeviceInfo.TYPE_USB_DEVICE, "EGO Speaker"));
        AndroidUsbAudioFilePlayer player = player(device);
        // 32000 bytes are 16000 frames, one second at 16 kHz, so the file is still playing when
        // the overlap and stop are tried.
        File file = wav(chunk("fmt ", pcmFormat(16)), chunk("data", new byte[32000]));
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread worker = startPlaying(player, device, file, failure);
        // The clock stands still, so the playback waits for the speaker to settle until it is stopped.
        long end = System.currentTimeMillis() + 10_000;
        while (!Device.audioOutputEnabled() && System.currentTimeMillis() < end) Thread.sleep(5);
        assertTrue(Device.audioOutputEnabled());

        // A second playFile during an active one is refused, and the first one's speaker stays on.
        OBException overlap = assertThrows(OBException.class, () -> player.playFile(device, file.getPath()));
        assertEquals("An audio playback session is already active", overlap.getMessage());
        assertTrue(Device.audioOutputEnabled());

        // stop runs on its own daemon thread, so a stop that never returns fails the test after 5
        // s instead of hanging it.
        Thread stopper = new Thread(() -> player.stop(device));
        stopper.setDaemon(true);
        stopper.start();
        stopper.join(5000);
        assertFalse("stop did not return", stopper.isAlive());
        // Once stopped, the worker's playFile returns without throwing, and the speaker flag is
        // off.
        worker.join(1000);
        assertFalse(worker.isAlive());
        assertNull(failure.get());
        assertFalse(Device.audioOutputEnabled());
    }

    /** A phone routes a track to any output it lists; Robolectric's AudioTrack cannot (its routing answers false). */
    @Implements(AudioTrack.class)
    public static class RoutedAudioTrack extends ShadowAudioTrack {
        /**
         * Written by the playback thread and read by the test thread, hence volatile; it holds the
         * most recent route across all tracks.
         */
        static volatile AudioDeviceInfo routedTo;

        @Implementation
        protected boolean setPreferredDevice(AudioDeviceInfo device) {
            // Recording the device and answering true lets the route stand.
            routedTo = device;
            return true;
        }
    }

    /** A speaker plays the PCM it holds at 16 frames a millisecond of the phone's clock; flush() drops what is not played yet. */
    @Implements(AudioTrack.class)
    public static class PlayingAudioTrack extends RoutedAudioTrack {
        /**
         * Frames thrown away by flush, summed across all tracks.
         */
        static volatile int dropped;
        private long playedFrom;

        @Implementation
        protected void play() {
            super.play();
            // Playback progress is measured on the simulated uptime clock, so it advances only
            // when the test moves that clock.
            playedFrom = SystemClock.uptimeMillis();
        }

        @Implementation
        protected int getPlaybackHeadPosition() {
            // The head position is the frames written, capped at 16 frames per elapsed millisecond
            // (16 kHz). For example, after two 20 ms steps at most 640 frames count as played.
            return (int) Math.min(super.getPlaybackHeadPosition(), (SystemClock.uptimeMillis() - playedFrom) * 16);
        }

        @Implementation
        protected void flush() {
            // The unplayed frames are the frames written minus the frames played at this moment,
            // read before super.flush clears them.
            dropped += super.getPlaybackHeadPosition() - getPlaybackHeadPosition();
            super.flush();
        }
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The simulated camera, found by the SDK's device query with network-device enumeration switched on in the SDK's config. */
    private Device egoCamera() throws IOException {
        // The config file switches on network-device enumeration for the SDK, and resetSimulation
        // runs before the query.
        File config = folder.newFile("OBSensor.xml");
        Files.writeString(config.toPath(), "<Config><EnumerateNetDevice>true</EnumerateNetDevice></Config>");
        Device.resetSimulation();
        return new OBContext(app(), config.getPath(), null).queryDevices().getDevice(0);
    }

    private static AndroidUsbAudioFilePlayer player(Device device) {
        // Builds a player bound to this camera's USB vendor and product ids.
        return new AndroidUsbAudioFilePlayer(app(), device.getInfo().getVid(), device.getInfo().getPid());
    }

    private static AudioDeviceInfo output(int type, String name) {
        AudioDeviceInfo output = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        // The name is written into the AudioPort inside the built AudioDeviceInfo by reflection,
        // since the player tells outputs apart by name.
        ReflectionHelpers.setField(AudioPort.class, ReflectionHelpers.getField(output, "mPort"), "mName", name);
        return output;
    }

    private static void setOutputs(AudioDeviceInfo... outputs) {
        // Replaces the whole list of outputs the AudioManager reports.
        shadowOf((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).setOutputDevices(List.of(outputs));
    }

    /** Plays off the main thread, as the player asks, while the phone's clock runs. */
    private static void playOnWorker(AndroidUsbAudioFilePlayer player, Device device, File file) throws InterruptedException {
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread worker = startPlaying(player, device, file, failure);
        // Each round advances the simulated clock by 20 ms (320 frames at 16 frames/ms) and waits
        // up to 5 ms of real time. 10 s of real time bounds the loop.
        long end = System.currentTimeMillis() + 10_000;
        while (worker.isAlive() && System.currentTimeMillis() < end) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(20));
            worker.join(5);
        }
        assertFalse("playback did not finish", worker.isAlive());
        // A failure on the worker is rethrown here, so the test reports its cause.
        if (failure.get() != null) throw new AssertionError("playback failed", failure.get());
    }

    /** Starts playFile on a daemon worker thread; what it throws goes to failure. */
    private static Thread startPlaying(AndroidUsbAudioFilePlayer player, Device device, File file,
            AtomicReference<Throwable> failure) {
        Thread worker = new Thread(() -> {
            try {
                player.playFile(device, file.getPath());
            } catch (Throwable e) {
                failure.set(e);
            }
        });
        // Daemon threads cannot keep the JVM alive if playback never returns.
        worker.setDaemon(true);
        worker.start();
        return worker;
    }

    /** 16 kHz mono 16-bit PCM, with extra zero bytes past the first 16. */
    private static byte[] pcmFormat(int size) {
        ByteBuffer format = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        // The fields are format 1 (PCM), 1 channel, 16000 Hz, a byte rate of 32000 (16000 × 2),
        // block align 2 and 16 bits. Any bytes past the first 16 stay zero.
        format.putShort((short) 1).putShort((short) 1).putInt(16000).putInt(32000).putShort((short) 2).putShort((short) 16);
        return format.array();
    }

    private static byte[] chunk(String id, byte[] body) {
        // An odd body is padded to even length while the size field keeps the real length; for
        // example, a 5-byte body takes 8 + 5 + 1 = 14 bytes.
        ByteBuffer chunk = ByteBuffer.allocate(8 + body.length + (body.length & 1)).order(ByteOrder.LITTLE_ENDIAN);
        chunk.put(id.getBytes(StandardCharsets.US_ASCII)).putInt(body.length).put(body);
        return chunk.array();
    }

    private File wav(byte[]... chunks) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] chunk : chunks) body.write(chunk);
        // The RIFF size counts "WAVE" plus all chunks: 4 + body.size().
        ByteBuffer riff = ByteBuffer.allocate(12 + body.size()).order(ByteOrder.LITTLE_ENDIAN);
        riff.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(4 + body.size()).put("WAVE".getBytes(StandardCharsets.US_ASCII)).put(body.toByteArray());
        return write(riff.array());
    }

    /** The script, then payload bytes up to 256, then the ASCII hex MD5 of those 256 bytes. */
    private File bin(String script, boolean upperCaseMd5) throws Exception {
        byte[] payload = new byte[256];
        // The 0xA5 filler covers whatever the script leaves of the 256 bytes. A script longer than
        // 256 bytes makes arraycopy throw.
        Arrays.fill(payload, (byte) 0xA5);
        byte[] text = script.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(text, 0, payload, 0, text.length);
        // HexFormat writes lower-case digits, so the upper-case option exercises case-insensitive
        // trailer parsing.
        String md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(payload));
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(payload);
        file.write((upperCaseMd5 ? md5.toUpperCase() : md5).getBytes(StandardCharsets.US_ASCII));
        return write(file.toByteArray());
    }

    private String rejection(byte[] bytes) throws IOException {
        // Writes the bytes to a new file and returns only the validator's error message.
        return EgoFirmwareBinValidator.validate(write(bytes)).getErrorMessage();
    }

    private File write(byte[] bytes) throws IOException {
        File file = folder.newFile();
        Files.write(file.toPath(), bytes);
        return file;
    }
}

/*
 * Checks the failed-clip preview opened from My uploads, and the frame rules of
 * OutcomeClipDecoder. Before each test a ProxySelector is installed that records the path and
 * query of every URI the JDK routes, so the preview grants each camera asks for can be counted;
 * the previous selector is restored afterwards. The UI tests open one recording's detail, hand the
 * cameras' TextureViews a surface through their listener, and count what the views show. The
 * decoder tests register fake tracks with ShadowMediaExtractor and call OutcomeClipDecoder.play
 * with an Events listener that logs each callback and answers as set.
 */
package cn.ixnofen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.view.TextureView;
import android.widget.TextView;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/**
 * Job 22: the preview of a failed quality-check clip, opened from My uploads, with the portal
 * stand-in's grants; and OutcomeClipDecoder's frame rules on Robolectric's extractor and codec.
 */
@RunWith(RobolectricTestRunner.class)
public class OutcomeClipTest {
    /** member01's "录制 03": its detail carries three failed clips, 1 and 2 with two cameras each. */
    private static final String SEGMENT = "499a96fc-4495-5de4-a8fd-71e6b81a8727";
    /**
     * Object ids of the left and right camera previews of clips 1 and 2. They are matched in the
     * grant query strings and in the portal's outcome rows.
     */
    private static final String LEFT_1 = "ad259f49-e8f6-5093-8007-7ccfcee41a77";
    private static final String RIGHT_1 = "baf5c113-2381-56a1-a27d-fb86809b9542";
    private static final String LEFT_2 = "3b2c996a-ef48-5315-b0d9-82981937755f";
    private static final String RIGHT_2 = "4a0cb5c9-4075-5192-99c5-b8a9a5ffb0eb";
    /**
     * Used as the key of the registered fake track; the suffixes "?rotated" and "?missing" give
     * distinct keys, the second with no track registered.
     */
    private static final String SOURCE = "https://localhost/preview/source.mp4";

    /** Every address the app connects to, as the JDK's proxy selection sees it. */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * The selector in place before the test, so the global default does not leak into later tests.
     */
    private ProxySelector system;

    @Before
    public void watchRequests() {
        system = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            // Records the raw path plus query. NO_PROXY keeps the connection direct.
            @Override public List<Proxy> select(URI uri) {
                requests.add(uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
                return List.of(Proxy.NO_PROXY);
            }

            // Failures are ignored; the request was already recorded in select.
            @Override public void connectFailed(URI uri, SocketAddress address, IOException error) {}
        });
    }

    @After
    public void stopWatching() {
        ProxySelector.setDefault(system);
    }

    /** Job 22: each camera asks the stand-in for its grant; the decoder takes it, fails on Robolectric, renews once. */
    @Test
    public void failedClipPreviewLoadsAGrantPerCamera() throws Exception {
        try (Phone phone = new Phone()) {
            openDetail(phone);
            phone.tap("不合格片段 1");
            phone.see("不合格片段预览");
            phone.see("片段 1：00:12 – 00:20");
            surface(phone, "color_left");
            surface(phone, "color_right");
            phone.waitFor("both cameras given up", () -> shown(phone, "此视角暂不可播放") == 2);
            // Two grants per camera: the first one, then a single renewal after the decoder fails
            // under Robolectric. The list is sorted by camera because the two ask at the same
            // time.
            assertEquals(List.of(grant(1, LEFT_1), grant(1, LEFT_1), grant(1, RIGHT_1), grant(1, RIGHT_1)), grants());
            phone.see("暂时无法播放此片段");
            phone.see("重新加载");
        }
    }

    /** RESULT_CHANGED, from a 409 or from an ETag other than the detail's, stops every camera and the controls. */
    @Test
    public void changedResultStopsThePreview() throws Exception {
        try (Phone phone = new Phone()) {
            openDetail(phone);
            JSONObject right = previewObject(phone, RIGHT_1);
            synchronized (phone.portal) {
                // The right camera's preview row gets a different object id, and the assertions
                // below then expect the whole preview stopped with the result-changed message.
                right.put("object_id", "00000000-0000-4000-8000-000000000001");
            }
            phone.tap("不合格片段 1");
            surface(phone, "color_right");
            // The left camera gets its surface after the stop and must stay stopped too.
            closedAsWritten(phone, "color_left");
            phone.tap("关闭");

            synchronized (phone.portal) {
                // The object id is restored first, so the second case is caused only by the raised
                // row_version.
                right.put("object_id", RIGHT_1);
                for (JSONObject row : phone.portal.select("recordings", row -> SEGMENT.equals(row.optString("segment_id")))) {
                    row.put("row_version", 2);
                }
            }
            phone.tap("不合格片段 1");
            surface(phone, "color_left");
            closedAsWritten(phone, "color_right");
        }
    }

    /** The clips with footage are stepped through in order; a clip without footage stands alone. */
    @Test
    public void clipsWithFootageFormTheNavigationList() throws Exception {
        try (Phone phone = new Phone()) {
            openDetail(phone);
            phone.tap("不合格片段 1");
            surface(phone, "color_left");
            surface(phone, "color_right");
            phone.waitFor("clip 1 given up", () -> shown(phone, "此视角暂不可播放") == 2);
            // Clip 1 is the first with footage, so previous is disabled; clip 2 is the last, so
            // next is disabled there.
            assertFalse(phone.see("上一段").isEnabled());
            phone.tap("下一段");
            phone.see("片段 2：01:35 – 01:41");
            assertFalse(phone.see("下一段").isEnabled());
            phone.tap("关闭");

            // Clip 3 has no footage: it shows a notice and no fullscreen or navigation.
            phone.tap("不合格片段 3");
            phone.see("此片段暂无可用的原片预览。");
            assertFalse(phone.shows("横屏全屏") || phone.shows("下一段"));
        }
    }

    /** Back leaves fullscreen, then the selected camera, then the preview; closing in fullscreen restores the orientation. */
    @Test
    public void backStepsOutOfFullscreenThenTheCameraThenThePreview() throws Exception {
        try (Phone phone = new Phone()) {
            openDetail(phone);
            // Kept so each way out of fullscreen can be compared with it.
            int orientation = phone.activity.getRequestedOrientation();
            phone.tap("不合格片段 1");
            Dialog preview = ShadowDialog.getLatestDialog();
            phone.tap("横屏全屏");
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, phone.activity.getRequestedOrientation());
            phone.tap("放大视角 color_right");
            phone.see("返回多视角");

            // First back: fullscreen ends and the orientation returns, but the enlarged camera
            // stays. Second back: the camera view ends and the dialog stays. Third back: the
            // dialog closes.
            preview.onBackPressed();
            assertEquals(orientation, phone.activity.getRequestedOrientation());
            phone.see("横屏全屏");
            phone.see("返回多视角");
            preview.onBackPressed();
            assertFalse(phone.shows("返回多视角"));
            assertTrue(preview.isShowing());
            preview.onBackPressed();
            assertFalse(preview.isShowing());

            phone.tap("不合格片段 1");
            phone.tap("横屏全屏");
            // Closing while in fullscreen restores the orientation too.
            phone.tap("关闭");
            assertEquals(orientation, phone.activity.getRequestedOrientation());
        }
    }

    /** Frames at or before the seek target are held and the last of them is drawn as the target (last=true). */
    @Test
    public void decoderDeliversTheSeekTargetFirstAndDropsFramesBeforeTheClip() {
        // Every sample sits at media time 0, so each frame lands at the source offset. Here all
        // four land at 2,000,000, which is at or before the target 2,000,000, so only one frame is
        // drawn, marked last.
        source(SOURCE, 4, 0);
        assertEquals(List.of("size 320x180 0", "frame 2000000 last", "rendered 2000000", "end 2000000", "completed 2000000"),
                play(new Events(), 2_000_000, 0, 2_000_000, 10_000_000));
        // No frame at or before the target: the first one after it is the target, the rest wait on the clock.
        String rotated = SOURCE + "?rotated";
        // Offset 3,000,000 is past the target 2,000,000, so all three samples are drawn: the first
        // as the target, the other two each awaited.
        source(rotated, 3, 90);
        assertEquals(List.of("size 320x180 90", "frame 3000000 last", "rendered 3000000", "frame 3000000", "rendered 3000000",
                "frame 3000000", "rendered 3000000", "end 3000000", "completed 3000000"),
                OutcomeClipTest.play(rotated, new Events(), 3_000_000, 0, 2_000_000, 10_000_000));
        // Frames before the clip start are never shown; with nothing drawn the end is not awaited.
        assertEquals(List.of("size 320x180 0", "completed 2000000"), play(new Events(), 1_000_000, 2_000_000, 2_000_000, 10_000_000));
        // A source whose first sample is at the part end ends the part there.
        assertEquals(List.of("size 320x180 0", "completed 10000000"), play(new Events(), 10_000_000, 0, 2_000_000, 10_000_000));
    }

    /** STOP, a stopped end and an interrupt end the playback quietly; a source without video fails. */
    @Test
    public void decoderEndsQuietlyWhenStoppedAndFailsWithoutVideo() {
        // STOP returned from awaitFrame ends playback after the first frame, with nothing rendered
        // or completed.
        source(SOURCE, 4, 0);
        Events stop = new Events();
        stop.action = OutcomeClipDecoder.FrameAction.STOP;
        assertEquals(List.of("size 320x180 0", "frame 2000000 last"), play(stop, 2_000_000, 0, 2_000_000, 10_000_000));
        Events stopped = new Events();
        // A refused end skips completed.
        stopped.endAllowed = false;
        assertEquals(List.of("size 320x180 0", "frame 2000000 last", "rendered 2000000", "end 2000000"),
                play(stopped, 2_000_000, 0, 2_000_000, 10_000_000));
        Events interrupted = new Events();
        // The thrown interrupt leaves only the size in the log; Thread.interrupted() proves the
        // flag was set again, and the call also clears it for the rest of the test.
        interrupted.interrupt = true;
        assertEquals(List.of("size 320x180 0"), play(interrupted, 2_000_000, 0, 2_000_000, 10_000_000));
        assertTrue(Thread.interrupted());

        // No track is registered for this URL, so the only callback is failed.
        assertEquals(List.of("failed"), OutcomeClipTest.play(SOURCE + "?missing", new Events(), 2_000_000, 0, 2_000_000, 10_000_000));
    }

    /**
     * Signs in, opens My uploads, taps SEGMENT's card and waits for its first failed clip.
     */
    private static void openDetail(Phone phone) {
        phone.signIn("member01", "Member#2025");
        phone.tap("我的");
        phone.tap("我的上传");
        phone.tap("原始录制 ID " + SEGMENT);
        phone.see("不合格片段 1");
    }


    private static JSONObject previewObject(Phone phone, String objectId) {
        // Scans every outcome's original_preview entries and returns the live JSONObject, so puts
        // on it change what the portal serves; a missing id fails the test.
        for (JSONObject entry : phone.portal.select("recording_outcomes", entry -> true)) {
            for (int i = 0; i < entry.optJSONArray("outcomes").length(); i++) {
                var preview = entry.optJSONArray("outcomes").optJSONObject(i).optJSONArray("original_preview");
                for (int k = 0; k < preview.length(); k++) {
                    if (objectId.equals(preview.optJSONObject(k).optString("object_id"))) return preview.optJSONObject(k);
                }
            }
        }
        throw new AssertionError(objectId);
    }

    /** What the player shows once the result changed: the message, every camera stopped, nothing to press. */
    private static void closedAsWritten(Phone phone, String laterCamera) {
        // Both cameras show the notice, there is no reload, and playback, next, speed and progress
        // are all disabled.
        phone.see(OutcomeClipPlayer.RESULT_CHANGED);
        phone.waitFor("every camera stopped", () -> shown(phone, "请查看最新质检结果") == 2);
        assertFalse(phone.shows("重新加载"));
        for (String control : new String[] {"播放", "下一段", "1 倍速"}) assertFalse(control, phone.see(control).isEnabled());
        assertFalse(phone.see("片段播放进度").isEnabled());
        // A camera whose surface arrives afterwards stays stopped.
        surface(phone, laterCamera);
        assertEquals(2, shown(phone, "请查看最新质检结果"));
    }

    /** Hands the camera's TextureView a surface, as the display would. */
    private static void surface(Phone phone, String view) {
        // The listener is called directly with a SurfaceTexture(0) of 320x180.
        TextureView texture = (TextureView) phone.see("视频画面 " + view);
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 180);
    }

    private static int shown(Phone phone, String text) {
        // Counts visible TextViews whose text equals the given text exactly.
        return phone.all(TextView.class, view -> view.isShown() && text.contentEquals(view.getText())).size();
    }

    private static String grant(int ordinal, String objectId) {
        // The path and query as the selector records them; grant(1, LEFT_1) is clip 1's
        // left-camera request.
        return "/v1/partner/me/execution-recordings/" + SEGMENT + "/outcomes/" + ordinal + "/original-preview?object_id=" + objectId;
    }

    private List<String> grants() {
        List<String> grants = new ArrayList<>();
        // Iterating a synchronizedList needs its lock held. The sort is stable, so each camera's
        // own requests keep their order.
        synchronized (requests) {
            for (String request : requests) if (request.contains("/original-preview")) grants.add(request);
        }
        Collections.sort(grants, (a, b) -> Integer.compare(order(a), order(b)));
        return grants;
    }

    /** Left camera's grants before the right's; the two ask at once. */
    private static int order(String grant) {
        // Left-camera grants sort as 0 and right-camera grants as 1.
        return grant.contains(LEFT_1) || grant.contains(LEFT_2) ? 0 : 1;
    }

    private static void source(String url, int samples, int rotation) {
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 320, 180);
        // The rotation key is only set when it is non-zero, so the plain source reports the
        // decoder's default of 0.
        if (rotation != 0) format.setInteger(MediaFormat.KEY_ROTATION, rotation);
        // Robolectric's extractor hands out the data 512 bytes (one sample) at a time, every sample at media time 0.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(url), format, new byte[512 * samples]);
    }

    private static List<String> play(Events events, long sourceOffsetUs, long clipStartUs, long firstUs, long partEndUs) {
        return play(SOURCE, events, sourceOffsetUs, clipStartUs, firstUs, partEndUs);
    }

    private static List<String> play(String url, Events events, long sourceOffsetUs, long clipStartUs, long firstUs, long partEndUs) {
        // The second argument is passed as null in every call here.
        OutcomeClipDecoder.play(url, null, sourceOffsetUs, clipStartUs, firstUs, partEndUs, events);
        return events.log;
    }

    /** The listener side of a playback: records each call and answers as told. */
    private static final class Events implements OutcomeClipDecoder.Listener {
        final List<String> log = new ArrayList<>();
        /**
         * DRAW lets every frame through; the stop test sets STOP.
         */
        OutcomeClipDecoder.FrameAction action = OutcomeClipDecoder.FrameAction.DRAW;
        /**
         * When false, awaitEnd refuses the end and no completion follows.
         */
        boolean endAllowed = true;
        boolean interrupt;

        /**
         * Never cancels, so only STOP, a refused end, an interrupt or a failure can end a run
         * early.
         */
        @Override public boolean cancelled() { return false; }

        @Override public void size(int width, int height, int rotationDegrees) {
            log.add("size " + width + "x" + height + " " + rotationDegrees);
        }

        @Override public OutcomeClipDecoder.FrameAction awaitFrame(long targetUs, boolean last) throws InterruptedException {
            // Thrown before logging, so an interrupted run logs only the size.
            if (interrupt) throw new InterruptedException();
            log.add("frame " + targetUs + (last ? " last" : ""));
            return action;
        }

        @Override public void rendered(long positionUs) { log.add("rendered " + positionUs); }

        @Override public boolean awaitEnd(long sourceEndUs) {
            log.add("end " + sourceEndUs);
            return endAllowed;
        }

        @Override public void completed(long lastUs) { log.add("completed " + lastUs); }

        @Override public void failed() { log.add("failed"); }
    }
}

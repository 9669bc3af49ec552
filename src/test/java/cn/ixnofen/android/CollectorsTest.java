/*
 * Robolectric tests drive the app's collector roster through a Phone helper, against an in-process
 * PortalServer whose rows and blobs the tests read and change directly. The roster is listed,
 * searched and paged; collectors are created and edited with row_version checks; photos and videos
 * are attached from the camera or the document picker; and a collector is picked for a binding.
 * Each test signs a Phone in as leader or member, moves by tapping and reading visible text, then
 * checks both the screen and the portal's stored rows. Camera and picker activities are played by
 * taking the started intent and answering it with receiveResult. Album files come from the nested
 * Album provider, which reads a directory under target. Native graphics mode lets photos decode
 * for real.
 */
package cn.ixnofen.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import portal.PortalServer;

/**
 * Job 23: the team's collectors, their photo and video, and picking one for a binding. Photos are
 * decoded as a phone does (ImageDecoder needs the native graphics; no BLE or camera SDK here).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollectorsTest {
    private static final String TEAM = "4e9b80de-ba2c-5135-af3c-6e1104914113";
    private static final String LI_QIANG = "496f4a45-3a20-564f-a7e7-aa99b7f38b69";
    private static final String ZHANG_YUE = "04f5868d-a6fb-5f12-858c-0b55103b2beb";
    /**
     * A small fixed byte sequence used as the recorded video; the photo-and-video test expects
     * these exact bytes back from the portal, stored with type video/mp4.
     */
    private static final byte[] MP4 = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
        'i', 's', 'o', 'm', 'm', 'p', '4', '1', 0, 0, 0, 8, 'm', 'd', 'a', 't'};
    /**
     * Decoded once when the class loads. It serves as the accepted PNG pick and, under a .gif
     * name, as the refused pick, so that refusal depends only on the type Album.getType reports
     * and not on the bytes.
     */
    private static final byte[] PNG = java.util.Base64.getDecoder().decode(
        "iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAIAAACQkWg2AAAAFklEQVR42mPQrn1JEmIY1TCqYfhqAABw+5EQ3dzDWQAAAABJRU5ErkJggg==");

    @Test
    public void rosterListsSearchesAndPages() throws Exception {
        // Phone is closed by try-with-resources, so each test ends with its phone shut even when
        // an assertion fails.
        try (Phone phone = leader()) {
            // 25 more collectors on the portal, older than the five seeded: 30 make two pages.
            for (int i = 1; i <= 25; i++) {
                // Rows go straight into the portal's table without passing through the app;
                // zero-padded names make the numbering readable on screen. With the five seeded
                // rows this gives 30, and the checks below imply a 25-row first page: five seeded
                // plus numbers 25 down to 06, leaving 05 to 01 for page two.
                phone.portal.rows("collectors").put(new JSONObject().put("id", PortalServer.newId()).put("team_id", TEAM).put("name", String.format("队员 %02d", i))
                    .put("height_cm", 170).put("weight_kg", 60).put("state", "ACTIVE").put("row_version", 1)
                    .put("created_at", String.format("2025-03-%02dT10:00:00+08:00", i)));
            }
            openRoster(phone);
            phone.see("周婷");
            // A deactivated collector is listed with height, weight and state, so the leader's
            // roster includes inactive rows, unlike the selection mode in bindingPicksACollector.
            phone.see("158 cm · 47.8 kg · 已停用");
            phone.see("队员 06");
            // Number 05 is the 26th row, so it must not be on the first page.
            assertFalse(phone.shows("队员 05"));
            phone.tap("下一页");
            phone.see("队员 05");
            phone.see("队员 01");
            // The second page holds only the five oldest added rows; a seeded collector showing
            // here would mean paging repeated or reordered rows.
            assertFalse(phone.shows("李强"));
            // No next-page button on the last page.
            assertFalse(phone.shows("下一页"));
            phone.tap("上一页");
            phone.see("李强");

            // Fields are found by their hint text, here the search hint.
            phone.type("搜索采集员姓名", "李强");
            phone.tap("搜索");
            // Search answers asynchronously, so the test waits until another seeded name has gone
            // before checking the result.
            phone.waitFor("search result", () -> !phone.shows("孙浩"));
            phone.see("李强");
            // A single match fits one page, so paging controls disappear.
            assertFalse(phone.shows("下一页"));
        }
    }

    @Test
    public void createThenEditSavesWithTheRowVersion() throws Exception {
        try (Phone phone = leader()) {
            openRoster(phone);
            phone.tap("新建采集员");
            // The name is padded with spaces; the row is later expected to hold it trimmed.
            phone.type("姓名", "  赵一  ");
            phone.type("身高", "172.5");
            phone.type("体重", "60");
            phone.tap("保存采集员");
            phone.see("172.5 cm · 60 kg");
            // Looks the row up in the portal by name, since the new id is generated server-side.
            JSONObject created = collectorNamed(phone, "赵一");
            // A freshly created row starts at version 1.
            assertEquals(1, created.getLong("row_version"));

            phone.tap("赵一");
            phone.see("编辑采集员");
            phone.type("体重", "61.5");
            phone.tap("保存采集员");
            phone.see("172.5 cm · 61.5 kg");
            // created is the portal's own row object, so it already reflects the edit without
            // fetching again: one PATCH moves version 1 to 2.
            assertEquals(2, created.getLong("row_version"));
            assertEquals(61.5, created.getDouble("weight_kg"), 0);
            // Trimmed on create and left unchanged by the edit.
            assertEquals("赵一", created.getString("name"));
        }
    }

    /** Nothing is sent for a blank name or a height of zero; an edit of a collector changed meanwhile is refused. */
    @Test
    public void saveRefusals() throws Exception {
        // Both refusals are client-side checks; the later version-1 assertion shows nothing
        // reached the portal.
        try (Phone phone = leader()) {
            openRoster(phone);
            phone.tap("张悦");
            phone.see("编辑采集员");
            // A name of one space is blank once trimmed.
            phone.type("姓名", " ");
            phone.tap("保存采集员");
            phone.see("请填写 1 到 200 字的姓名。");
            phone.type("姓名", "张悦");
            // The name is valid again, so only the height check can refuse this save.
            phone.type("身高", "0");
            phone.tap("保存采集员");
            phone.see("请填写大于 0 的身高和体重。");
            JSONObject row = phone.portal.find("collectors", ZHANG_YUE);
            assertEquals(1, row.getLong("row_version"));

            // Another leader saves this collector first: the app's If-Match names version 1.
            phone.portal.bump(row);
            phone.type("身高", "163");
            phone.tap("保存采集员");
            phone.waitFor("refusal", () -> phone.texts().contains("记录已被更新，请刷新后重试"));
            // The refused edit leaves height 162 in place, and the version is 2 only because of
            // the bump.
            assertEquals(162, row.getInt("height_cm"));
            assertEquals(2, row.getLong("row_version"));
        }
    }

    /** A photo and a video by the camera app (written to the app's own Uri), both uploaded on save. */
    @Test
    public void photoAndVideoByCameraUploadOnSave() throws Exception {
        try (Phone phone = leader()) {
            // Granted up front so choosing the camera starts it at once instead of asking for
            // permission.
            shadowOf(phone.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            openRoster(phone);
            phone.tap("张悦");
            phone.tap("添加照片");
            phone.choose("直接拍照");
            // A real JPEG, so the app's type check and the decoding under native graphics both
            // accept it.
            byte[] jpeg = jpeg();
            // Returns the Uri the app chose, used at the end to check its file was removed.
            Uri photo = answerCamera(phone, MediaStore.ACTION_IMAGE_CAPTURE, jpeg);
            phone.see("预览照片");
            phone.tap("添加视频");
            phone.choose("直接录制视频");
            Uri video = answerCamera(phone, MediaStore.ACTION_VIDEO_CAPTURE, MP4);
            phone.see("预览视频");

            phone.tap("保存采集员");
            // The list line shows the unchanged height and weight, confirming the save finished
            // and the roster came back.
            phone.see("162 cm · 51 kg");
            // Versions climb 1 to 2 for the PATCH, 3 for the photo and 4 for the video.
            JSONObject row = phone.portal.find("collectors", ZHANG_YUE);
            assertArrayEquals(jpeg, phone.portal.blob(row.getString("photo_blob")).bytes);
            assertEquals("image/jpeg", phone.portal.blob(row.getString("photo_blob")).contentType);
            assertArrayEquals(MP4, phone.portal.blob(row.getString("video_blob")).bytes);
            assertEquals("video/mp4", phone.portal.blob(row.getString("video_blob")).contentType);
            // PATCH, photo, video: each write names the version the one before gave.
            assertEquals(4, row.getLong("row_version"));
            // The camera's files are given up once uploaded.
            assertFalse(CollectorCaptureProvider.ownedFile(phone.activity, photo).exists());
            assertFalse(CollectorCaptureProvider.ownedFile(phone.activity, video).exists());
        }
    }

    /** The album's pick is checked for its type (a GIF is refused) before it is kept and uploaded. */
    @Test
    public void albumPhotoIsCheckedThenUploaded() throws Exception {
        try (Phone phone = leader()) {
            openRoster(phone);
            phone.tap("张悦");
            phone.tap("添加照片");
            phone.choose("从相册选择照片");
            // The picker intent is taken from the activity so the test can answer it as a
            // documents app would.
            Intent picker = nextStarted(phone);
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
            assertEquals("image/*", picker.getType());
            // The .gif name makes Album report image/gif even though the bytes are PNG, and that
            // reported type alone causes the refusal.
            shadowOf(phone.activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(album("loop.gif", PNG)));
            phone.see("请选择 JPG 或 PNG 照片。");
            // After the refusal the slot is back to its add state, so nothing was kept.
            phone.see("添加照片");

            phone.tap("添加照片");
            phone.choose("从相册选择照片");
            // Same picker path with a .png name, which Album reports as image/png.
            shadowOf(phone.activity).receiveResult(nextStarted(phone), Activity.RESULT_OK, new Intent().setData(album("face.png", PNG)));
            phone.see("预览照片");
            phone.tap("保存采集员");
            phone.see("162 cm · 51 kg");
            PortalServer.Blob stored = phone.portal.blob(phone.portal.find("collectors", ZHANG_YUE).getString("photo_blob"));
            assertArrayEquals(PNG, stored.bytes);
            // The stored content type follows what the provider reported.
            assertEquals("image/png", stored.contentType);
        }
    }

    /**
     * Camera answers other than a written file: permission refused, the camera cancelled (its file
     * is discarded), and a camera app that ignored the output Uri but returned its own content Uri.
     */
    @Test
    public void cameraRefusedCancelledOrAnsweringElsewhere() throws Exception {
        try (Phone phone = leader()) {
            openRoster(phone);
            phone.tap("张悦");
            phone.tap("添加照片");
            phone.choose("直接拍照");
            // This test has not granted the camera, so choosing direct capture requests it instead
            // of starting the camera.
            ShadowActivity.PermissionsRequest asked = shadowOf(phone.activity).getLastRequestedPermission();
            assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);
            // -1 is PackageManager.PERMISSION_DENIED, the person refusing.
            phone.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{-1});
            phone.see("相机权限未开启，可从相册选择。");

            shadowOf(phone.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            phone.tap("添加照片");
            phone.choose("直接拍照");
            Intent camera = nextStarted(phone);
            // The app creates its output file before launching the camera, so it already exists
            // here.
            File file = CollectorCaptureProvider.ownedFile(phone.activity, camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class));
            assertTrue(file.exists());
            // A cancelled capture must not leave that file behind.
            shadowOf(phone.activity).receiveResult(camera, Activity.RESULT_CANCELED, null);
            assertFalse(file.exists());
            phone.see("添加照片");

            phone.tap("添加照片");
            phone.choose("直接拍照");
            camera = nextStarted(phone);
            // The camera answers with its own content Uri in the result data instead of writing to
            // EXTRA_OUTPUT; the app takes that Uri, and the photo is only uploaded on save.
            shadowOf(phone.activity).receiveResult(camera, Activity.RESULT_OK, new Intent().setData(album("camera.jpg", jpeg())));
            phone.see("预览照片");
            phone.see("保存后上传");
        }
    }

    /** A stored photo previews from the portal; removing it sends photo_url null, which drops it. */
    @Test
    public void storedPhotoPreviewsAndRemoves() throws Exception {
        try (Phone phone = leader()) {
            openRoster(phone);
            phone.tap("李强");
            // The stored photo is opened from the portal rather than from a local capture.
            phone.tap("预览照片");
            phone.see("预览照片");
            ImageView image = (ImageView) phone.see("采集员照片");
            // The image arrives asynchronously, so the test waits until the view holds a bitmap.
            phone.waitFor("photo", () -> image.getDrawable() instanceof BitmapDrawable);
            // The seeded photo decodes to a width of 16 pixels.
            assertEquals(16, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
            // Closing the preview dialog returns to the edit form for the remove step.
            ShadowDialog.getLatestDialog().dismiss();

            phone.tap("照片更多操作");
            phone.choose("移除照片");
            phone.see("添加照片");
            phone.tap("保存采集员");
            phone.see("176 cm · 68.5 kg");
            JSONObject row = phone.portal.find("collectors", LI_QIANG);
            // Removal drops photo_blob from the row, and the single PATCH takes it from version 1
            // to 2.
            assertFalse(row.has("photo_blob"));
            assertEquals(2, row.getLong("row_version"));
        }
    }

    /** A binding opens the roster in selection mode: active collectors only, and the pick is handed back. */
    @Test
    public void bindingPicksACollector() throws Exception {
        // A member, not a leader, opens the roster in selection mode.
        try (Phone phone = signedIn("member01", "Member#2025")) {
            phone.tap("城市道路采集 / 晨间路口 A");
            phone.tap("连接设备");
            phone.see("选择采集员");
            phone.see("请选择实际佩戴设备的人员。采集员使用团队档案，无需登录 App。");
            phone.see("张悦");
            // Selection mode hides the deactivated collector and offers no create button.
            assertFalse(phone.shows("周婷"));
            assertFalse(phone.shows("新建采集员"));
            Button confirm = (Button) phone.see("确认采集员");
            // Confirm stays disabled until a collector is picked; its label then gains the picked
            // name.
            assertFalse(confirm.isEnabled());
            phone.tap("张悦");
            phone.tap("确认采集员 · 张悦");
            phone.see("连接设备");
            phone.see("张悦");
            // The selection page has closed and the binding page shows the chosen name.
            assertFalse(phone.shows("选择采集员"));
        }
    }

    private static Phone leader() throws Exception {
        return signedIn("leader01", "Leader#2025");
    }

    private static Phone signedIn(String account, String password) throws Exception {
        Phone phone = new Phone();
        phone.signIn(account, password);
        return phone;
    }

    /**
     * Waits for a seeded name, so callers start with the roster loaded.
     */
    private static void openRoster(Phone phone) {
        phone.tap("团队工作台");
        phone.tap("采集员");
        phone.see("李强");
    }

    private static JSONObject collectorNamed(Phone phone, String name) {
        JSONObject found = null;
        // The loop keeps the last matching row; with duplicate names the latest one in table order
        // wins, and none found fails the assertNotNull.
        for (JSONObject row : phone.portal.select("collectors", row -> name.equals(row.optString("name")))) found = row;
        assertNotNull(found);
        return found;
    }


    /** Plays the camera app: writes the capture to the Uri the app handed in, then answers RESULT_OK. */
    private static Uri answerCamera(Phone phone, String action, byte[] capture) throws Exception {
        // The camera intent must already have been started by the app; its action tells photo from
        // video.
        Intent camera = nextStarted(phone);
        assertEquals(action, camera.getAction());
        // The output Uri comes from the app's intent, so the bytes land where the app will read
        // them back.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        // Writing through the content resolver goes through whichever provider owns the Uri, as a
        // real camera app's write would.
        try (OutputStream out = phone.activity.getContentResolver().openOutputStream(output)) {
            out.write(capture);
        }
        // No result data, as for a camera that wrote to EXTRA_OUTPUT.
        shadowOf(phone.activity).receiveResult(camera, Activity.RESULT_OK, null);
        return output;
    }

    private static Intent nextStarted(Phone phone) {
        // Peeking first waits without consuming; the get below then takes the intent off the
        // queue.
        phone.waitFor("an activity started", () -> shadowOf(phone.activity).peekNextStartedActivityForResult() != null);
        return shadowOf(phone.activity).getNextStartedActivityForResult().intent;
    }

    private static byte[] jpeg() throws Exception {
        // A blank 8 by 6 RGB image; only its JPEG encoding matters here.
        BufferedImage image = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** A file in the phone's album (a documents app): a content Uri the picker hands back. */
    private static Uri album(String name, byte[] bytes) throws Exception {
        // Registered on every call under one authority, so each Uri below resolves to Album.
        Robolectric.setupContentProvider(Album.class, Album.AUTHORITY);
        File file = new File(Album.directory(), name);
        Files.write(file.toPath(), bytes);
        // The last path segment is the file name that Album's openFile and getType read back.
        return Uri.parse("content://" + Album.AUTHORITY + "/" + name);
    }

    /** The phone's documents app that the picker and some camera apps answer with. */
    public static final class Album extends ContentProvider {
        /**
         * The platform's media documents authority, so the Uri resembles one a real picker
         * returns.
         */
        static final String AUTHORITY = "com.android.providers.media.documents";

        static File directory() {
            // Relative to the working directory; mkdirs makes it on first use and does nothing
            // after.
            File directory = new File("target", "album");
            directory.mkdirs();
            return directory;
        }

        @Override public boolean onCreate() { return true; }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Always opens read-only, whatever mode the caller asks for.
            return ParcelFileDescriptor.open(new File(directory(), uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public String getType(Uri uri) {
            String name = uri.getLastPathSegment();
            // The file extension picks an index into the split list: loop.gif gives 2, image/gif,
            // and any other name, such as camera.jpg, falls through to 3, image/jpeg.
            return "video/mp4 image/png image/gif image/jpeg".split(" ")[name.endsWith(".mp4") ? 0 : name.endsWith(".png") ? 1 : name.endsWith(".gif") ? 2 : 3];
        }

        /**
         * Queries and writes have no use here and answer with null or zero.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    }
}

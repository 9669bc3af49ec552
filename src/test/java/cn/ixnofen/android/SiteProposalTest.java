/*
 * Covers site proposals against the local PortalServer. open() signs in as a member and enters
 * proposals, and each test then fills forms, saves and submits through the UI while reading or
 * altering the server's rows directly. The test thread edits rows only inside synchronized
 * (phone.portal) and calls bump on a row it changed; that is how a reviewer's decision or another
 * person's edit is staged. Photo picks use picture, which writes a real image file and serves it
 * through a test content provider, and answerPicker, which answers the app's document-picker
 * request with that Uri.
 */
package cn.ixnofen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileInputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Job 14: site proposals, from the capture home's entry through the portal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SiteProposalTest {
    /**
     * Authority of the test album provider; picture builds its content Uris with it.
     */
    private static final String ALBUM = "cn.ixnofen.test.album";

    @Test
    public void newProposalWithSceneTypeAndPhotoIsSavedAndSubmitted() throws Exception {
        try (Phone phone = open()) {
            phone.see("场地征集 01 · 装配工位");
            phone.tap("提报场地");
            phone.type("场地名称 *", "一号装配车间");
            phone.type("详细地址 *", "北京市朝阳区示例路 1 号");
            phone.type("经度 *", "116.4569");
            phone.type("纬度 *", "39.9139");
            // The scene starts from the task; the picker offers the enabled three-level leaves.
            phone.tap("业务场景分类：工业制造 / 装配 / 线束装配");
            phone.choose("工业制造 / 装配 / 螺栓紧固");
            phone.see("业务场景分类：工业制造 / 装配 / 螺栓紧固");
            // Without a photo the app's own check stops the submit before any request.
            phone.tap("提交审核");
            phone.see("请至少上传一张场地或场景照片。");

            phone.tap("添加场地照片");
            answerPicker(phone, picture(phone, "site.png"));
            // The photo is uploaded but becomes part of the proposal only when the draft is saved.
            phone.see("照片已上传，请保存草稿将照片关联到提报。");
            phone.tap("查看场地照片 1");
            ImageView image = (ImageView) phone.see("场地或场景照片");
            // Width 40 shows the displayed image was decoded from the 40×30 picture.
            assertEquals(40, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
            phone.tap("关闭");

            phone.tap("保存草稿");
            phone.see("草稿已保存，可退出后从我的提报继续编辑。");
            phone.tap("提交审核");
            phone.tap("提交");
            phone.see("已提交审核，请等待审核结果。");
            JSONObject proposal = proposal(phone, "一号装配车间");
            assertEquals("PENDING", proposal.optString("state"));
            JSONObject document = proposal.getJSONObject("document");
            assertEquals("一号装配车间", document.getString("name"));
            // A delta of 0 requires the longitude exactly as typed.
            assertEquals(116.4569, document.getJSONObject("location").getDouble("longitude"), 0);
            // The chosen leaf reaches the server as this type code.
            assertEquals("INDUSTRY_ASSEMBLY_FASTENING",
                    document.getJSONArray("scenes").getJSONObject(0).getString("type_code"));
            assertEquals(1, document.getJSONArray("photos").length());
        }
    }

    @Test
    public void proposalSaveSubmitAndWithdrawSendBackTheETagThePortalGave() throws Exception {
        try (Phone phone = open()) {
            phone.tap("查看我的提报");
            phone.type("搜索场地或提报资料", "示例路 5 号");
            phone.tap("搜索");
            phone.tap("候选场地 05");
            phone.see("退回补充");
            phone.type("联系电话", "010-6000 0005");
            phone.tap("保存草稿");
            phone.see("草稿已保存，可退出后从我的提报继续编辑。");
            phone.tap("提交审核");
            phone.tap("提交");
            phone.see("已提交审核，请等待审核结果。");
            phone.tap("撤回并继续编辑");
            phone.tap("撤回");
            phone.see("已撤回，可以继续编辑。");
            phone.type("联系电话", "010-6000 0006");
            phone.tap("保存草稿");
            phone.see("草稿已保存，可退出后从我的提报继续编辑。");
            // Each write above is refused with 412 unless it sent back the ETag of the answer before.
            JSONObject proposal = proposal(phone, "候选场地 05");
            // The last save after the withdraw leaves a draft holding the second phone number.
            assertEquals("DRAFT", proposal.getString("state"));
            assertEquals("010-6000 0006", proposal.getJSONObject("document").getString("contact_phone"));
        }
    }

    @Test
    public void myProposalsPageAndARefreshShowsTheReview() throws Exception {
        try (Phone phone = open()) {
            phone.tap("查看我的提报");
            phone.see("候选场地 27");
            // Items 27 and 28 fall on different pages, and paging shows one page at a time.
            phone.tap("下一页");
            phone.see("候选场地 28");
            assertFalse(phone.shows("候选场地 27"));
            phone.tap("上一页");
            phone.tap("候选场地 27");
            phone.see("待审核");
            // A reviewer approves it on the portal, with the name set right.
            JSONObject proposal = proposal(phone, "候选场地 27");
            // Row edits are made under the portal's lock.
            synchronized (phone.portal) {
                // Copied through its text, so the reviewed document is separate from the submitted
                // one, whose name stays as it was.
                JSONObject normalized = new JSONObject(proposal.getJSONObject("document").toString())
                        .put("name", "候选场地 27（审核规范名）");
                proposal.put("state", "APPROVED");
                proposal.getJSONArray("reviews").put(new JSONObject().put("decision", "APPROVED")
                        .put("reason", "资料完整。").put("created_at", "2025-07-01T11:00:00+08:00")
                        .put("normalized_document", normalized));
                phone.portal.bump(proposal);
            }
            phone.tap("刷新审核结果");
            phone.see("以下展示审核通过的场地资料。");
            phone.see("已通过");
            // After the refresh the page shows the reviewed name, not the submitted one.
            phone.see("候选场地 27（审核规范名）");
        }
    }

    /** A proposal that could not be read is read again in the same screen, so Back leads to the list. */
    @Test
    public void unreadableProposalIsReadAgainInPlace() throws Exception {
        try (Phone phone = open()) {
            phone.tap("查看我的提报");
            phone.see("候选场地 08");
            JSONObject proposal = proposal(phone, "候选场地 08");
            // rows returns the live array, so taking the row out makes the proposal unreadable on
            // the next open.
            JSONArray proposals = phone.portal.rows("site_proposals");
            synchronized (phone.portal) {
                // Rows are compared by reference, so only this row object is removed.
                for (int i = 0; i < proposals.length(); i++) if (proposals.opt(i) == proposal) proposals.remove(i);
            }
            phone.tap("候选场地 08");
            phone.see("重新读取");
            synchronized (phone.portal) {
                // The same object is put back, at the end of the array.
                proposals.put(proposal);
            }
            phone.tap("重新读取");
            phone.see("草稿");
            phone.tap("返回");
            // The paging button shows that Back reached the list.
            phone.see("下一页");
        }
    }

    @Test
    public void leavingUnsavedWorkAsksFirst() throws Exception {
        try (Phone phone = open()) {
            phone.tap("提报场地");
            phone.see("新建场地提报");
            // An untouched form is left without asking, back on the capture home.
            phone.activity.onBackPressed();
            phone.see("刷新任务");
            phone.tap("提报场地");
            phone.type("场地名称 *", "一号装配车间");
            phone.activity.onBackPressed();
            phone.see("资料尚未保存");
            phone.tap("继续填写");
            assertEquals("一号装配车间", phone.field("场地名称 *").getText().toString());
            phone.activity.onBackPressed();
            phone.tap("离开");
            phone.see("刷新任务");
            // Leaving discarded the typed name, so no row on the server has it.
            assertTrue(phone.portal.select("site_proposals",
                    p -> p.optString("name").equals("一号装配车间")).isEmpty());
        }
    }

    @Test
    public void aConflictingSaveStaysUnconfirmedUntilTheServerCopyIsRead() throws Exception {
        try (Phone phone = open()) {
            phone.tap("查看我的提报");
            phone.tap("候选场地 08");
            phone.see("草稿");
            // Meanwhile the team leader renames it on the portal.
            JSONObject proposal = proposal(phone, "候选场地 08");
            synchronized (phone.portal) {
                proposal.getJSONObject("document").put("name", "候选场地 08（组长修改）");
                phone.portal.bump(proposal);
            }
            // The app's copy is now older than the server's, so this save is refused with the
            // conflict message.
            phone.type("联系电话", "010-6000 0008");
            phone.tap("保存草稿");
            phone.waitFor("the conflict", () -> phone.texts().contains("记录已被更新，请刷新后重试"));
            phone.tap("核对服务端保存结果");
            phone.tap("重新读取");
            phone.see("已刷新服务端结果。");
            // Reading again brings in the leader's name.
            assertEquals("候选场地 08（组长修改）", phone.field("场地名称 *").getText().toString());
            phone.type("联系电话", "010-6000 0008");
            phone.tap("保存草稿");
            phone.see("草稿已保存，可退出后从我的提报继续编辑。");
            // The same row object now holds the number, as the server updates rows in place.
            assertEquals("010-6000 0008", proposal.getJSONObject("document").getString("contact_phone"));
        }
    }

    @Test
    public void badCoordinatesAndPhotoTypesAreRefusedBeforeSending() throws Exception {
        try (Phone phone = open()) {
            phone.tap("提报场地");
            // 181 is outside the longitude range of −180 to 180.
            phone.type("经度 *", "181");
            phone.tap("保存草稿");
            phone.see("请先修正经纬度，再保存。");
            phone.type("经度 *", "116.4569");
            phone.tap("添加场地照片");
            answerPicker(phone, picture(phone, "site.gif"));
            // The provider reports image/gif, a type the app refuses.
            phone.see("尚未确认照片上传结果。场地和场景照片支持 JPG 或 PNG，单张不超过 5 MiB");
            phone.tap("放弃本次照片选择");
            phone.see("已取消本次照片选择，原有照片保留。");
        }
    }

    private static Phone open() throws Exception {
        Phone phone = new Phone();
        phone.signIn("member01", "Member#2025");
        phone.tap("场地提报");
        return phone;
    }

    /** The stand-in's row of the proposal with this name. */
    private static JSONObject proposal(Phone phone, String name) {
        // The first row with this name; with none, get(0) throws.
        return phone.portal.select("site_proposals", p -> p.optString("name").equals(name)).get(0);
    }


    /**
     * A 40×30 picture the test made, in the album the picker answers from: the album's provider
     * gives its type, and its bytes are what the resolver reads for the Uri.
     */
    private static Uri picture(Phone phone, String name) throws Exception {
        // The name is the file's suffix, so its extension is kept, as in site.png.
        File file = File.createTempFile("album", name);
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB),
                name.substring(name.lastIndexOf('.') + 1), file);
        Uri uri = Uri.parse("content://" + ALBUM + "/" + name);
        Robolectric.setupContentProvider(Album.class, ALBUM);
        // Every read of the Uri opens a fresh stream on the same file.
        shadowOf(phone.activity.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        return uri;
    }

    /** The person picks the picture in the document picker the app opened. */
    private static void answerPicker(Phone phone, Uri picked) {
        ShadowActivity activity = shadowOf(phone.activity);
        // Asserts the app opened the system document picker before answering it.
        ShadowActivity.IntentForResult request = activity.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        // Delivers RESULT_OK with the picked Uri, as the picker would.
        activity.receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picked));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The album app's provider, as far as the app asks it: the type of a picked picture. */
    public static final class Album extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            String name = uri.getLastPathSegment();
            // The type follows the extension: site.png gives image/png and site.gif gives
            // image/gif.
            return "image/" + name.substring(name.lastIndexOf('.') + 1);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}

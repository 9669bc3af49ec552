/*
 * Drives the app under Robolectric as member01 to check the Mine tab: the profile fields, the
 * settings pages and the intent they start, the permission rows against shadow grants, and My
 * uploads with paging, search, detail, clipboard copies and the filter dialog. Each test opens a
 * Phone in try-with-resources, so it is closed even when an assertion fails. Rows of phone.portal
 * are only changed while holding its lock. Helpers below read key-value cards, collect card ids,
 * choose spinner options and dates, and search a dialog's view tree.
 */
package cn.ixnofen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import portal.PortalServer;

/** Jobs 20 and 21: the Mine tab's profile and settings, and My uploads with its filter dialog. */
@RunWith(RobolectricTestRunner.class)
public class MineTest {
    /** member01's "录制 24": failed quality check, project 城市道路采集 2025. */
    private static final String SEGMENT_24 = "0e5c250f-1da5-54e2-8add-038919164f48";
    /**
     * The upload record number paired with SEGMENT_24, compared with the clipboard after its row
     * in the detail is tapped.
     */
    private static final String SUBMISSION_24 = "ca01e800-99b5-5686-aaa4-1d18469d682e";
    /**
     * Together with SEGMENT_24, the failed recordings of the project; the filter test expects them
     * in the order 24, 10, 03.
     */
    private static final String SEGMENT_10 = "4d9ec650-d57b-5ec5-a539-4dd18f659fa2";
    private static final String SEGMENT_03 = "499a96fc-4495-5de4-a8fd-71e6b81a8727";
    /**
     * SEARCH is matched as the search bar's hint and KEYWORD as the filter dialog's keyword field
     * hint, so both fields are found while empty.
     */
    private static final String SEARCH = "搜索任务、录制名称或原始录制 ID";
    private static final String KEYWORD = "原始录制 ID、任务名称或客户端提交编号";

    /** Job 20: profile; settings with cleanup (system settings), about and help. */
    @Test
    public void profileAndSettings() throws Exception {
        try (Phone phone = new Phone()) {
            phone.signIn("member01", "Member#2025");
            phone.tap("我的");
            phone.see("member01 · 采集成员");
            phone.tap("资料");
            phone.see("个人资料");
            // The order of the keys sets the order of the returned list, so the expected list
            // lines up with these labels.
            assertEquals(List.of("王敏", "member01", "东区采集一队", "采集成员"), values(phone, "姓名", "登录名", "团队", "角色"));
            phone.tap("返回");
            phone.tap("设置");
            phone.tap("清理空间");
            phone.see("清理缓存");
            phone.tap("打开系统设置");
            // The tap must have started an activity; the intent opens the app-details screen for
            // the app's own package URI.
            Intent settings = shadowOf(phone.activity).getNextStartedActivity();
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
            assertEquals("package:cn.ixnofen.android", settings.getDataString());
            phone.tap("返回");
            phone.tap("关于 EGO 采集");
            assertEquals(List.of("0.2.10"), values(phone, "当前版本"));
            phone.tap("使用帮助");
            phone.see("现场采集");
            phone.see("原件上传");
        }
    }

    /** Permission rows follow the phone's grants: precise before coarse, nearby only with both; refresh redraws in place. */
    @Test
    public void permissionStatusFollowsTheGrants() throws Exception {
        try (Phone phone = new Phone()) {
            ShadowApplication app = shadowOf(phone.activity.getApplication());
            // Granted before sign-in, so the first drawing of the rows already sees them: coarse
            // location, camera and only the scan half of nearby devices.
            app.grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
                    Manifest.permission.BLUETOOTH_SCAN);
            phone.signIn("member01", "Member#2025");
            phone.tap("我的");
            phone.tap("设置");
            phone.tap("系统权限");
            String[] rows = {"通知权限", "位置", "相机", "麦克风", "附近设备"};
            // Coarse alone gives the approximate-location text; nearby devices stays not allowed
            // while only BLUETOOTH_SCAN is held, and the microphone has no grant.
            assertEquals(List.of("已允许", "已允许大致位置", "已允许", "未允许", "未允许"), values(phone, rows));

            // Second round: fine location now outranks coarse, the microphone and both Bluetooth
            // grants are held, and notifications are switched off in the shadow
            // NotificationManager.
            app.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.BLUETOOTH_CONNECT);
            shadowOf((NotificationManager) phone.activity.getSystemService(Context.NOTIFICATION_SERVICE))
                    .setNotificationsEnabled(false);
            phone.tap("刷新权限状态");
            assertEquals(List.of("未允许", "已允许精确位置", "已允许", "已允许", "已允许"), values(phone, rows));
            // Exactly one refresh button after the refresh shows the rows were redrawn in place
            // rather than appended below the old ones.
            assertEquals(1, phone.all(TextView.class, view -> "刷新权限状态".contentEquals(view.getText())).size());
        }
    }

    /** Job 21: My uploads lists, pages, searches, opens a detail and copies its ids. */
    @Test
    public void myUploadsListPagesSearchDetailAndCopy() throws Exception {
        try (Phone phone = new Phone()) {
            // Three older uploads make member01's list 26 long: two pages of 25.
            synchronized (phone.portal) {
                // get(0) fails the test if that recording is missing; its copy keeps every other
                // field, so each clone belongs to member01 like the original.
                JSONObject first = phone.portal.select("recordings",
                        row -> "9b84b156-1be7-53a9-8cdc-00e9aba9f8c2".equals(row.optString("segment_id"))).get(0);
                // The 23 existing rows plus days 1 to 3 make 26; the assertions expect day 2 on
                // the first page and day 1 alone on the second.
                for (int day = 1; day <= 3; day++) {
                    phone.portal.rows("recordings").put(PortalServer.copy(first)
                            .put("segment_id", PortalServer.newId()).put("submission_id", PortalServer.newId())
                            .put("recording_name", "早期录制 " + day).put("submitted_at", "2025-04-0" + day + "T09:00:00+08:00"));
                }
            }
            phone.signIn("member01", "Member#2025");
            phone.tap("我的");
            phone.tap("我的上传");
            phone.see("早期录制 2");
            assertEquals(25, cards(phone).size());
            assertFalse(phone.shows("早期录制 1"));
            // The 26th card arrives with the second page, and the button is gone because nothing
            // is left to load.
            phone.tap("加载更多");
            phone.see("早期录制 1");
            assertEquals(26, cards(phone).size());
            assertFalse(phone.shows("加载更多"));

            // A search with no match shows the empty-list text before a real name is searched.
            phone.type(SEARCH, "没有这个录制");
            phone.tap("搜索");
            phone.see("暂无上传记录");
            phone.type(SEARCH, "录制 24");
            phone.tap("搜索");
            phone.waitFor("one result", () -> cards(phone).equals(List.of(SEGMENT_24)));

            // The card's id line opens its detail; the later bare label tap copies the id instead.
            phone.tap("原始录制 ID " + SEGMENT_24);
            phone.see("录制 24");
            assertEquals(List.of("未通过", "画面遮挡超过 20%"), values(phone, "机器质检", "问题说明"));
            ClipboardManager clipboard = (ClipboardManager) phone.activity.getSystemService(Context.CLIPBOARD_SERVICE);
            // The clipboard holds the full id without the label, and a toast confirms the copy.
            phone.tap("原始录制 ID");
            assertEquals(SEGMENT_24, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
            assertEquals("已复制原始录制 ID", ShadowToast.getTextOfLatestToast());
            phone.tap("上传记录编号");
            assertEquals(SUBMISSION_24, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        }
    }

    /** A detail the portal cannot give shows the failure and a retry that reads it again in the same page. */
    @Test
    public void unreadableDetailOffersARetry() throws Exception {
        try (Phone phone = new Phone()) {
            phone.signIn("member01", "Member#2025");
            phone.tap("我的");
            phone.tap("我的上传");
            phone.see("原始录制 ID " + SEGMENT_24);
            // The same array the portal serves, so removing the row makes the detail request fail
            // and putting it back lets the retry succeed.
            JSONArray recordings = phone.portal.rows("recordings");
            JSONObject row = null;
            synchronized (phone.portal) {
                for (int i = 0; i < recordings.length(); i++) {
                    // The removed row is kept so it can be put back unchanged.
                    if (SEGMENT_24.equals(recordings.getJSONObject(i).optString("segment_id"))) row = (JSONObject) recordings.remove(i);
                }
            }
            phone.tap("原始录制 ID " + SEGMENT_24);
            phone.see("无法读取上传详情");
            synchronized (phone.portal) {
                recordings.put(row);
            }
            phone.tap("重新加载");
            // The retry reloads within the same page; back then returns to the list.
            phone.see("画面遮挡超过 20%");
            phone.tap("返回");
            phone.see("原始录制 ID " + SEGMENT_24);
        }
    }

    /**
     * Issue 7: from My uploads the filter dialog narrows the list on the stand-in and describes it;
     * reset undoes it. The search bar's text is the one keyword: the dialog opens with it and its
     * own goes back in the bar.
     */
    @Test
    public void filterDialogNarrowsMyUploads() throws Exception {
        try (Phone phone = new Phone()) {
            phone.signIn("member01", "Member#2025");
            phone.tap("我的");
            phone.tap("我的上传");
            // 23 is member01's whole list with no extra rows.
            phone.waitFor("the list", () -> cards(phone).size() == 23);
            phone.type(SEARCH, "录制 24");
            phone.tap("搜索");
            // A search from the bar is described by a summary line.
            phone.see("关键词 录制 24");
            phone.tap("筛选");
            phone.see("筛选录制");
            // The dialog opens with the bar's keyword already in its field.
            assertEquals("录制 24", phone.field(KEYWORD).getText().toString());
            phone.type(KEYWORD, "录制 10");
            choose(phone, "项目", "城市道路采集 2025");
            choose(phone, "质检结果", "未通过");
            phone.tap("查询");
            // The summary joins the parts with " · " in project, keyword, result order.
            phone.see("项目 城市道路采集 2025 · 关键词 录制 10 · 质检结果 未通过");
            phone.waitFor("the keyword's one", () -> cards(phone).equals(List.of(SEGMENT_10)));
            // The dialog's keyword is written back into the search bar.
            assertEquals("录制 10", phone.field(SEARCH).getText().toString());
            // Emptying the bar and searching drops only the keyword; the project and result
            // filters stay.
            phone.type(SEARCH, "");
            phone.tap("搜索");
            phone.see("项目 城市道路采集 2025 · 质检结果 未通过");
            phone.waitFor("the failed ones of the project", () -> cards(phone).equals(List.of(SEGMENT_24, SEGMENT_10, SEGMENT_03)));

            phone.tap("筛选");
            // Reset clears every filter, bringing back all 23 cards and removing the summary.
            phone.tap("重置");
            phone.waitFor("the whole list", () -> cards(phone).size() == 23);
            assertFalse(phone.shows("项目 城市道路采集 2025 · 质检结果 未通过"));
        }
    }

    /** The received-date range takes whole days at UTC+8; an end before the start or a long keyword keeps the dialog open. */
    @Test
    public void filterDatesAreWholeDaysAndBadInputIsRefused() throws Exception {
        try (Phone phone = new Phone()) {
            phone.signIn("member01", "Member#2025");
            phone.tap("我的");
            phone.tap("我的上传");
            phone.see("原始录制 ID " + SEGMENT_24);
            phone.tap("筛选");
            // The filter dialog is handled directly so its positive button and fields can be
            // reached.
            AlertDialog filters = (AlertDialog) ShadowDialog.getLatestDialog();
            EditText keyword = (EditText) find(filters, KEYWORD);
            // 101 characters is one over the 100 limit; the error lands on the field itself.
            keyword.setText("录".repeat(101));
            click(filters.getButton(DialogInterface.BUTTON_POSITIVE));
            assertEquals("关键词最多输入 100 个字符", String.valueOf(keyword.getError()));
            keyword.setText("");

            // End May 9 before start May 10 is refused with a toast, and the dialog stays open.
            pick(filters, "开始日期", 2025, 5, 10);
            pick(filters, "结束日期", 2025, 5, 9);
            click(filters.getButton(DialogInterface.BUTTON_POSITIVE));
            assertEquals("结束日期不能早于开始日期", ShadowToast.getTextOfLatestToast());
            assertTrue(filters.isShowing());
            // Once a date is chosen, the end button's text carries it, so it is found by that
            // text.
            pick(filters, "结束日期 2025-05-09", 2025, 5, 10);
            click(filters.getButton(DialogInterface.BUTTON_POSITIVE));
            assertFalse(filters.isShowing());
            // One chosen day appears as both ends of an inclusive range.
            phone.see("接收完成日期 2025-05-10 至 2025-05-10");
            // Only 录制 10 was received that day (10:09 at UTC+8).
            phone.waitFor("that day's upload", () -> cards(phone).equals(List.of(SEGMENT_10)));
        }
    }


    /** The value shown under each key of the page's key-value cards. */
    private static List<String> values(Phone phone, String... keys) {
        // Each key's label view is found; its parent is the card, and child 1 is taken as the
        // value.
        List<String> values = new ArrayList<>();
        for (String key : keys) {
            ViewGroup card = (ViewGroup) phone.see(key).getParent();
            values.add(((TextView) card.getChildAt(1)).getText().toString());
        }
        return values;
    }

    /** The recording ids of the upload cards shown, in order. */
    private static List<String> cards(Phone phone) {
        // Only visible id lines count; the prefix is cut off, so each entry is the bare recording
        // id in view-tree order.
        List<String> ids = new ArrayList<>();
        for (TextView view : phone.all(TextView.class, view -> view.isShown() && view.getText().toString().startsWith("原始录制 ID "))) {
            ids.add(view.getText().toString().substring("原始录制 ID ".length()));
        }
        return ids;
    }

    private static void choose(Phone phone, String spinnerName, String option) {
        // The spinner is found by content description. If several items match, the last one stays
        // selected; if none match, the assertion below fails.
        Spinner spinner = phone.all(Spinner.class, view -> spinnerName.contentEquals(view.getContentDescription())).get(0);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (option.equals(String.valueOf(spinner.getItemAtPosition(i)))) spinner.setSelection(i);
        }
        assertEquals(option, String.valueOf(spinner.getSelectedItem()));
    }

    /** Taps the date button and sets the date in the picker it opens, as a person does. */
    private static void pick(Dialog filters, String button, int year, int month, int day) {
        // The date button opens a DatePickerDialog, which becomes the latest dialog.
        click(find(filters, button));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so pick(..., 2025, 5, 10) sets May 10.
        picker.updateDate(year, month - 1, day);
        click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /**
     * The main looper is idled after the click, so work posted by the click has run before the
     * next assertion.
     */
    private static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view of this dialog that shows the text (or has it as its hint). */
    private static View find(Dialog dialog, String text) {
        // Breadth-first over the dialog's view tree. A view matches on its shown text or hint; a
        // null hint becomes "null" and never matches a label.
        List<View> pending = new ArrayList<>(List.of(dialog.getWindow().getDecorView()));
        while (!pending.isEmpty()) {
            View view = pending.remove(0);
            if (view instanceof TextView shown && (text.contentEquals(shown.getText()) || text.equals(String.valueOf(shown.getHint())))) return view;
            if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) pending.add(group.getChildAt(i));
        }
        // Fails the test if no view in the dialog matches.
        throw new AssertionError("no " + text + " in the dialog");
    }
}

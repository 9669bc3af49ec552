/*
 * Robolectric tests of the capture tab: paged lists of current and history tasks with a project
 * filter and a debounced search, task detail pages, a history task's recordings, and standalone
 * device preparation with a GPS position check. Rows are counted by the chip text they carry, not
 * by views of the list. The main looper is advanced by hand to get past the 300 ms debounce and to
 * deliver GPS fixes. The fixes are put into the LocationManager shadow at latitude offsets north
 * of the site.
 */
package cn.ixnofen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Jobs 5-8 of the capture tab: task list, active task, history task, standalone device prep. */
@RunWith(RobolectricTestRunner.class)
public class CaptureTasksTest {
    /** The site of 城市道路采集 / 晨间路口 A (东三环辅路 3 号点), WGS84. */
    private static final double SITE_LATITUDE = 39.9139;
    /**
     * Fixes keep this longitude and move only the latitude, so distance grows due north.
     */
    private static final double SITE_LONGITUDE = 116.4569;

    /** Job 5: current tasks in pages of 20, a project chip, debounced search, history mode. */
    @Test
    public void taskListPagesProjectsSearchAndHistory() throws Exception {
        try (Phone phone = signedIn()) {
            phone.see("城市道路采集 / 晨间路口 A");
            // Current tasks come in pages of 20; the second page holds the other 4, so there is no
            // further page.
            assertEquals(20, taskRows(phone));
            phone.tap("下一页");
            phone.see("批量采集任务 / 路段 23");
            assertEquals(4, taskRows(phone));
            assertFalse(phone.shows("下一页"));

            phone.tap("室内作业场景");
            phone.see("室内作业场景 / 装配工位采集");
            // The project chip narrows the list to 11 tasks, which fit on one page.
            assertEquals(11, taskRows(phone));
            assertFalse(phone.shows("上一页"));

            phone.type("搜索采集任务名称", "路段 12");
            // Nothing loads until the typing has paused for 300 ms.
            Thread.sleep(500);
            phone.see("正在加载任务");
            assertEquals(0, taskRows(phone));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            phone.see("批量采集任务 / 路段 12");
            assertEquals(1, taskRows(phone));

            phone.tap("历史任务");
            phone.see("城市道路采集 / 上周晨间路口");
            phone.see("已关闭");
            phone.see("已结束");
            // Three history rows, counted by their state chips.
            assertEquals(3, historyRows(phone));
        }
    }

    /**
     * Job 5's rules: a search without matches offers to clear it; each mode keeps its own project,
     * search and page.
     */
    @Test
    public void emptySearchAndEachModeKeepsItsFilters() throws Exception {
        try (Phone phone = signedIn()) {
            phone.see("城市道路采集 / 晨间路口 A");
            // Page 2 of current tasks is left here, to check that it survives the visit to
            // history.
            phone.tap("下一页");
            phone.see("批量采集任务 / 路段 23");
            phone.tap("历史任务");
            phone.see("城市道路采集 / 上周晨间路口");
            phone.type("搜索采集任务名称", "没有这个任务");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            phone.see("未找到匹配的任务");

            phone.tap("任务采集");
            phone.see("批量采集任务 / 路段 23");
            // The history search did not change the current tasks' search field.
            assertEquals("", phone.field("搜索采集任务名称").getText().toString());
            phone.tap("历史任务");
            phone.see("未找到匹配的任务");
            // Coming back to history restores its own search text and empty result.
            assertEquals("没有这个任务", phone.field("搜索采集任务名称").getText().toString());
            phone.tap("清除搜索");
            // Clearing the search also waits out the debounce before the full history list
            // returns.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            phone.see("城市道路采集 / 上周晨间路口");
            assertEquals(3, historyRows(phone));
        }
    }

    /**
     * Job 6: an active task's card and SOP with "connect device" and the standalone prep; a legacy
     * task shows its requirements; a blocked task only its reason.
     */
    @Test
    public void openActiveTasks() throws Exception {
        try (Phone phone = signedIn()) {
            phone.tap("城市道路采集 / 晨间路口 A");
            phone.see("城市道路采集 2025 · 任务采集");
            phone.see("采集场地  东三环辅路 3 号点");
            phone.see("批准时长  02:00:00");
            phone.see("本次岗位 SOP");
            phone.see("开录前核对设备时间；沿指定路线匀速行走，保持镜头无遮挡。");
            phone.see("独立设备准备");
            phone.see("连接设备");
            phone.tap("返回");

            // A legacy task shows its requirements and target duration instead of an SOP.
            phone.tap("道路旧版任务 / 辅路夜间段");
            phone.see("采集要求");
            phone.see("覆盖早晚两个时段，每段不少于 30 分钟。");
            phone.see("目标时长  01:30:00");
            phone.tap("返回");

            phone.tap("城市道路采集 / 午间路口 C");
            phone.see("采集时段未开始，请在开始时间后再试。");
            // A task whose time slot has not started shows only its reason and neither action.
            assertFalse(phone.shows("连接设备"));
            assertFalse(phone.shows("独立设备准备"));
        }
    }

    /**
     * Job 7: a history task's detail, its 27 recordings in pages of 25, and a recording's detail;
     * back from the detail returns to the page it was opened from.
     */
    @Test
    public void historyTaskRecordings() throws Exception {
        try (Phone phone = signedIn()) {
            phone.tap("历史任务");
            phone.tap("城市道路采集 / 上周晨间路口");
            phone.see("已关闭");
            phone.see("采集场地  东三环辅路 3 号点");
            phone.see("任务要求");
            phone.tap("查看关联录制（27）");
            phone.see("第 1 / 2 页");
            // 27 recordings in pages of 25: page 1 has 25 rows, page 2 the other 2. Rows are
            // counted by their duration prefix.
            assertEquals(25, phone.all(TextView.class, view -> view.isShown()
                    && view.getText().toString().startsWith("原始时长  ")).size());
            phone.tap("下一页");
            phone.see("第 2 / 2 页");
            phone.tap("录制 01");
            phone.see("采集录制");
            phone.see("李强");
            phone.see("陈立");
            phone.see("通过");
            phone.see("00:10:00");
            phone.see("AS-EGO2-0001");
            phone.see("b6fd3d5c-bb7a-5708-a4c4-6aa83b46f779");
            phone.tap("返回");
            // Back from the recording's detail returns to page 2, not page 1.
            phone.see("第 2 / 2 页");
        }
    }

    /**
     * Job 8: choose a source device (pages, search), check the position with a GPS fix at the
     * site, confirm the work area, write a memo and save the preparation on this phone.
     */
    @Test
    public void standaloneDevicePrep() throws Exception {
        try (Phone phone = signedIn()) {
            phone.tap("城市道路采集 / 晨间路口 A");
            phone.tap("独立设备准备");
            phone.see("请先选择采集设备");
            // Saving stays disabled until a device is chosen.
            assertFalse(phone.see("保存本机准备").isEnabled());

            phone.tap("采集设备");
            phone.see("EGO 双目 1 号");
            phone.tap("下一页");
            phone.see("上一页");
            // The next page no longer shows the first page's device.
            assertFalse(phone.shows("EGO 双目 1 号"));
            phone.type("搜索或输入设备编号", "EGO4-0001");
            // A search by device number finds the device on any page.
            phone.tap("查找");
            phone.see("设备编号 EGO4-0001");
            phone.tap("EGO 四目 1 号");
            phone.see("采集准备");

            grantLocation(phone);
            phone.tap("现场位置");
            phone.tap("获取当前位置");
            // 0.0003° of latitude is about 33 m; with ±10 m it stays well inside the 100 m radius,
            // so the site is reached.
            giveFix(phone, SITE_LATITUDE + 0.0003, 10f);
            phone.see("已到达采集场地");
            phone.tap("我已在现场核对任务指定的作业区域");
            // The page's title reads the same: the footer button is the one to tap.
            tapButton(phone, "确认位置");
            phone.see("已在本机确认作业区");

            phone.type("现场备注（选填）", " 北门入口 ");
            phone.tap("保存本机准备");
            phone.see("本机准备已保存");
            phone.see("EGO4-0001");
            JSONObject draft = phone.activity.journal.draft(phone.activity.account());
            // The memo is stored without its spaces at either end.
            assertEquals("北门入口", draft.getString("memo"));
            assertEquals("f147846d-dc2b-5218-93ff-66472c89bd13", draft.getString("execution_item_id"));
            assertEquals("7ceaecab-1769-5eb0-be91-859828c78547", draft.getJSONObject("device").getString("device_id"));
            assertTrue(draft.getJSONObject("location").getBoolean("room_confirmed"));
        }
    }

    /**
     * Job 8's position rule: the app asks for the location permission first; a fix inside the
     * radius whose accuracy could put it outside, or a mock fix, does not confirm the site.
     */
    @Test
    public void positionCheckNeedsPermissionAndAPreciseRealFix() throws Exception {
        try (Phone phone = signedIn()) {
            phone.tap("城市道路采集 / 晨间路口 A");
            phone.tap("独立设备准备");
            phone.tap("现场位置");
            phone.tap("获取当前位置");
            // The first request asks for fine location; the result is then delivered by hand after
            // the grant, as the system would.
            ShadowActivity.PermissionsRequest asked = shadowOf(phone.activity).getLastRequestedPermission();
            assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
            grantLocation(phone);
            phone.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

            // About 78 m away: inside 100 m, but not with ±25 m.
            giveFix(phone, SITE_LATITUDE + 0.0007, 25f);
            // 78 m plus 25 m of accuracy is 103 m, past 100 m, so the site stays unconfirmed and
            // the room checkbox is not offered.
            phone.see("现场位置待确认");
            phone.see("定位不满足范围、精度或时效要求，请重新定位");
            assertFalse(phone.shows("我已在现场核对任务指定的作业区域"));

            phone.tap("重新定位");
            Location mock = fix(SITE_LATITUDE, 5f);
            // Even at the site with ±5 m, a fix marked as mock is refused.
            mock.setMock(true);
            shadowOf(phone.activity.getSystemService(LocationManager.class)).simulateLocation(mock);
            phone.see("系统返回模拟定位，暂不能核验采集场地");
            assertFalse(phone.shows("我已在现场核对任务指定的作业区域"));
        }
    }

    /**
     * The caller owns the Phone and closes it with try-with-resources.
     */
    private static Phone signedIn() throws Exception {
        Phone phone = new Phone();
        phone.signIn("member01", "Member#2025");
        return phone;
    }

    private static void tapButton(Phone phone, String label) {
        phone.see(label);
        // Takes the first shown Button whose text equals the label exactly.
        Button button = phone.all(Button.class, shown -> shown.isShown() && label.contentEquals(shown.getText())).get(0);
        // A disabled button fails the test by name instead of a click that does nothing.
        assertTrue(label + " is disabled", button.isEnabled());
        button.performClick();
        // Runs the work the click posted to the main looper before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Current task rows carry a 新版/旧版 chip. */
    private static int taskRows(Phone phone) {
        // Each current row has one version chip, so chips count rows.
        return phone.all(TextView.class, view -> view.isShown()
                && ("新版任务".contentEquals(view.getText()) || "旧版任务".contentEquals(view.getText()))).size();
    }

    /** History rows carry their state chip. */
    private static int historyRows(Phone phone) {
        return phone.all(TextView.class, view -> view.isShown()
                && ("已关闭".contentEquals(view.getText()) || "已结束".contentEquals(view.getText()))).size();
    }

    /** The phone's settings: location permission granted, GPS on. */
    private static void grantLocation(Phone phone) {
        shadowOf(phone.activity.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(phone.activity.getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** The GPS hands the waiting request a fix north of the site. */
    private static void giveFix(Phone phone, double latitude, float accuracy) {
        shadowOf(phone.activity.getSystemService(LocationManager.class)).simulateLocation(fix(latitude, accuracy));
        // Idling the main looper delivers the fix to the waiting request.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Location fix(double latitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(SITE_LONGITUDE);
        location.setAccuracy(accuracy);
        // Stamped now, so the fix passes the freshness part of the position rule.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }
}

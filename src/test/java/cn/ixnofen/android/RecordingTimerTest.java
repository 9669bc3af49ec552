/*
 * Runs the recording flow end to end on a simulated phone. Each test builds a Phone and prepares a
 * task binding through CaptureBindingTest helpers. It then drives the start, the countdown and the
 * stop by visible text, and checks Device.workState() and the activity's journal. Time moves only
 * through advance, which idles the main looper across a span of fake time, so the 15-second reply
 * waits and the reminder moments fire when the test chooses. Device.holdEvents(true) holds back
 * the camera's events, which is how the unconfirmed start and stop pages are reached; it is
 * released before any step that expects a save.
 */
package cn.ixnofen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.TextureView;
import android.widget.NumberPicker;
import android.widget.Spinner;

import com.selvalix.obsensor.Device;
import com.selvalix.obsensor.types.EgoWorkState;
import com.selvalix.obsensor.types.RecordingAction;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 10 to 13: the prepared binding, recording from the phone, the countdown and its reminders. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTimerTest {
    /** The sound clips the phone played, in order. */
    private final List<DataSource> played = new ArrayList<>();

    @Before
    public void phoneAndCamera() {
        // Prepares the host the same way CaptureBindingTest does, before any Phone is built in
        // these tests.
        CaptureBindingTest.phoneHost();
        // A phone counts its boots; within one boot the timer keeps to the monotonic clock.
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Global.BOOT_COUNT, 1);
        // Each clip the app hands to a MediaPlayer is recorded in played, and every clip reports a
        // 400 ms duration with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(400, 0);
        });
    }

    @Test
    public void preparedBindingOffersPreviewRemindersMoreActionsAndStart() throws Exception {
        // try-with-resources closes the Phone even when an assertion fails, so the activity and
        // portal stop after each test.
        try (Phone phone = new Phone()) {
            CaptureBindingTest.bind(phone);
            phone.tap("查看设备实时画面");
            TextureView left = (TextureView) phone.see("左侧画面实时画面");
            // Nothing renders under Robolectric, so the test fires the listener itself with a
            // 640×360 texture; that counts the one left camera as shown, 1 of 1.
            left.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
            phone.see("已显示 1/1 路摄像头画面");
            phone.tap("返回采集准备");

            // The button's text is the current reminder setting, one minute with a 10-second early
            // reminder, which the countdown later shows as 01:00.
            phone.tap("1 分钟 · 提前 10 秒");
            phone.see("多久后提醒我");
            phone.tap("返回");

            phone.tap("更多操作");
            phone.choose("查看本次写入记录");
            phone.see("已收到成功回执");
            phone.tap("返回");
            phone.tap("更多操作");
            phone.choose("断开设备连接");
            phone.tap("断开连接");
            phone.see("设备已断开 · 任务写入已确认");
            phone.tap("重新连接设备");
            // Reconnecting brings back the connected state with the task write still confirmed.
            CaptureBindingTest.connectByIp(phone);
            phone.see("设备已连接 · 任务写入已确认");

            phone.tap("开始录制");
            phone.see("采集倒计时");
            phone.see("01:00");
            // A start from the phone leaves the camera in RECORDING.
            assertEquals(EgoWorkState.RECORDING, Device.workState());
        }
    }

    @Test
    public void startWithoutAReplyIsRecoveredByQueryingTheCamera() throws Exception {
        try (Phone phone = new Phone()) {
            CaptureBindingTest.bind(phone);
            // Held before the tap, so the start reaches the camera but its reply does not come
            // back.
            Device.holdEvents(true);
            phone.tap("开始录制");
            phone.see("等待设备确认开录…");
            // Waits until the camera has taken the start, so only the reply is missing, not the
            // command.
            phone.waitFor("the start sent", () -> Device.workState() == EgoWorkState.RECORDING);
            // No reply within 15 s: the wait is cancelled and the start stays unconfirmed.
            advance(Duration.ofSeconds(15));
            // This page appears only after the 15 seconds of fake time have run out the wait.
            phone.see("开录结果待核实");
            assertTrue(phone.texts().contains("未收到设备开录回执。"));
            // Job 4: log out is refused while this start is unconfirmed, and leads to its check.
            phone.tap("稍后处理");
            // Log out is refused here and leads to the page that checks the start.
            logOut(phone);
            phone.see("核对开录状态");
            phone.tap("查询设备状态");
            // The query finds the camera recording; since the start was never confirmed, the
            // person is asked whether it came from the phone.
            phone.see("设备能确认当前在录制。若本次由手机开录，倒计时将从原来的点击时刻恢复。");
            phone.tap("确认由手机开录");
            phone.see("采集倒计时");
            // 00:45 is the one-minute timer less the 15 s spent waiting for a reply, because the
            // countdown resumes from the original tap.
            phone.see("00:45");
            // Released so the later stop gets its save reply.
            Device.holdEvents(false);
            // While its timer runs, log out is refused with the reason.
            phone.tap("收起计时");
            logOut(phone);
            phone.see("请结束本次计时后再更换任务、设备或模式。");
            phone.tap("知道了");
            // The account is still signed in after the refused log out.
            assertFalse(phone.activity.account().isEmpty());
            phone.tap("返回");
            phone.tap("采集");
            // The capture tab's banner leads back to the running countdown.
            phone.tap("手机计时中 · 返回提醒计时");

            phone.tap("停止设备录制");
            phone.see("手机计时已结束");
            phone.see("设备已确认停录并保存");
            assertEquals(EgoWorkState.RECORD_SAVED, Device.workState());
        }
    }

    @Test
    public void startOnABusyCameraStartsNoTimer() throws Exception {
        try (Phone phone = new Phone()) {
            CaptureBindingTest.bind(phone);
            // The camera's own start key is used first, so the phone's start finds it already
            // recording.
            CaptureBindingTest.deviceKey(RecordingAction.OB_RECORDING_ACTION_START);
            phone.tap("开始录制");
            phone.see("开录结果待核实");
            assertTrue(phone.texts().contains("设备已在录制，无法确认是否由本次指令开录。"));
            phone.tap("核对状态");
            phone.tap("查询设备状态");
            // Answering that the physical key was used leaves no pending recording for the phone,
            // as the journal entry without an id shows.
            phone.tap("使用了实体键");
            phone.see(CaptureBindingTest.TASK);
            assertFalse(phone.activity.journal.pendingRecording().has("id"));

            // With events held, a physical stop leaves the camera saving without reporting the
            // save.
            Device.holdEvents(true);
            CaptureBindingTest.deviceKey(RecordingAction.OB_RECORDING_ACTION_STOP);
            phone.tap(CaptureBindingTest.TASK);
            phone.tap("连接设备");
            phone.tap("开始录制");
            // No start command goes out while the camera saves, and neither a pending nor an
            // active recording is written.
            phone.see("本次未启动倒计时");
            phone.see("设备正在保存上一段录制，未发送开录指令。请等待保存完成后重试。");
            assertFalse(phone.activity.journal.pendingRecording().has("id"));
            assertFalse(phone.activity.journal.active().has("id"));

            // With the phone's storage refusing writes, either answer of the check says so.
            phone.tap("知道了");
            Device.holdEvents(false);
            // Releasing the events lets the camera finish its save before the next start.
            phone.waitFor("saved on the camera", () -> Device.workState() == EgoWorkState.RECORD_SAVED);
            CaptureBindingTest.deviceKey(RecordingAction.OB_RECORDING_ACTION_START);
            phone.tap(CaptureBindingTest.TASK);
            phone.tap("连接设备");
            // A third start hits a camera recording from its key; both ways out of the check page
            // are then tried with storage refusing writes.
            startOnTheBusyCamera(phone);
            phone.tap("已现场确认设备空闲");
            storageFull(phone, true);
            phone.tap("确认设备空闲");
            assertEquals("无法保存开录结果，请核对设备指示灯并检查手机存储。", ShadowToast.getTextOfLatestToast());
            storageFull(phone, false);
            phone.tap("返回");
            startOnTheBusyCamera(phone);
            phone.tap("查询设备状态");
            storageFull(phone, true);
            phone.tap("使用了实体键");
            assertEquals("无法保存开录结果，请核对设备指示灯并检查手机存储。", ShadowToast.getTextOfLatestToast());
            storageFull(phone, false);
        }
    }

    /** From the prepared binding, a start on the camera already recording, up to its check page. */
    private static void startOnTheBusyCamera(Phone phone) {
        phone.tap("开始录制");
        phone.see("开录结果待核实");
        phone.tap("核对状态");
        phone.see("核对开录状态");
    }

    /** A phone whose storage is full: its settings folder takes no file. */
    private static void storageFull(Phone phone, boolean full) throws IOException {
        // The app's SharedPreferences live in shared_prefs under the data directory; the folder is
        // moved aside and a plain file takes its name, so no preference file can be written there.
        File folder = new File(phone.activity.getDataDir(), "shared_prefs");
        File saved = new File(phone.activity.getDataDir(), "shared_prefs.saved");
        if (full) {
            // Both steps must succeed, and calls must pair full with not full, because restoring
            // expects the plain file and the moved folder.
            assertTrue(folder.renameTo(saved) && folder.createNewFile());
        } else {
            // Deleting the plain file frees the name, then the folder with its earlier contents is
            // moved back.
            assertTrue(folder.delete() && saved.renameTo(folder));
        }
    }

    @Test
    public void countdownRemindsInTheBackgroundAndStopsTheCamera() throws Exception {
        // Granted before the Phone is built, so the countdown may post its notifications from the
        // start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        try (Phone phone = new Phone()) {
            CaptureBindingTest.bind(phone);
            phone.tap("开始录制");
            phone.see("01:00");
            // The system runs the reminder service the app started in the foreground.
            Intent started = shadowOf(phone.activity).getNextStartedService();
            assertEquals(FieldTimerService.class.getName(), started.getComponent().getClassName());
            ServiceController<FieldTimerService> service =
                    Robolectric.buildService(FieldTimerService.class, started).create().startCommand(0, 1);
            assertEquals("现场采集计时中", title(shadowOf(service.get()).getLastForegroundNotification()));

            // After 21 s of fake time the countdown reads 60 − 21 = 39 s, shown as 00:39.
            advance(Duration.ofSeconds(21));
            phone.tap("收起计时");
            phone.tap("手机计时中 · 返回提醒计时");
            phone.see("00:39");
            // 30 s more leaves 60 − 51 = 9 s, inside the 10-second early window, so the early
            // reminder fires.
            advance(Duration.ofSeconds(30));
            phone.see("即将到时");
            // alert() reads the app's notification with id 72 from the notification manager.
            assertEquals("采集即将到时", title(alert()));
            assertTrue(played(R.raw.field_start) && played(R.raw.field_early));
            // 10 s more makes 61 s, past the one-minute limit, so the due reminder replaces the
            // early one.
            advance(Duration.ofSeconds(10));
            phone.see("采集时间到了");
            assertEquals("采集时间到了", title(alert()));
            assertEquals("关闭提醒", alert().actions[0].title.toString());
            assertTrue(played(R.raw.field_due));
            Vibrator vibrator = phone.activity.getSystemService(Vibrator.class);
            assertTrue(shadowOf(vibrator).isVibrating());
            // A repeat index of 0 makes the vibration pattern loop from its start until cancelled.
            assertEquals(0, shadowOf(vibrator).getRepeat());

            phone.tap("关闭本次提醒");
            phone.see("本次提醒已关闭");
            // Closing the reminder cancels notification 72 and stops the timer service.
            assertNull(alert());
            assertEquals(FieldTimerService.class.getName(),
                    shadowOf(phone.activity).getNextStoppedService().getComponent().getClassName());
            // Past the limit the service has kept the phone awake for the repeat reminders.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
            // The service's wake lock is read through its private field name.
            PowerManager.WakeLock countdown = ReflectionHelpers.getField(service.get(), "countdownLock");
            assertTrue(countdown.isHeld());
            // Destroying the service ends the vibration it started.
            service.destroy();
            assertFalse(shadowOf(vibrator).isVibrating());

            phone.tap("停止设备录制");
            phone.see("手机计时已结束");
            phone.see("设备已确认停录并保存");
            // The recording lasted 81 s of fake time: 21 + 30 + 10 from advance plus the 20 from
            // the clock.
            phone.see("1 分钟 21 秒");
            assertEquals(EgoWorkState.RECORD_SAVED, Device.workState());
        }
    }

    @Test
    public void stopWithoutASaveReplyFinishesOnlyOnceTheCameraHasSaved() throws Exception {
        try (Phone phone = new Phone()) {
            CaptureBindingTest.bind(phone);
            phone.tap("开始录制");
            phone.see("采集倒计时");
            Device.holdEvents(true);
            phone.tap("停止设备录制");
            // With events held, the stop leaves the camera SAVING and no save reply arrives.
            phone.waitFor("the stop sent", () -> Device.workState() == EgoWorkState.SAVING);
            advance(Duration.ofSeconds(15));
            phone.see("停录或保存尚未确认");
            phone.see("未收到设备停录保存回执，请查询设备状态。");
            phone.tap("查询设备状态");
            phone.see("设备正在保存录制。");
            // A query during the save keeps the active recording, which still has its id.
            assertTrue(phone.activity.journal.active().has("id"));
            Device.holdEvents(false);
            phone.waitFor("saved on the camera", () -> Device.workState() == EgoWorkState.RECORD_SAVED);
            // Only a query after the camera has saved ends the active recording.
            phone.tap("查询设备状态");
            phone.see("设备已确认停录并保存");
            assertFalse(phone.activity.journal.active().has("id"));
        }
    }

    @Test
    public void timerOutlivesTheAppAndEndsByManualConfirmation() throws Exception {
        try (Phone phone = new Phone()) {
            CaptureBindingTest.bind(phone);
            phone.tap("开始录制");
            phone.see("采集倒计时");
        }
        // A second Phone builds a new activity on the same application within this test, so what
        // the first saved is read back.
        try (Phone phone = new Phone()) {
            // Another member's timer does not hold this account back from logging out (job 4).
            phone.signIn("leader01", "Leader#2025");
            phone.see("负责人");
            // The leader sees no banner for the member's running timer.
            assertFalse(phone.shows("手机计时中 · 返回提醒计时"));
            logOut(phone);
            phone.see("退出登录？");
            phone.tap("退出登录");
            phone.signIn("member01", "Member#2025");
            phone.tap("手机计时中 · 返回提醒计时");
            phone.tap("停止设备录制");
            phone.tap("现场确认");
            phone.see("先在设备上停止录制");
            // Looked up with find rather than tapped, since tap throws on a disabled view; it is
            // enabled only after the box below is ticked.
            assertFalse(phone.find("确认停录并结束计时").isEnabled());
            phone.tap("我已在设备上停止录制，并等待保存完成");
            phone.tap("确认停录并结束计时");
            phone.see("本人已确认设备停录");
            phone.see("EGO2-0001");
            phone.see(CaptureBindingTest.COLLECTOR);
            phone.see("已写入任务");
            // The member's first journal record notes the manual confirmation.
            assertEquals("已人工确认停录", phone.activity.journal.records(phone.activity.account())
                    .getJSONObject(0).getString("confirmation"));
        }
    }

    @Test
    public void reminderSettingsCarryIntoTheRecording() throws Exception {
        try (Phone phone = new Phone()) {
            CaptureBindingTest.bind(phone);
            phone.tap("1 分钟 · 提前 10 秒");
            NumberPicker minutes = (NumberPicker) phone.see("提醒分");
            NumberPicker seconds = (NumberPicker) phone.see("提醒秒");
            // The only Spinner on the page, the early-reminder choice, is taken as the first in
            // views() order.
            Spinner early = phone.all(Spinner.class, shown -> true).get(0);
            assertEquals(1, minutes.getValue());
            assertEquals("提前 10 秒", early.getSelectedItem());
            phone.tap("15 分钟");
            spin(seconds, 30);
            assertEquals(15, minutes.getValue());
            assertEquals(30, seconds.getValue());
            // At 30 minutes the seconds wheel drops to 0 and is disabled, so 30 minutes admits no
            // extra seconds.
            spin(minutes, 30);
            assertEquals(0, seconds.getValue());
            assertFalse(seconds.isEnabled());
            // A 5-second reminder with the 10-second early reminder still chosen breaks the rule
            // that the early reminder be shorter, so saving is refused.
            spin(minutes, 0);
            spin(seconds, 5);
            phone.tap("保存提醒设置");
            phone.see("提前提醒须小于本次提醒时长，也可以关闭");
            phone.tap("知道了");

            phone.tap("20 分钟");
            // Position 4 of the early-reminder list is later shown as a one-minute early reminder.
            early.setSelection(4);
            phone.tap("到时响铃");
            phone.tap("振动");
            // Cleared so only the clips of the preview below are checked.
            played.clear();
            phone.tap("试听提醒");
            assertTrue(played(R.raw.field_test) && !played(R.raw.field_alarm));
            assertFalse(shadowOf(phone.activity.getSystemService(Vibrator.class)).isVibrating());

            phone.see("已开启 ›");
            // Without the runtime permission, the first tap requests it; once granted, the same
            // row opens the system notification settings.
            phone.tap("通知权限");
            assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                    shadowOf(phone.activity).getLastRequestedPermission().requestedPermissions[0]);
            shadowOf(phone.activity).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
            // Robolectric does not answer the request, so the result is fed back with the request
            // code from CaptureScreens.
            phone.activity.onRequestPermissionsResult(CaptureScreens.NOTIFICATION_PERMISSION,
                    new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {PackageManager.PERMISSION_GRANTED});
            phone.tap("通知权限");
            assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS,
                    shadowOf(phone.activity).getNextStartedActivity().getAction());
            shadowOf(phone.activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
            // The row shows notifications off only after the activity goes through pause and
            // resume.
            phone.controller.pause().resume();
            phone.see("未开启 ›");

            phone.tap("保存提醒设置");
            phone.see("20 分钟 · 提前 1 分钟");
            phone.tap("开始录制");
            phone.see("20:00");
            phone.see("提前提醒  ·  1 分钟");
            phone.see("语音");
            phone.see("通知未开启，无法显示锁屏通知。可在系统设置中开启通知。");
        }
    }

    private static void logOut(Phone phone) {
        phone.tap("我的");
        phone.tap("设置");
        phone.tap("退出登录");
    }

    /** Turns a duration wheel to the value, as a finger does. */
    private static void spin(NumberPicker wheel, int value) {
        // setValueInternal with true notifies the wheel's value-change listener, as a finger's
        // turn would, which setValue does not.
        ReflectionHelpers.callInstanceMethod(wheel, "setValueInternal",
                ReflectionHelpers.ClassParameter.from(int.class, value),
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
    }

    private static void advance(Duration time) {
        // Moves the fake clock by the span and runs every main-looper task that falls due within
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    private static Notification alert() {
        // Returns null once the app has cancelled the notification with id 72.
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class))
                .getNotification(72);
    }

    private static String title(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }

    private boolean played(int clip) {
        // The URI is built from the package name and the resource id's number.
        return played.contains(DataSource.toDataSource("android.resource://cn.ixnofen.android/" + clip));
    }
}

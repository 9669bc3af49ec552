/*
 * Runs a foreground countdown for one field recording and raises reminders as it reaches each
 * reminder stage. startReminder stores the id of the one recording the service may act for in a
 * static field, then starts the service. stopReminder clears that id, stops the service and
 * cancels the alert. Each start command checks the journal's active or pending recording against
 * that id, handles a mute tap from the alert, or goes foreground and restarts the tick loop on the
 * main-thread handler. The tick polls the journal, plays a prompt and posts an alert once per new
 * stage, and saves the stage through the journal; onDestroy stops the loop, the audio, the wake
 * lock and the alert.
 */
package cn.ixnofen.android;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import org.json.JSONObject;

public final class FieldTimerService extends Service {
    private static final int FOREGROUND_ID = 71;
    private static final int ALERT_ID = 72;
    private static final String TIMER = "field-timer";
    private static final String ALERT = "field-recording-alert-v1";
    private static final String MUTE = "cn.ixnofen.android.MUTE_FIELD_ALERT";
    /**
     * Shared by the static helpers and every instance; an empty value means no recording is
     * authorized, and authorized() then rejects every recording.
     */
    private static String allowedRecording = "";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private FieldJournal journal;
    private FieldAlertPlayer audio;
    private NotificationManager notifications;
    /**
     * Not reference-counted, so each acquire(timeout) from the tick replaces the previous timeout
     * and a single release frees it.
     */
    private PowerManager.WakeLock countdownLock;
    /**
     * Id of the recording the tick loop last set up; when the active id changes, lastStage is
     * reloaded and the wake lock is re-acquired.
     */
    private String tracked = "";
    /**
     * Highest stage already announced; only a larger stage triggers a prompt and an alert.
     */
    private int lastStage;

    static void startReminder(Context context, String id) {
        // Set before the start request so the onStartCommand that follows sees the new id.
        allowedRecording = id;
        context.startForegroundService(new Intent(context, FieldTimerService.class));
    }

    static void stopReminder(Context context) {
        allowedRecording = "";
        context.stopService(new Intent(context, FieldTimerService.class));
        // Cancelled here as well as in onDestroy, so the alert is removed even when the service is
        // not running.
        context.getSystemService(NotificationManager.class).cancel(ALERT_ID);
    }

    /**
     * Exact id match against the stored value, e.g. stored "" gives false for any recording, even
     * one whose "id" is also empty.
     */
    private static boolean authorized(JSONObject recording) {
        return !allowedRecording.isEmpty() && allowedRecording.equals(recording.optString("id"));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        journal = new FieldJournal(this);
        audio = new FieldAlertPlayer(this);
        notifications = getSystemService(NotificationManager.class);
        countdownLock = getSystemService(PowerManager.class)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "EGO:FieldCountdown");
        countdownLock.setReferenceCounted(false);
        notifications.createNotificationChannel(
                new NotificationChannel(TIMER, "现场计时", NotificationManager.IMPORTANCE_LOW));
        NotificationChannel alert = new NotificationChannel(
                ALERT, "采集到时通知", NotificationManager.IMPORTANCE_HIGH);
        // The alert channel itself is silent; sound and vibration are passed as flags to
        // audio.play in the tick instead.
        alert.setSound(null, null);
        alert.enableVibration(false);
        notifications.createNotificationChannel(alert);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        JSONObject recording = journal.active();
        boolean reminderActive = authorized(recording)
                && !recording.optBoolean("reminder_muted");
        // The service keeps running only for an authorized, unmuted active recording or an
        // authorized pending one; otherwise it stops before going foreground.
        if (!reminderActive && !authorized(journal.pendingRecording())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (intent != null && MUTE.equals(intent.getAction())) {
            // Acts only when the tapped alert carries the currently allowed id, so an alert left
            // over from an earlier recording is ignored; in either case the mute path returns
            // without starting the tick.
            if (reminderActive && allowedRecording.equals(intent.getStringExtra("id"))) {
                journal.muteReminder(allowedRecording);
                stopReminder(this);
            }
            return START_NOT_STICKY;
        }
        // The ongoing notice gets an empty id, so it never carries the mute action.
        startForeground(FOREGROUND_ID, notice(TIMER,
                reminderActive ? "现场采集计时中" : "等待设备确认开录",
                "点击查看本次采集", true, ""));
        // Removing the pending tick first keeps repeated start commands from running several loops
        // at once.
        handler.removeCallbacks(tick);
        tick.run();
        return START_NOT_STICKY;
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            JSONObject recording = journal.active();
            if (!authorized(recording)) {
                JSONObject pending = journal.pendingRecording();
                // Waits for the pending recording to become active, polling every 500 ms, but
                // gives up once it has been pending for 60 s.
                if (authorized(pending) && journal.elapsed(pending) < 60_000) {
                    handler.postDelayed(this, 500);
                    return;
                }
                stopSelf();
                return;
            }
            if (recording.optBoolean("reminder_muted")) {
                stopSelf();
                return;
            }
            String id = recording.optString("id");
            boolean phone = recording.optBoolean("phone_recording");
            // Voice prompts default to on for phone recordings and off otherwise, unless the
            // recording sets voice_enabled.
            boolean voice = recording.optBoolean("voice_enabled", phone);
            long elapsed = journal.elapsed(recording);
            int stage = FieldJournal.reminderStage(recording, elapsed);
            // First tick for this id: lastStage is restored from the saved stage so reminders
            // given before a restart are not repeated. The lock covers the remaining time, capped
            // at LIMIT_MS, plus 10 s; e.g. duration 600000 and elapsed 120000 give 480000
            // remaining and, if LIMIT_MS is larger, a 490000 ms lock.
            if (!id.equals(tracked)) {
                tracked = id;
                lastStage = recording.optInt("last_reminder_stage");
                long remaining = Math.max(0, FieldJournal.duration(recording) - elapsed);
                countdownLock.acquire(Math.min(remaining, FieldTimerPolicy.LIMIT_MS) + 10_000L);
                // The start prompt plays only when the first tick for a phone recording with voice
                // on finds it still at stage 0.
                if (stage == 0 && phone && voice) {
                    audio.play(R.raw.field_start, false, true, false, false);
                }
            }
            // Stage 1 plays the early prompt and stage 2 or higher the due prompt, chosen by
            // recording type; a jump from 0 straight to 2 plays only the due prompt.
            if (stage > lastStage) {
                boolean overtime = stage >= 2;
                int prompt = overtime
                        ? (phone ? R.raw.field_due : R.raw.field_button_due)
                        : R.raw.field_early;
                audio.play(prompt, recording.optBoolean("sound_enabled", true),
                        voice, recording.optBoolean("vibration_enabled", true), overtime);
                // The audio prompt has already played; only the visual alert depends on
                // notification permission.
                if (canNotify()) {
                    notifications.notify(ALERT_ID, notice(ALERT,
                            overtime ? "采集时间到了" : "采集即将到时",
                            overtime
                                    ? (phone ? "请用手机停止录制并等待设备保存。"
                                    : "请按设备键停录并等待保存。")
                                    : "即将达到设定时长，请准备结束本次采集。",
                            false, overtime ? id : ""));
                }
                // Updated before saving, so a failed save is only logged and the same stage is not
                // announced again in this run.
                lastStage = stage;
                try {
                    journal.markReminderStage(id, stage);
                } catch (IllegalStateException e) {
                    Log.w("FieldTimerService", "无法保存提醒进度", e);
                }
            }
            // Past the limit each tick renews the lock for one repeat interval, so the CPU stays
            // awake for the overtime reminders.
            if (stage >= 2) countdownLock.acquire(FieldTimerPolicy.REPEAT_MS + 10_000L);
            handler.postDelayed(this, stage >= 2 ? 1500 : 500);
        }
    };

    /**
     * Requires notifications enabled for the app and the alert channel, plus the runtime
     * POST_NOTIFICATIONS grant on API 33 and later.
     */
    private boolean canNotify() {
        return alertNotificationsEnabled(this)
                && (Build.VERSION.SDK_INT < 33
                || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED);
    }

    static boolean alertNotificationsEnabled(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // A missing channel counts as enabled; only the app-wide switch or a channel set to
        // IMPORTANCE_NONE disables alerts.
        NotificationChannel channel = manager.getNotificationChannel(ALERT);
        return manager.areNotificationsEnabled()
                && (channel == null
                || channel.getImportance() != NotificationManager.IMPORTANCE_NONE);
    }

    private Notification notice(
            String channel, String title, String text, boolean ongoing, String id) {
        // Request code 1 with FLAG_UPDATE_CURRENT gives every notice the same PendingIntent, which
        // reopens MainActivity with the open_field_timer extra and reuses an existing instance at
        // the top.
        PendingIntent open = PendingIntent.getActivity(
                this, 1, new Intent(this, MainActivity.class)
                        .putExtra("open_field_timer", true)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = new Notification.Builder(this, channel);
        builder.setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(open)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setOngoing(ongoing)
                .setOnlyAlertOnce(ongoing)
                .setCategory(ongoing ? Notification.CATEGORY_SERVICE : Notification.CATEGORY_ALARM);
        // Only overtime alerts pass an id; id.hashCode() as the request code gives each
        // recording's mute action its own PendingIntent.
        if (!id.isEmpty()) {
            Intent mute = new Intent(this, FieldTimerService.class)
                    .setAction(MUTE)
                    .putExtra("id", id);
            builder.addAction(new Notification.Action.Builder(null, "关闭提醒",
                    PendingIntent.getService(this, id.hashCode(), mute,
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                    .build());
        }
        return builder.build();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onDestroy() {
        // Removing the callback first stops the tick from posting itself again; isHeld is checked
        // because the lock may already have timed out.
        handler.removeCallbacks(tick);
        audio.stop();
        if (countdownLock.isHeld()) countdownLock.release();
        notifications.cancel(ALERT_ID);
        super.onDestroy();
    }
}

/*
 * Plays a field alert as an optional vibration pattern plus a chain of audio clips: alarm, then
 * speech, then optionally a looping alarm. Only one MediaPlayer is held at a time, and each clip's
 * callbacks act only while their player is still the current one. play() always calls stop()
 * first, so a new alert replaces any running one.
 */
package cn.ixnofen.android;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

final class FieldAlertPlayer {

    private final Context context;
    private final Vibrator vibrator;
    private MediaPlayer player;
    private boolean vibrating;

    FieldAlertPlayer(Context context) {
        this.context = context.getApplicationContext();
        vibrator = context.getSystemService(Vibrator.class);
    }

    /**
     * The repeat flag loops the vibration and, after speech, starts a looping alarm. For example,
     * play(s, true, true, v, true) rings once, speaks, then rings until stop(); with playAlarm
     * false, speech plays once and repeat has no audio effect.
     */
    void play(
            int speech,
            boolean playAlarm,
            boolean playSpeech,
            boolean vibrationEnabled,
            boolean repeat
    ) {
        stop();
        boolean vibration = vibrationEnabled && vibrator != null
                && vibrator.hasVibrator();
        if (vibration) {
            vibrating = true;
            // Waits 0 ms, vibrates 250 ms, pauses 120 ms, vibrates 300 ms, then pauses 1900 ms;
            // repeat index 0 loops the whole pattern and -1 plays it once.
            vibrator.vibrate(
                    VibrationEffect.createWaveform(
                            new long[]{0, 250, 120, 300, 1_900},
                            repeat ? 0 : -1
                    ),
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .build()
            );
        }
        if (playAlarm) {
            clip(
                    R.raw.field_alarm,
                    false,
                    () -> speakThenRing(speech, playSpeech, repeat)
            );
        } else if (playSpeech) {
            clip(speech, false, null);
        }
    }

    /**
     * The third parameter receives play's repeat flag, not its playAlarm flag, so the trailing
     * alarm depends only on repeat.
     */
    private void speakThenRing(
            int speech, boolean playSpeech, boolean playAlarm
    ) {
        Runnable alarm = playAlarm
                ? () -> clip(R.raw.field_alarm, true, null)
                : null;
        if (playSpeech) {
            clip(speech, false, alarm);
        } else if (alarm != null) {
            alarm.run();
        }
    }

    private void clip(int resource, boolean repeating, Runnable completion) {
        try {
            MediaPlayer next = MediaPlayer.create(
                    context,
                    resource,
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build(),
                    0
            );
            // If the player cannot be created, the completion still runs so the rest of the chain
            // plays.
            if (next == null) {
                if (completion != null)
                    completion.run();
                return;
            }
            player = next;
            // A partial wake lock keeps the CPU running for the length of playback while the
            // screen is off.
            next.setWakeMode(
                    context,
                    PowerManager.PARTIAL_WAKE_LOCK
            );
            next.setLooping(repeating);
            next.setOnCompletionListener(done -> {
                // A callback from a player that has already been replaced or released neither
                // releases the current player nor advances the chain.
                if (player == done) {
                    release();
                    if (completion != null)
                        completion.run();
                }
            });
            next.setOnErrorListener((done, playerError, extra) -> {
                if (player == done) {
                    release();
                    if (completion != null)
                        completion.run();
                }
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener and the chain advances only once.
                return true;
            });
            next.start();
        } catch (RuntimeException exception) {
            // Even after a runtime failure the completion runs, so a clip that fails to load does
            // not stop the later clips.
            release();
            Log.w("FieldAlertPlayer", "手机未能播放采集提醒", exception);
            if (completion != null)
                completion.run();
        }
    }

    private void release() {
        if (player == null)
            return;
        // Listeners are cleared before release so the player raises no further callbacks.
        player.setOnCompletionListener(null);
        player.setOnErrorListener(null);
        player.release();
        player = null;
    }

    void stop() {
        release();
        // vibrating is set only after the vibrator was found non-null, so cancel() here never runs
        // on a null vibrator.
        if (vibrating) {
            vibrator.cancel();
            vibrating = false;
        }
    }
}

/*
 * Seek bar whose integer progress counts milliseconds of a clip timed in microseconds, rounding a
 * partial last millisecond up and capping the count at Integer.MAX_VALUE. A drag reports start,
 * then change for each move, then commit on release; a user change without a drag, such as a key
 * press, commits at once. Playback updates through setPosition are ignored while a drag is in
 * progress.
 */
package cn.ixnofen.android;

import android.content.res.ColorStateList;
import android.widget.SeekBar;

/**
 * 使用毫秒刻度表达视频片段时间，刻度数不超过 int 上限。
 */
final class OutcomeClipSeekBar extends SeekBar {
    interface Listener {
        void start();

        void change(long positionUs);

        void commit(long positionUs);
    }

    private long durationUs;
    private int ticks;
    private boolean trackingTouch;

    OutcomeClipSeekBar(MainActivity activity, long durationUs, Listener listener) {
        super(activity);
        setDuration(durationUs);
        // Zero or negative durations give zero ticks and a disabled bar.
        setEnabled(ticks > 0);
        setContentDescription("片段播放进度");
        setMinimumHeight(new Ui(activity).dp(48));
        ColorStateList blue = ColorStateList.valueOf(Ui.BRAND);
        setProgressTintList(blue);
        setThumbTintList(blue);
        setProgressBackgroundTintList(ColorStateList.valueOf(Ui.LINE));
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                trackingTouch = true;
                listener.start();
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) {
                    return;
                }
                long position = timeAt(progress);
                if (trackingTouch) {
                    listener.change(position);
                } else {
                    listener.commit(position);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (!trackingTouch) {
                    return;
                }
                trackingTouch = false;
                listener.commit(timeAt(getProgress()));
            }
        });
    }

    void setDuration(long value) {
        durationUs = Math.max(0, value);
        long wholeMilliseconds = durationUs / 1_000;
        long remainderMicroseconds = durationUs % 1_000;
        // For example 2,500,500 µs is 2500 whole milliseconds plus a remainder, so 2501 ticks.
        ticks = (int) Math.min(wholeMilliseconds + (remainderMicroseconds == 0 ? 0 : 1), Integer.MAX_VALUE);
        trackingTouch = false;
        setMax(ticks);
        // Keys step about one second, 1000 ticks in the example, and at least one tick for short
        // clips.
        setKeyProgressIncrement(Math.max(1, tickAt(1_000_000)));
        setFocusable(ticks > 0);
        setProgress(0);
    }

    void setPosition(long value) {
        if (!trackingTouch) {
            setProgress(tickAt(value));
        }
    }

    private int tickAt(long positionUs) {
        if (durationUs == 0) {
            return 0;
        }
        // Clamps to the clip, then scales proportionally with rounding.
        return (int) Math.round(Math.max(0, Math.min(durationUs, positionUs)) / (double) durationUs * ticks);
    }

    private long timeAt(int tick) {
        if (ticks == 0) {
            return 0;
        }
        long quotient = durationUs / ticks;
        long remainder = durationUs % ticks;
        // Splitting the duration avoids overflowing duration times tick; in the example tick 2501
        // gives 999 × 2501 + 2001 = 2,500,500, the full duration.
        return quotient * tick + remainder * tick / ticks;
    }
}

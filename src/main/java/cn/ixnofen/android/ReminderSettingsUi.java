/*
 * Builds a full-screen editor for one segment's countdown reminder: minute and second wheels
 * beside a fixed "00" hour, quick presets, an advance-warning spinner, sound, voice and vibration
 * switches, a test button and a notification-permission row. The starting values come from
 * FieldJournal.timerSettings and the segment's "voice_enabled" flag. The save button writes them
 * back through FieldJournal.configureTimer and a put on the segment, saves the draft, then runs
 * onSaved. permissionStatus is the only state kept between calls: show() sets it, and
 * refreshPermission() can update it later, for example after a permission prompt returns.
 */
package cn.ixnofen.android;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/** Reminder preference editor. */
final class ReminderSettingsUi {
    private final MainActivity app;
    private final Ui ui;
    /**
     * Set on each show() and null until the first one; refreshPermission() returns early while it
     * is null.
     */
    private TextView permissionStatus;

    ReminderSettingsUi(MainActivity app) {
        this.app = app;
        this.ui = app.ui;
    }

    void show(JSONObject segment, Runnable onSaved, Runnable onPermissionClick) {
        FieldTimerPolicy.Settings current = FieldJournal.timerSettings(segment);
        LinearLayout content = ui.column();
        ui.add(content, ui.notice(ExecutionItem.localName(segment), Ui.INK, Ui.CANVAS));
        ui.gap(content, 22);
        TextView heading = ui.heading("多久后提醒我", 21);
        heading.setGravity(Gravity.CENTER);
        ui.add(content, heading);
        TextView hint = ui.text("从手机点击开始录制时计算", 13, Ui.MUTED);
        hint.setGravity(Gravity.CENTER);
        ui.add(content, hint);
        ui.gap(content, 18);
        LinearLayout picker = ui.row();
        // Hours are a fixed label rather than a picker because the countdown tops out at 30
        // minutes.
        TextView hours = ui.text("00", 34, Ui.MUTED);
        hours.setGravity(Gravity.CENTER);
        // The wheels split the stored duration: 90_500 ms gives 1 minute here and 30 seconds on
        // the next line, since 90_500 / 1_000 = 90 and 90 % 60 = 30; the leftover 500 ms is
        // dropped.
        NumberPicker minutes = picker(0, 30, (int) (current.durationMs() / 60_000L));
        NumberPicker seconds = picker(0, 59, (int) ((current.durationMs() / 1_000L) % 60));
        addWheel(picker, "时", hours);
        addWheel(picker, "分", minutes);
        addWheel(picker, "秒", seconds);
        ui.add(content, picker);
        // 30 minutes is the maximum, so seconds are locked at zero there
        minutes.setOnValueChangedListener((p, oldValue, newValue) -> {
            if (newValue == 30) seconds.setValue(0);
            seconds.setEnabled(newValue < 30);
        });
        // Applies the lock to the loaded value as well, because the listener above only reacts to
        // later changes.
        seconds.setEnabled(minutes.getValue() < 30);
        ui.gap(content, 12);
        LinearLayout quick = ui.row();
        int[] presets = {15, 20, 30};
        for (int preset : presets) {
            // Presets set the wheels directly and apply the seconds lock themselves instead of
            // relying on the minutes listener.
            Button button = ui.button(preset + " 分钟", false, () -> {
                minutes.setValue(preset);
                seconds.setValue(0);
                seconds.setEnabled(preset < 30);
            });
            ui.flexible(quick, button);
            // Gaps go only between buttons, so none follows the last preset, 30.
            if (preset != 30) ui.gap(quick, 8);
        }
        ui.add(content, quick);
        ui.gap(content, 16);
        LinearLayout warning = ui.row();
        ui.flexible(warning, ui.text("提前提醒", 16, Ui.INK));
        Spinner alertPicker = new Spinner(app);
        alertPicker.setContentDescription("提前提醒");
        alertPicker.setMinimumHeight(ui.dp(48));
        ArrayAdapter<String> options = new ArrayAdapter<>(app, android.R.layout.simple_spinner_item,
                new String[]{"关闭", "提前 5 秒", "提前 10 秒", "提前 30 秒", "提前 1 分钟", "提前 3 分钟", "提前 5 分钟"});
        options.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        alertPicker.setAdapter(options);
        // Parallel by index to the spinner labels: position i means warningSeconds[i] seconds, so
        // position 4, "提前 1 分钟", is 60 s.
        int[] warningSeconds = {0, 5, 10, 30, 60, 180, 300};
        // Selects the entry whose milliseconds equal the stored warning; if none matches, the
        // spinner stays on its first entry, "关闭".
        for (int i = 0; i < warningSeconds.length; i++) if (warningSeconds[i] * 1_000L == current.warningMs()) alertPicker.setSelection(i);
        warning.addView(alertPicker, new LinearLayout.LayoutParams(ui.dp(156), ViewGroup.LayoutParams.WRAP_CONTENT));
        ui.add(content, warning);
        ui.divider(content);
        Switch sound = toggle(content, "到时响铃", current.soundEnabled());
        // Voice is read from the segment itself rather than from the timer settings, and it is on
        // when the key is absent.
        Switch voiceAlert = toggle(content, "中文语音播报", segment.optBoolean("voice_enabled", true));
        Switch vibration = toggle(content, "振动", current.vibrationEnabled());
        // Plays the test clip with the switches' current, unsaved states, so a combination can be
        // heard before it is saved.
        ui.add(content, ui.button("试听提醒", false, () -> app.capture.alerts.play(R.raw.field_test, sound.isChecked(),
                voiceAlert.isChecked(), vibration.isChecked(), false)));

        permissionStatus = ui.text("", 14, Ui.BRAND);
        LinearLayout permissionRow = ui.row();
        ui.flexible(permissionRow, ui.text("通知权限", 16, Ui.INK));
        permissionRow.addView(permissionStatus);
        permissionRow.setMinimumHeight(ui.dp(56));
        permissionRow.setFocusable(true);
        ui.ripple(permissionRow, Color.TRANSPARENT, 8, 0);
        // The click is handed to the caller; the label only changes when refreshPermission() is
        // called again.
        permissionRow.setOnClickListener(v -> onPermissionClick.run());
        ui.add(content, permissionRow);
        // Fills the label now that permissionStatus points at this screen's view.
        refreshPermission();
        ui.gap(content, 14);
        ui.add(content, ui.notice("仅手机发起的录制使用本次倒计时。到时会提示停录，设备继续录制直至收到停录指令。",
                Ui.INK, Ui.TINT));
        ui.gap(content, 8);
        ui.add(content, ui.text("单次最长 30 分钟。铃声使用手机闹钟音量，可在到时页面或通知中关闭。", 12, Ui.MUTED));

        Button save = ui.button("保存提醒设置", true, () -> {
            try {
                // The duration is built from the wheels: 20 min 15 s gives 20 * 60_000 + 15 *
                // 1_000 = 1_215_000 ms. The warning is looked up by spinner position.
                FieldJournal.configureTimer(segment, minutes.getValue() * 60_000L + seconds.getValue() * 1_000L,
                        warningSeconds[alertPicker.getSelectedItemPosition()] * 1_000L,
                        sound.isChecked(), vibration.isChecked());
                segment.put("voice_enabled", voiceAlert.isChecked());
                app.journal.saveDraft(segment);
                onSaved.run();
            } catch (IllegalArgumentException | IllegalStateException | JSONException e) {
                new AlertDialog.Builder(app).setTitle("请调整提醒设置").setMessage(e.getMessage())
                        .setPositiveButton("知道了", null).show();
            }
        });
        app.showChild("采集提醒", content, save);
    }

    /**
     * Can be called before show(); it does nothing until the status view exists.
     */
    void refreshPermission() {
        if (permissionStatus == null) return;
        boolean enabled = FieldTimerService.alertNotificationsEnabled(app);
        permissionStatus.setText(enabled ? "已开启 ›" : "未开启 ›");
        permissionStatus.setTextColor(enabled ? Ui.GREEN : Ui.AMBER);
    }

    /**
     * Builds a non-wrapping wheel that shows two-digit values; blocking descendant focus stops its
     * inner text field from taking typed input.
     */
    private NumberPicker picker(int min, int max, int value) {
        NumberPicker picker = new NumberPicker(app);
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setValue(value);
        picker.setWrapSelectorWheel(false);
        picker.setFormatter(v -> String.format(Locale.ROOT, "%02d", v));
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // setTextSize and setTextColor exist on NumberPicker only from API 29, so older devices
        // keep the default style.
        if (Build.VERSION.SDK_INT >= 29) {
            picker.setTextSize(ui.dp(34));
            picker.setTextColor(Ui.INK);
        }
        return picker;
    }

    private void addWheel(LinearLayout row, String unit, View picker) {
        LinearLayout cell = ui.column();
        cell.setGravity(Gravity.CENTER);
        TextView label = ui.text(unit, 13, Ui.MUTED);
        label.setGravity(Gravity.CENTER);
        ui.add(cell, label);
        // Gives each wheel its own spoken name, such as "提醒分" for minutes.
        picker.setContentDescription("提醒" + unit);
        cell.addView(picker, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(148)));
        ui.flexible(row, cell);
    }

    /**
     * Adds a labelled switch followed by a divider and returns the switch so that save can read
     * its state.
     */
    private Switch toggle(LinearLayout container, String label, boolean on) {
        Switch value = new Switch(app);
        value.setText(label);
        value.setTextSize(16);
        value.setTextColor(Ui.INK);
        value.setChecked(on);
        value.setMinimumHeight(ui.dp(56));
        value.setContentDescription(label);
        ui.add(container, value);
        ui.divider(container);
        return value;
    }
}

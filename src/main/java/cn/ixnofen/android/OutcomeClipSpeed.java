/*
 * Builds a button showing the current playback rate that opens a single-choice dialog of five
 * rates; picking a different rate updates the label and passes that rate to onChanged.
 * onChoicesChanged gets true just before the dialog shows and false when it is dismissed, and the
 * dialog is dismissed when the button leaves its window. Callers receive the button only, through
 * the static factory.
 */
package cn.ixnofen.android;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import java.util.function.Consumer;
import java.util.function.DoubleConsumer;

/**
 * 播放倍速按钮及其倍速选择对话框。
 */
final class OutcomeClipSpeed {
    /**
     * Parallel to LABELS by index; selected indexes both and starts at 1, the normal 1.0 rate.
     */
    private static final double[] RATES = {0.5, 1.0, 1.5, 2.0, 3.0};
    private static final String[] LABELS = {
            "0.5 倍速", "1 倍速", "1.5 倍速", "2 倍速", "3 倍速"
    };

    private final MainActivity activity;
    private final Button control;
    private final DoubleConsumer onChanged;
    private final Consumer<Boolean> onChoicesChanged;
    private AlertDialog choices;
    private int selected = 1;

    private OutcomeClipSpeed(
            MainActivity activity,
            DoubleConsumer onChanged,
            Consumer<Boolean> onChoicesChanged) {
        this.activity = activity;
        this.onChanged = onChanged;
        this.onChoicesChanged = onChoicesChanged;
        control = new Ui(activity).button(LABELS[selected], false, this::showChoices);
        // Also sets the spoken description, which the builder's label alone does not.
        updateLabel();
        control.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                if (choices != null) {
                    choices.dismiss();
                }
            }
        });
    }

    static Button button(
            MainActivity activity,
            DoubleConsumer onChanged,
            Consumer<Boolean> onChoicesChanged) {
        return new OutcomeClipSpeed(activity, onChanged, onChoicesChanged).control;
    }

    private void showChoices() {
        // choices is non-null while a dialog is open, so repeated taps do not stack dialogs.
        if (choices != null) {
            return;
        }
        choices = new AlertDialog.Builder(activity)
                .setTitle("播放倍速")
                .setSingleChoiceItems(LABELS, selected, (dialog, which) -> {
                    // Dismissing first means onDismiss clears choices and reports false even when
                    // the same rate is picked again.
                    dialog.dismiss();
                    if (selected == which) {
                        return;
                    }
                    selected = which;
                    updateLabel();
                    onChanged.accept(RATES[which]);
                })
                .setNegativeButton("取消", null)
                .create();
        // Runs for every close path, whether a choice, the cancel button or detaching the button.
        choices.setOnDismissListener(dialog -> {
            choices = null;
            onChoicesChanged.accept(false);
        });
        onChoicesChanged.accept(true);
        choices.show();
    }

    private void updateLabel() {
        control.setText(LABELS[selected]);
        control.setContentDescription("播放倍速，当前 " + LABELS[selected]);
    }
}

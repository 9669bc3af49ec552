/*
 * Builds a password field with a show/hide toggle, stacked in a FrameLayout. While hidden, the
 * field uses a shared transformation whose text is all dots of the same length as the input. The
 * toggle swaps between that mask and no transformation and keeps the selection across the swap.
 * Callers read the text through input() and place view() in their layout.
 */
package cn.ixnofen.android;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.util.Arrays;

final class LoginPassword {

    /**
     * Holds no per-field state, so one instance serves every field; each call wraps the field's
     * live text in a new MaskedText.
     */
    private static final PasswordTransformationMethod MASK =
            new PasswordTransformationMethod() {
                @Override public CharSequence getTransformation(CharSequence s, View view) {
                    return new MaskedText(s);
                }

                @Override
                public void onTextChanged(CharSequence text, int start, int before, int count) {
                    // Masking is intentionally static: no viewport-visible character is exposed.
                }
            };

    private final FrameLayout container;
    private final EditText field;
    private final ImageButton toggle;
    private boolean visible;

    LoginPassword(Context context, Ui ui) {
        container = new FrameLayout(context);
        field = ui.field("请输入密码", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        field.setTransformationMethod(MASK);
        // Keeps the typed password out of saved instance state, so it is not restored when the
        // view is recreated.
        field.setSaveEnabled(false);
        // The 56 dp end padding leaves room for the 48 dp toggle and its 4 dp margin, so text
        // never runs under the button.
        field.setPaddingRelative(field.getPaddingStart(), field.getPaddingTop(),
                ui.dp(56), field.getPaddingBottom());
        container.addView(field, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));

        toggle = new ImageButton(context);
        toggle.setImageTintList(ColorStateList.valueOf(Ui.MUTED));
        toggle.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        toggle.setPadding(ui.dp(12), ui.dp(12), ui.dp(12), ui.dp(12));
        ui.ripple(toggle, Color.TRANSPARENT, 24, 0);
        toggle.setFocusable(true);
        // Reachable by keyboard focus, but a tap does not move focus away from the text field.
        toggle.setFocusableInTouchMode(false);
        toggle.setOnClickListener(view -> show(!visible));
        // Sets the icon and description for the initial hidden state.
        updateToggle();

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ui.dp(48), ui.dp(48), Gravity.END | Gravity.CENTER_VERTICAL);
        params.setMarginEnd(ui.dp(4));
        container.addView(toggle, params);
    }

    EditText input() { return field; }

    View view() { return container; }

    void setEnabled(boolean enabled) {
        field.setEnabled(enabled);
        toggle.setEnabled(enabled);
    }

    /**
     * Does nothing while the text is already masked.
     */
    void hide() { if (visible) show(false); }

    /**
     * Changing the transformation method can move the cursor, so the selection is read first and
     * restored; a negative value means there is no selection and restoring is skipped.
     */
    private void show(boolean display) {
        int selectionStart = field.getSelectionStart();
        int selectionEnd = field.getSelectionEnd();
        visible = display;
        field.setTransformationMethod(display ? null : MASK);
        if (selectionStart >= 0 && selectionEnd >= 0) {
            field.setSelection(selectionStart, selectionEnd);
        }
        updateToggle();
    }

    private void updateToggle() {
        String description = visible ? "隐藏密码" : "显示密码";
        toggle.setImageResource(visible ? R.drawable.ic_password_hide
                : R.drawable.ic_password_show);
        toggle.setContentDescription(description);
        toggle.setTooltipText(description);
    }

    /**
     * Has the same length as the source, so cursor and selection positions still line up with the
     * real text. It reads the length live, so typing updates it, but every character it exposes is
     * the dot.
     */
    private static final class MaskedText implements CharSequence {
        private static final char DOT = '\u2022';
        private final CharSequence source;

        private MaskedText(CharSequence source) { this.source = source; }
        @Override public int length() { return source.length(); }
        @Override public char charAt(int index) {
            if (index < 0 || index >= length()) throw new IndexOutOfBoundsException();
            return DOT;
        }
        /**
         * Builds a new String of dots rather than slicing the source, and toString goes through
         * it, so the real characters are never returned.
         */
        @Override public CharSequence subSequence(int start, int end) {
            if (start < 0 || end < start || end > length()) {
                throw new IndexOutOfBoundsException();
            }
            char[] masked = new char[end - start];
            Arrays.fill(masked, DOT);
            return new String(masked);
        }
        @Override public String toString() { return subSequence(0, length()).toString(); }
    }
}

/*
 * Builds the app's views in code from a shared palette and density-scaled sizes. Every builder
 * uses the Context given at construction, and most sizes pass through dp so they track the screen
 * density. Small factories create text, buttons, fields, cards and chips, and add, flexible, gap
 * and spacer place views into LinearLayouts with fixed layout params. Higher helpers such as
 * detail, listAction and modeTab combine both. Icons come from the nested Symbol view, which
 * strokes paths defined in a 24-unit square and scales them to whatever size the parent assigns.
 */
package cn.ixnofen.android;

import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

final class Ui {
    /**
     * Colors are packed ARGB ints with full alpha. BRAND and BLUE hold the same value.
     */
    static final int INK = 0xFF203B56;
    static final int MUTED = 0xFF657D95;
    static final int LINE = 0xFFDCE6F0;
    static final int CANVAS = 0xFFF4F8FC;
    static final int WHITE = 0xFFFFFFFF;
    static final int TINT = 0xFFEAF2FC;
    static final int NAV = 0xFFEDF3F9;
    static final int BRAND = 0xFF1469F5;
    static final int BLUE = 0xFF1469F5;
    static final int GREEN = 0xFF237804;
    static final int GREEN_BG = 0xFFF6FFED;
    static final int AMBER = 0xFF874D00;
    static final int AMBER_BG = 0xFFFFFBE6;
    static final int RED = 0xFFA8071A;
    static final int RED_BG = 0xFFFFF1F0;

    /**
     * Colors for dark header surfaces, with white primary text and a lighter secondary tone.
     */
    static final int HEADER = 0xFF0B233D;
    static final int HEADER_TEXT = 0xFFFFFFFF;
    static final int HEADER_MUTED = 0xFFB6CDE4;

    enum Icon {
        BACK, BELL, SCAN, FOLDER, SEARCH, TEAMS, DOWN, OPEN, IMPORT, HELP
    }

    private final Context context;

    Ui(Context context) {
        this.context = context;
    }

    /**
     * Adding 0.5 before truncating rounds positive results to the nearest pixel. At density 2.75,
     * dp(1) gives 3 and dp(48) gives 132.
     */
    int dp(float value) {
        return (int) (value * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * A strokeColor of 0 means no border, so a fully transparent stroke cannot be requested this
     * way. When drawn, the border is always 1dp. A fill color of 0 gives a transparent body.
     */
    GradientDrawable shape(int color, int radiusDp, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        if (strokeColor != 0) {
            drawable.setStroke(dp(1), strokeColor);
        }
        return drawable;
    }

    /**
     * The header drawable receives the raw display density rather than this helper.
     */
    Drawable brandHeader() {
        return new BrandHeaderDrawable(context.getResources().getDisplayMetrics().density);
    }

    /**
     * The mask is a white copy with the same radius, which keeps the ripple inside the rounded
     * corners. Passing color 0 gives a transparent resting background that only shows the
     * translucent blue press ripple.
     */
    void ripple(View view, int color, int radiusDp, int strokeColor) {
        Drawable content = shape(color, radiusDp, strokeColor);
        Drawable mask = shape(WHITE, radiusDp, 0);
        view.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x291677FF), content, mask));
    }

    LinearLayout column() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    LinearLayout row() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    TextView text(CharSequence value, int sizeSp, int color) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        // Every line gets a fixed extra 3dp of spacing on top of the font's own line height.
        view.setLineSpacing(dp(3), 1f);
        return view;
    }

    TextView heading(String value, int sizeSp) {
        TextView view = text(value, sizeSp, INK);
        view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // setAccessibilityHeading exists only from API 28, so older devices just get the styled
        // text.
        if (Build.VERSION.SDK_INT >= 28) {
            view.setAccessibilityHeading(true);
        }
        return view;
    }

    /**
     * Full width and natural height, meant for stacking children in a column.
     */
    void add(LinearLayout parent, View view) {
        parent.addView(view, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Zero width with weight 1 lets the view take the leftover width of a horizontal row, shared
     * equally with the other weighted children.
     */
    void flexible(LinearLayout parent, View view) {
        parent.addView(view, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }

    void spacer(LinearLayout parent) {
        // An empty view with zero width, 1px height and weight 1 that pushes later siblings in a
        // row toward the end.
        parent.addView(new View(context), new LinearLayout.LayoutParams(0, 1, 1));
    }

    View icon(Icon icon, int color) {
        return new Symbol(context, icon, color);
    }

    void addIcon(LinearLayout parent, Icon icon, int color, int sizeDp) {
        parent.addView(icon(icon, color), new LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp)));
    }

    FrameLayout iconButton(Icon icon, String description, Runnable action) {
        return iconButton(icon, description, action, INK);
    }

    /**
     * The frame's size comes from the caller, and the 24dp icon stays centered inside it. The
     * frame carries the content description and focus, since Symbol is hidden from accessibility.
     * A transparent fill with radius 24 leaves only the press ripple visible.
     */
    FrameLayout iconButton(Icon icon, String description, Runnable action, int color) {
        FrameLayout frame = new FrameLayout(context);
        frame.addView(icon(icon, color), new FrameLayout.LayoutParams(
                dp(24), dp(24), Gravity.CENTER));
        frame.setContentDescription(description);
        frame.setFocusable(true);
        frame.setOnClickListener(view -> action.run());
        ripple(frame, 0, 24, 0);
        return frame;
    }

    void toolbarAction(LinearLayout parent, Icon icon, String description, Runnable action) {
        toolbarAction(parent, icon, description, action, INK);
    }

    void toolbarAction(LinearLayout parent, Icon icon, String description, Runnable action, int color) {
        // Each toolbar action gets a 48dp square touch target.
        parent.addView(iconButton(icon, description, action, color), new LinearLayout.LayoutParams(dp(48), dp(48)));
    }

    /**
     * Every tab is placed through flexible, so the tabs in a row share its width equally. Each tab
     * is at least 48dp tall.
     */
    void modeTab(LinearLayout parent, String title, boolean selected, Runnable action) {
        FrameLayout frame = new FrameLayout(context);
        frame.setMinimumHeight(dp(48));
        frame.setFocusable(true);
        TextView label = text(title, 14, selected ? BRAND : MUTED);
        label.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        label.setGravity(Gravity.CENTER);
        label.setPadding(dp(8), dp(12), dp(8), dp(12));
        frame.addView(label, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // The first render goes through the same routine as a later reselection, so both look
        // identical.
        selectModeTab(frame, selected);
        frame.setOnClickListener(view -> action.run());
        flexible(parent, frame);
    }

    /**
     * Expects the frame's first child to be the label TextView, as modeTab builds it. The selected
     * tab gets a TINT background and BRAND text, while others get a transparent background and
     * MUTED text; all keep the ripple.
     */
    void selectModeTab(FrameLayout frame, boolean selected) {
        frame.setSelected(selected);
        ((TextView) frame.getChildAt(0)).setTextColor(selected ? BRAND : MUTED);
        ripple(frame, selected ? TINT : 0, 12, 0);
    }

    void gap(LinearLayout parent, int sizeDp) {
        View view = new View(context);
        // A square of sizeDp, so one helper spaces a row horizontally and a column vertically.
        parent.addView(view, new LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp)));
    }

    void divider(LinearLayout parent) {
        View view = new View(context);
        view.setBackgroundColor(LINE);
        // A 1dp, full-width line in the LINE color.
        parent.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(1)));
    }

    LinearLayout card() {
        LinearLayout layout = column();
        // White, 12dp rounded corners and a 1dp LINE border, with padding that is 1dp shorter
        // vertically than horizontally.
        layout.setPadding(dp(16), dp(15), dp(16), dp(15));
        layout.setBackground(shape(WHITE, 12, LINE));
        return layout;
    }

    TextView chip(String label, int textColor, int backgroundColor) {
        TextView view = text(label, 12, textColor);
        view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        view.setPadding(dp(8), dp(4), dp(8), dp(4));
        view.setBackground(shape(backgroundColor, 6, 0));
        return view;
    }

    TextView notice(String message, int textColor, int backgroundColor) {
        TextView view = text(message, 14, textColor);
        view.setPadding(dp(14), dp(12), dp(14), dp(12));
        view.setBackground(shape(backgroundColor, 12, 0));
        return view;
    }

    /**
     * A null action leaves the button disabled with no listener, so its text drops to MUTED.
     */
    Button button(String label, boolean filled, Runnable action) {
        Button button = button(label, filled);
        button.setEnabled(action != null);
        if (action != null) {
            button.setOnClickListener(view -> action.run());
        }
        return button;
    }

    Button button(String label, boolean filled) {
        Button button = new Button(context);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(14);
        // Color state lists use the first entry that matches, so the disabled entry must precede
        // the empty catch-all set. Enabled text is WHITE on filled buttons and BRAND on outlined
        // ones.
        button.setTextColor(new ColorStateList(
                new int[][]{new int[]{-android.R.attr.state_enabled}, new int[0]},
                new int[]{MUTED, filled ? WHITE : BRAND}));
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        button.setMinHeight(dp(48));
        button.setMinimumHeight(dp(48));
        button.setPadding(dp(16), dp(10), dp(16), dp(10));
        if (filled) {
            Drawable content = new PrimaryButtonDrawable(context.getResources().getDisplayMetrics().density);
            Drawable mask = shape(WHITE, 12, 0);
            button.setBackground(new RippleDrawable(
                    ColorStateList.valueOf(0x24FFFFFF), content, mask));
            // Elevation animates to 1dp while pressed, 3dp while enabled and 0 otherwise, each
            // over 100ms. States are tried in order, so the pressed entry must come before the
            // plain enabled one and the empty set must be last.
            StateListAnimator animator = new StateListAnimator();
            ObjectAnimator pressed = ObjectAnimator.ofFloat(button, "elevation", dp(1));
            pressed.setDuration(100);
            animator.addState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed},
                    pressed);
            ObjectAnimator enabled = ObjectAnimator.ofFloat(button, "elevation", dp(3));
            enabled.setDuration(100);
            animator.addState(new int[]{android.R.attr.state_enabled}, enabled);
            ObjectAnimator disabled = ObjectAnimator.ofFloat(button, "elevation", 0f);
            disabled.setDuration(100);
            animator.addState(new int[0], disabled);
            button.setStateListAnimator(animator);
        } else {
            // Outlined buttons drop the default elevation animator and use a tinted ripple
            // background with a LINE border.
            button.setStateListAnimator(null);
            ripple(button, TINT, 12, LINE);
        }
        return button;
    }

    EditText field(String hint, int inputType) {
        EditText field = new EditText(context);
        field.setHint(hint);
        field.setTextColor(INK);
        field.setHintTextColor(0xFF91A3B6);
        field.setTextSize(16);
        field.setInputType(inputType);
        field.setPadding(dp(15), dp(12), dp(15), dp(12));
        field.setMinHeight(dp(56));
        field.setBackground(shape(WHITE, 12, LINE));
        // Each focus change builds a new background, with a BRAND border while focused and a LINE
        // border otherwise.
        field.setOnFocusChangeListener((view, focused) ->
                field.setBackground(shape(WHITE, 12, focused ? BRAND : LINE)));
        return field;
    }

    /**
     * Labels sit in a fixed 104dp column and values fill the rest and stay selectable. An 8dp gap
     * follows each row, so consecutive calls stack evenly.
     */
    void detail(LinearLayout parent, String label, String value) {
        LinearLayout row = row();
        TextView lead = text(label, 14, MUTED);
        lead.setPadding(0, 0, dp(8), 0);
        row.addView(lead, new LinearLayout.LayoutParams(dp(104), LinearLayout.LayoutParams.WRAP_CONTENT));
        TextView body = text(value, 14, INK);
        body.setTextIsSelectable(true);
        flexible(row, body);
        add(parent, row);
        gap(parent, 8);
    }

    /**
     * value must not be null because isEmpty is called on it, and an empty value drops the second
     * line. A null action gives a CANVAS background, a MUTED title, no chevron, no listener and no
     * focus.
     */
    LinearLayout listAction(String title, String value, Runnable action) {
        boolean enabled = action != null;
        LinearLayout row = row();
        row.setPadding(dp(14), dp(12), dp(14), dp(12));
        row.setMinimumHeight(dp(58));
        row.setEnabled(enabled);
        if (enabled) {
            ripple(row, WHITE, 12, LINE);
        } else {
            row.setBackground(shape(CANVAS, 12, LINE));
        }
        LinearLayout labels = column();
        TextView primary = heading(title, 16);
        if (!enabled) {
            primary.setTextColor(MUTED);
        }
        add(labels, primary);
        if (!value.isEmpty()) {
            add(labels, text(value, 14, MUTED));
        }
        flexible(row, labels);
        if (enabled) {
            row.addView(text("›", 22, MUTED));
            row.setOnClickListener(view -> action.run());
            row.setFocusable(true);
        }
        return row;
    }

    private static final class Symbol extends View {
        private final Icon kind;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();

        /**
         * Path coordinates lie in a 24 by 24 unit box, and the path is built once here rather than
         * on each draw.
         */
        Symbol(Context context, Icon kind, int color) {
            super(context);
            this.kind = kind;
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            // The stroke width is in icon units and scales with the canvas, so 1.8 units become
            // 2.7px at scale 1.5.
            paint.setStrokeWidth(1.8f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            // Hidden from accessibility because the enclosing control, such as iconButton's frame,
            // carries the description.
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            // SEARCH and TEAMS are drawn directly in onDraw
            switch (kind) {
                case BACK:
                    path.moveTo(12, 5);
                    path.lineTo(5, 12);
                    path.lineTo(12, 19);
                    path.moveTo(5, 12);
                    path.lineTo(20, 12);
                    break;
                case BELL:
                    path.moveTo(18, 9);
                    path.cubicTo(18, 1, 6, 1, 6, 9);
                    path.cubicTo(6, 13, 5, 15, 3, 17);
                    path.lineTo(21, 17);
                    path.cubicTo(19, 15, 18, 13, 18, 9);
                    path.close();
                    path.moveTo(10, 21);
                    path.quadTo(12, 23, 14, 21);
                    break;
                case SCAN:
                    path.moveTo(7, 3); path.lineTo(3, 3); path.lineTo(3, 7);
                    path.moveTo(17, 3); path.lineTo(21, 3); path.lineTo(21, 7);
                    path.moveTo(3, 17); path.lineTo(3, 21); path.lineTo(7, 21);
                    path.moveTo(21, 17); path.lineTo(21, 21); path.lineTo(17, 21);
                    path.moveTo(6, 12); path.lineTo(18, 12);
                    break;
                case FOLDER:
                    path.moveTo(3, 18); path.lineTo(3, 5); path.lineTo(9, 5); path.lineTo(11, 7);
                    path.lineTo(21, 7); path.lineTo(21, 19); path.lineTo(4, 19); path.close();
                    break;
                case DOWN:
                    path.moveTo(6, 9); path.lineTo(12, 15); path.lineTo(18, 9);
                    break;
                case OPEN:
                    path.moveTo(5, 19); path.lineTo(19, 5); path.moveTo(10, 5); path.lineTo(19, 5);
                    path.lineTo(19, 14);
                    break;
                case IMPORT:
                    path.moveTo(4, 15); path.lineTo(4, 20); path.lineTo(20, 20); path.lineTo(20, 15);
                    path.moveTo(12, 4); path.lineTo(12, 15);
                    path.moveTo(7, 10); path.lineTo(12, 15); path.lineTo(17, 10);
                    break;
                case HELP:
                    path.addCircle(12, 12, 9, Path.Direction.CW);
                    path.moveTo(9.5f, 8.5f);
                    path.cubicTo(10, 5.5f, 16, 5.8f, 15.2f, 9.3f);
                    path.cubicTo(15, 10.7f, 12, 11, 12, 13.5f);
                    path.moveTo(12, 17); path.lineTo(12, 17.2f);
                    break;
                default:
                    break;
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The 24-unit box is fit to the shorter side and centered. For a 48 by 36 view, scale
            // is 1.5 and the 36px square is offset by 6px horizontally and 0 vertically.
            float scale = Math.min(getWidth(), getHeight()) / 24f;
            canvas.save();
            canvas.translate(getWidth() / 2f - 12 * scale, getHeight() / 2f - 12 * scale);
            canvas.scale(scale, scale);
            canvas.drawPath(path, paint);
            // These shapes are drawn after the translate and scale, so they use the same 24-unit
            // coordinates as the paths.
            if (kind == Icon.SEARCH) {
                canvas.drawCircle(10.5f, 10.5f, 6.5f, paint);
                canvas.drawLine(15.2f, 15.2f, 21, 21, paint);
            } else if (kind == Icon.TEAMS) {
                canvas.drawCircle(9, 7.5f, 3.3f, paint);
                canvas.drawArc(2, 13, 16, 24, 180, 180, false, paint);
                canvas.drawArc(11, 4, 20, 12, 270, 180, false, paint);
                canvas.drawArc(13, 13, 23, 26, 270, 90, false, paint);
            }
            // restore undoes the translate and scale so nothing drawn after onDraw inherits them.
            canvas.restore();
        }
    }
}

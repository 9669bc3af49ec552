/*
 * Builds the views of a capture-task home screen: a search bar whose clear button follows the
 * typed text, a horizontally scrolling row of project filter chips, task cards and an empty-state
 * panel. Sizes, shapes, ripples and text views come from the shared Ui helper, and the icons are
 * tinted and kept out of accessibility. ProjectFilters keeps its chips keyed by project id, tracks
 * one selected chip, and shows a step arrow whose visibility and direction follow scroll and
 * layout changes. Tapping a chip only reports its id; the chip's look changes when the caller then
 * calls select.
 */
package cn.ixnofen.android;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Keeps only the context, for plain widgets, and the Ui helper, so every builder call returns new
 * views.
 */
final class CaptureHomeUi {
    private final Context context;
    private final Ui ui;

    CaptureHomeUi(Context context, Ui ui) {
        this.context = context;
        this.ui = ui;
    }

    /**
     * Returns the row and its input together so the caller can attach its own listeners. value
     * must not be null, because isEmpty is called on it, and it sets both the starting text and
     * whether the clear button starts visible.
     */
    SearchBar searchBar(String value) {
        LinearLayout bar = ui.row();
        bar.setMinimumHeight(ui.dp(48));
        bar.setPaddingRelative(ui.dp(12), 0, 0, 0);
        bar.setBackground(ui.shape(Ui.WHITE, 12, Ui.LINE));
        ui.addIcon(bar, Ui.Icon.SEARCH, Ui.MUTED, 20);
        ui.gap(bar, 8);
        EditText input = ui.field("搜索采集任务名称", InputType.TYPE_CLASS_TEXT);
        input.setSingleLine(true);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setBackgroundColor(0);
        // Clears any focus-change listener the field came with.
        input.setOnFocusChangeListener(null);
        input.setMinHeight(ui.dp(48));
        input.setPaddingRelative(0, ui.dp(8), ui.dp(8), ui.dp(8));
        input.setText(value);
        ui.flexible(bar, input);
        ImageButton clear = new ImageButton(context);
        clear.setImageResource(R.drawable.ic_capture_clear);
        clear.setImageTintList(ColorStateList.valueOf(Ui.MUTED));
        clear.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        clear.setContentDescription("清除搜索");
        // Tapping the clear button does not take focus in touch mode, so the input keeps focus and
        // the keyboard after clearing.
        clear.setFocusableInTouchMode(false);
        ui.ripple(clear, 0, 24, 0);
        clear.setVisibility(value.isEmpty() ? View.GONE : View.VISIBLE);
        // Setting empty text fires the watcher below, which hides this button again.
        clear.setOnClickListener(view -> input.setText(""));
        bar.addView(clear, new LinearLayout.LayoutParams(ui.dp(48), ui.dp(48)));
        // After creation this watcher alone sets the clear button's visibility. onTextChanged sees
        // the new text, so deleting the last character hides the button.
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
                clear.setVisibility(value.length() == 0 ? View.GONE : View.VISIBLE);
            }
            @Override public void afterTextChanged(Editable value) {}
        });
        return new SearchBar(bar, input);
    }

    ProjectFilters projectFilters(List<ProjectFilter> projects, String selectedId) {
        return new ProjectFilters(projects, selectedId);
    }

    /**
     * The 48dp minimum size sets the touch target. The visible pill is smaller, because
     * updateProjectChip insets the background 6dp top and bottom.
     */
    private TextView projectChip(String label, boolean selected) {
        TextView chip = ui.text(label, 12, Ui.MUTED);
        chip.setFocusable(true);
        chip.setGravity(Gravity.CENTER);
        chip.setSingleLine(true);
        chip.setMinHeight(ui.dp(48));
        chip.setMinWidth(ui.dp(48));
        updateProjectChip(chip, selected);
        return chip;
    }

    /**
     * Sets the full look on every call, so a chip can move between states in either direction.
     * Only a selected chip gets the check icon, and a null icon removes one left from before.
     */
    private void updateProjectChip(TextView chip, boolean selected) {
        chip.setSelected(selected);
        chip.setTextColor(selected ? Ui.BRAND : Ui.MUTED);
        Drawable icon = selected ? context.getDrawable(R.drawable.ic_capture_check) : null;
        if (icon != null) {
            icon.setBounds(0, 0, ui.dp(14), ui.dp(14));
            icon.setTint(Ui.BRAND);
        }
        chip.setCompoundDrawablePadding(ui.dp(4));
        chip.setCompoundDrawablesRelative(icon, null, null, null);
        // Selected chips get the tint fill and a stroke color of 0; unselected chips get a white
        // fill with the line border.
        GradientDrawable shape = ui.shape(
                selected ? Ui.TINT : Ui.WHITE,
                18, selected ? 0 : Ui.LINE);
        Drawable background = new InsetDrawable(
                shape, 0, ui.dp(6), 0, ui.dp(6));
        chip.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x291677FF), background, null));
        // Padding is set after the background because setting a background can take its padding
        // from the drawable, and the inset drawable reports its insets as padding.
        chip.setPaddingRelative(ui.dp(10), ui.dp(10), ui.dp(10), ui.dp(10));
    }

    View taskRow(String title, String project, String site, String area, String time, Runnable open) {
        // An empty status means no status chip in the header.
        return taskRow(title, project, site, area, time, "", open);
    }

    /**
     * Each card sits in a wrapper with a 12dp gap after it, so stacked rows are spaced without
     * margins. Every string argument must be non-null, since each is checked with isEmpty. open
     * runs when the card is tapped, not the gap.
     */
    View taskRow(String title, String project, String site, String area, String time, String status, Runnable open) {
        LinearLayout wrapper = ui.column();
        LinearLayout row = ui.column();
        row.setPadding(ui.dp(16), ui.dp(14), ui.dp(16), ui.dp(14));
        ui.ripple(row, Ui.WHITE, 12, Ui.LINE);
        row.setFocusable(true);
        // setScreenReaderFocusable exists only from API 28, so older versions skip it.
        if (Build.VERSION.SDK_INT >= 28) {
            row.setScreenReaderFocusable(true);
        }
        row.setOnClickListener(view -> open.run());
        LinearLayout header = ui.row();
        ui.flexible(header, ui.heading(title, 16));
        ui.gap(header, 8);
        if (!status.isEmpty()) {
            header.addView(ui.chip(status, Ui.MUTED, Ui.CANVAS));
            ui.gap(header, 8);
        }
        addIcon(header, R.drawable.ic_capture_next, Ui.BRAND, 18);
        ui.add(row, header);
        // The site label is added only when site is non-empty. Project P, site S and area R give P
        // · label S / R. With an empty site the area stands alone, giving P · R. With all three
        // empty the details line is left out.
        String owner = joinKnown(project, " · ",
                joinKnown(site.isEmpty() ? "" : "采集场地 " + site, " / ", area));
        if (!owner.isEmpty()) {
            ui.gap(row, 6);
            TextView details = ui.text(owner, 12, Ui.MUTED);
            ui.add(row, details);
        }
        // The divider and clock footer appear only when a time is given.
        if (!time.isEmpty()) {
            ui.gap(row, 12);
            ui.divider(row);
            ui.gap(row, 10);
            LinearLayout footer = ui.row();
            addIcon(footer, R.drawable.ic_capture_time, Ui.MUTED, 14);
            ui.gap(footer, 4);
            ui.flexible(footer, ui.text(time, 12, Ui.MUTED));
            ui.add(row, footer);
        }
        ui.add(wrapper, row);
        ui.gap(wrapper, 12);
        return wrapper;
    }

    /**
     * Puts in the separator only when both sides are non-empty: ("", " · ", "X") gives X, and
     * ("A", " · ", "") gives A.
     */
    private static String joinKnown(String first, String separator, String second) {
        return first.isEmpty() ? second : second.isEmpty() ? first : first + separator + second;
    }

    /**
     * The polite live region lets accessibility services announce the panel when its content
     * changes. body is optional, and the action button appears only when onAction is non-null,
     * labelled with action.
     */
    View emptyState(String title, String body, String action, Runnable onAction) {
        LinearLayout panel = ui.column();
        panel.setMinimumHeight(ui.dp(224));
        panel.setGravity(Gravity.CENTER);
        panel.setPadding(ui.dp(12), ui.dp(24), ui.dp(12), ui.dp(24));
        panel.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        FrameLayout illustration = new FrameLayout(context);
        illustration.setBackground(ui.shape(0xFFEDF3F9, 13, 0));
        illustration.addView(icon(R.drawable.ic_capture_task, Ui.MUTED),
                new FrameLayout.LayoutParams(ui.dp(21), ui.dp(21), Gravity.CENTER));
        panel.addView(illustration, new LinearLayout.LayoutParams(ui.dp(45), ui.dp(45)));
        ui.gap(panel, 12);
        TextView heading = ui.heading(title, 16);
        heading.setGravity(Gravity.CENTER);
        ui.add(panel, heading);
        if (!body.isEmpty()) {
            ui.gap(panel, 4);
            TextView detail = ui.text(body, 14, Ui.MUTED);
            detail.setGravity(Gravity.CENTER);
            ui.add(panel, detail);
        }
        if (onAction != null) {
            ui.gap(panel, 4);
            Button cta = ui.button(action, false, onAction);
            ui.ripple(cta, 0, 24, 0);
            panel.addView(cta, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        return panel;
    }

    private void addIcon(LinearLayout parent, int drawable, int color, int size) {
        ImageView icon = icon(drawable, color);
        parent.addView(icon, new LinearLayout.LayoutParams(
                ui.dp(size), ui.dp(size)));
    }

    /**
     * Icons are decorative, so accessibility services skip them; the caller sets the size.
     */
    private ImageView icon(int drawable, int color) {
        ImageView icon = new ImageView(context);
        icon.setImageResource(drawable);
        icon.setImageTintList(ColorStateList.valueOf(color));
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return icon;
    }

    record SearchBar(View view, EditText input) {}

    record ProjectFilter(String id, String label) {}

    final class ProjectFilters {
        private final LinearLayout bar = ui.row();
        private final LinearLayout chips = ui.row();
        private final HorizontalScrollView scroll;
        private final ImageButton step;
        /**
         * Keyed by project id, including the leading chip with the empty-string id. A duplicate id
         * replaces the earlier mapping, so the earlier chip stays on screen but select cannot
         * reach it.
         */
        private final Map<String, TextView> byId = new LinkedHashMap<>();
        /**
         * The last list applied; setProjects compares against it to skip rebuilding when nothing
         * changed.
         */
        private List<ProjectFilter> options;
        private TextView selected;
        private Consumer<String> onSelect;

        /**
         * The listeners are installed before setProjects adds chips, so the first layout of the
         * chips already updates the step arrow.
         */
        private ProjectFilters(List<ProjectFilter> projects, String selectedId) {
            TextView label = ui.text("按项目", 12, Ui.MUTED);
            label.setSingleLine(true);
            bar.addView(label);
            ui.gap(bar, 6);
            scroll = new HorizontalScrollView(context);
            scroll.setHorizontalScrollBarEnabled(false);
            scroll.addView(chips, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT));
            ui.flexible(bar, scroll);
            step = new ImageButton(context);
            // Fixed to left-to-right so the arrow does not depend on the locale's layout
            // direction; it points one way or the other only through the rotation set in
            // updateStep.
            step.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            step.setImageResource(R.drawable.ic_capture_next);
            step.setImageTintList(ColorStateList.valueOf(Ui.MUTED));
            step.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            ui.ripple(step, 0, 24, 0);
            // INVISIBLE rather than GONE keeps the 48dp slot, so the scroll area's width does not
            // change when the arrow appears.
            step.setVisibility(View.INVISIBLE);
            // Pages forward while possible, otherwise back toward the start.
            step.setOnClickListener(view -> {
                // Pages by 80% of the viewport, so a 400px-wide view moves 320px and part of the
                // earlier chips stays visible.
                int distance = Math.round(scroll.getWidth() * 0.8f);
                scroll.smoothScrollBy(scroll.canScrollHorizontally(1) ? distance : -distance, 0);
            });
            bar.addView(step, new LinearLayout.LayoutParams(ui.dp(48), ui.dp(48)));
            // Scrolling, or a size change in either the viewport or the chip row, can change
            // whether there is overflow on each side, so all three update the arrow.
            scroll.setOnScrollChangeListener((view, x, y, oldX, oldY) -> updateStep());
            View.OnLayoutChangeListener layout = (view, left, top, right, bottom,
                                                  oldLeft, oldTop, oldRight, oldBottom) -> updateStep();
            scroll.addOnLayoutChangeListener(layout);
            chips.addOnLayoutChangeListener(layout);
            setProjects(projects, selectedId);
        }

        void setProjects(List<ProjectFilter> projects, String selectedId) {
            // Lists compare element by element, and records compare id and label, so the same
            // content keeps the current chips and scroll position and only changes the selection.
            // On the first call options is null, so this check fails.
            if (projects.equals(options)) {
                select(selectedId);
                return;
            }
            // A copy, so later changes to the caller's list cannot affect the comparison above;
            // List.copyOf rejects null elements.
            options = List.copyOf(projects);
            chips.removeAllViews();
            byId.clear();
            // The old chips are gone, so clearing selected lets select apply the selected look to
            // the new chip.
            selected = null;
            add(new ProjectFilter("", "全部"));
            for (ProjectFilter project : projects) {
                add(project);
            }
            // With no projects the whole bar is hidden, even though the leading chip was added.
            bar.setVisibility(projects.isEmpty() ? View.GONE : View.VISIBLE);
            select(selectedId);
        }

        View view() {
            return bar;
        }

        int scrollPosition() {
            return scroll.getScrollX();
        }

        /**
         * Posted so the scroll runs after pending layout, once the chips have widths. It pairs
         * with scrollPosition to keep the user's place across rebuilds.
         */
        void restorePosition(int position) {
            scroll.post(() -> scroll.scrollTo(position, 0));
        }

        void setOnSelect(Consumer<String> action) {
            onSelect = action;
        }

        /**
         * An unknown id or the already selected id does nothing, so the current choice stays. The
         * reveal is posted because the chip may not be laid out yet, and the check inside skips it
         * if another select ran first.
         */
        void select(String id) {
            TextView next = byId.get(id);
            if (next == null || next == selected) {
                return;
            }
            if (selected != null) {
                updateProjectChip(selected, false);
            }
            selected = next;
            updateProjectChip(selected, true);
            scroll.post(() -> {
                if (selected == next) {
                    reveal(next);
                }
            });
        }

        /**
         * With a 300px viewport scrolled to 100, the visible range is 100 to 400. A chip at 450 to
         * 520 scrolls to 220, and a chip starting at 50 scrolls to 50. A chip wider than the
         * viewport is aligned to its left edge.
         */
        private void reveal(View child) {
            int start = scrollPosition();
            int end = start + scroll.getWidth();
            if (child.getWidth() >= scroll.getWidth() || child.getLeft() < start) {
                scroll.scrollTo(child.getLeft(), 0);
            } else if (child.getRight() > end) {
                scroll.scrollTo(child.getRight() - scroll.getWidth(), 0);
            }
        }

        /**
         * The arrow points forward while content remains on the right, turns back only at the
         * right end, and is hidden when everything fits.
         */
        private void updateStep() {
            boolean advance = scroll.canScrollHorizontally(1);
            if (!advance && !scroll.canScrollHorizontally(-1)) {
                step.setVisibility(View.INVISIBLE);
                return;
            }
            step.setVisibility(View.VISIBLE);
            step.setRotation(advance ? 0f : 180f);
            step.setContentDescription(advance ? "向右查看更多项目" : "向左返回前面的项目");
        }

        /**
         * A tap only reports the id through onSelect. Chips after the first get a 6dp start
         * margin, so there is no space before the leading chip.
         */
        private void add(ProjectFilter project) {
            TextView chip = projectChip(project.label(), false);
            chip.setOnClickListener(view -> {
                if (onSelect != null) {
                    onSelect.accept(project.id());
                }
            });
            LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            if (chips.getChildCount() > 0) {
                parameters.setMarginStart(ui.dp(6));
            }
            chips.addView(chip, parameters);
            byId.put(project.id(), chip);
        }
    }
}

/*
 * Shows a dialog's content as a white, rounded, centred card whose width follows the host screen,
 * and can switch it to a landscape fullscreen mode with the system bars hidden. The constructor
 * records the content padding and the activity's requested orientation, then registers three
 * listeners. A host layout change resizes the card, regaining focus in fullscreen hides the bars
 * again, and each inset dispatch recomputes the padding. setFullscreen saves the window attributes
 * and bar state before changing them and puts them back on exit. close leaves fullscreen and then
 * detaches every listener, after which setFullscreen and syncSize do nothing.
 */
package cn.ixnofen.android;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

final class OutcomeClipWindow {
    private final MainActivity activity;
    private final View content;
    private final Window window;
    private final View decor;
    private final View hostDecor;
    /**
     * Orientation the activity requested at construction, requested again whenever fullscreen
     * ends.
     */
    private final int originalOrientation;
    /**
     * Padding captured once at construction. applyPadding always starts from these values rather
     * than the current padding, so repeated inset passes never add cutout insets on top of each
     * other.
     */
    private final int paddingLeft;
    private final int paddingTop;
    private final int paddingRight;
    private final int paddingBottom;
    private final ViewTreeObserver focusObserver;
    private final GradientDrawable normalBackground = new GradientDrawable();
    private final ColorDrawable fullscreenBackground = new ColorDrawable(Color.WHITE);
    /**
     * Card-mode attributes copied on entering fullscreen and applied again on leaving it.
     */
    private final WindowManager.LayoutParams normalAttributes = new WindowManager.LayoutParams();
    private final View.OnLayoutChangeListener hostLayoutListener =
            (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> syncSize();
    private final ViewTreeObserver.OnWindowFocusChangeListener focusListener =
            this::onWindowFocusChanged;

    private boolean fullscreen;
    private boolean closed;
    private boolean controlsHidden;
    /**
     * Captured on entering fullscreen so that restoreBars can return to them: legacy UI flags,
     * plus bar behavior and a visible-bar mask on API 30 and later.
     */
    private int normalUiVisibility;
    private int normalBarsBehavior;
    private int normalVisibleBars;

    OutcomeClipWindow(MainActivity activity, Dialog dialog, View content) {
        this.activity = activity;
        this.content = content;
        window = dialog.getWindow();
        decor = window.getDecorView();
        hostDecor = activity.getWindow().getDecorView();
        originalOrientation = activity.getRequestedOrientation();
        paddingLeft = content.getPaddingLeft();
        paddingTop = content.getPaddingTop();
        paddingRight = content.getPaddingRight();
        paddingBottom = content.getPaddingBottom();
        normalBackground.setColor(Color.WHITE);
        normalBackground.setCornerRadius(activity.ui.dp(16f));
        window.setBackgroundDrawable(normalBackground);
        window.setGravity(Gravity.CENTER);
        syncSize();
        hostDecor.addOnLayoutChangeListener(hostLayoutListener);
        focusObserver = decor.getViewTreeObserver();
        focusObserver.addOnWindowFocusChangeListener(focusListener);
        // Returning the insets unchanged leaves dispatch as it was; the listener only changes
        // padding.
        content.setOnApplyWindowInsetsListener((view, insets) -> {
            applyPadding(insets);
            return insets;
        });
    }

    boolean isFullscreen() {
        return fullscreen;
    }

    void setControlsHidden(boolean hidden) {
        if (controlsHidden == hidden) return;
        controlsHidden = hidden;
        // getRootWindowInsets can return null while the decor is detached, in which case
        // applyPadding skips the cutout step.
        applyPadding(decor.getRootWindowInsets());
    }

    void setFullscreen(boolean enabled) {
        if (closed || fullscreen == enabled) return;
        fullscreen = enabled;
        if (enabled) {
            // This copy must come before any change to the window, or leaving fullscreen would not
            // restore the card layout.
            normalAttributes.copyFrom(window.getAttributes());
            normalUiVisibility = decor.getSystemUiVisibility();
            rememberVisibleBars();
            WindowManager.LayoutParams fullscreenAttributes = new WindowManager.LayoutParams();
            fullscreenAttributes.copyFrom(normalAttributes);
            fullscreenAttributes.width = WindowManager.LayoutParams.MATCH_PARENT;
            fullscreenAttributes.height = WindowManager.LayoutParams.MATCH_PARENT;
            // On API 30+, the ALWAYS cutout mode, fitting no inset types and
            // setDecorFitsSystemWindows(false) let the window draw under the bars and the cutout.
            // API 28–29 get short-edge cutout mode, and older versions get no cutout handling.
            if (Build.VERSION.SDK_INT >= 30) {
                fullscreenAttributes.layoutInDisplayCutoutMode =
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
                fullscreenAttributes.setFitInsetsTypes(0);
                window.setDecorFitsSystemWindows(false);
            } else if (Build.VERSION.SDK_INT >= 28) {
                fullscreenAttributes.layoutInDisplayCutoutMode =
                        WindowManager.LayoutParams
                                .LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            }
            // A square white background replaces the rounded card, whose corners would otherwise
            // show at the screen edges.
            window.setBackgroundDrawable(fullscreenBackground);
            window.setAttributes(fullscreenAttributes);
            hideBars();
            activity.setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            window.setBackgroundDrawable(normalBackground);
            window.setAttributes(normalAttributes);
            // On API 30+ this also turns decor fitting back on, undoing the change made on entry.
            restoreBars();
            // fullscreen is already false here, so the padding returns to the captured values with
            // no cutout insets.
            applyPadding(null);
            activity.setRequestedOrientation(originalOrientation);
            // Must run after fullscreen is cleared, because syncSize returns early while
            // fullscreen is set.
            syncSize();
        }
        // Forces a new inset dispatch so the listener applies padding for the new mode.
        content.requestApplyInsets();
    }

    void syncSize() {
        if (closed || fullscreen) return;
        // Example of the width below: 400 dp gives min(480, 368) = 368 dp, 600 dp is capped at 480
        // dp, and 20 dp gives max(1, −12) = 1 dp. The window never gets a zero or negative width.
        int availableDp = activity.getResources().getConfiguration().screenWidthDp;
        if (availableDp <= 0) {
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            // Fallback when the configuration reports no width. For example, 1080 px at density
            // 2.625 rounds to 411 dp.
            availableDp = Math.round(metrics.widthPixels / metrics.density);
        }
        int desiredWidth = activity.ui.dp(Math.max(1, Math.min(480, availableDp - 32)));
        WindowManager.LayoutParams attributes = window.getAttributes();
        // Calls setLayout only when the width or the wrap-content height differs, so repeated host
        // layout passes do not request needless window updates.
        if (attributes.width != desiredWidth
                || attributes.height
                        != WindowManager.LayoutParams.WRAP_CONTENT) {
            window.setLayout(desiredWidth, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    private void applyPadding(WindowInsets insets) {
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;
        // With controls hidden in fullscreen the base padding drops to zero, and only cutout
        // insets remain. Otherwise cutouts add to the captured padding: 16 px left plus an 80 px
        // cutout gives 96.
        boolean edgeToEdge = fullscreen && controlsHidden;
        if (!edgeToEdge) {
            left = paddingLeft;
            top = paddingTop;
            right = paddingRight;
            bottom = paddingBottom;
        }
        if (fullscreen && insets != null && Build.VERSION.SDK_INT >= 28) {
            DisplayCutout cutout = insets.getDisplayCutout();
            if (cutout != null) {
                left += cutout.getSafeInsetLeft();
                top += cutout.getSafeInsetTop();
                right += cutout.getSafeInsetRight();
                bottom += cutout.getSafeInsetBottom();
            }
        }
        // Compared first because setPadding requests a layout even when the values are the same.
        if (content.getPaddingLeft() != left ||
                content.getPaddingTop() != top ||
                content.getPaddingRight() != right ||
                content.getPaddingBottom() != bottom) {
            content.setPadding(left, top, right, bottom);
        }
    }

    @SuppressWarnings("deprecation")
    private void rememberVisibleBars() {
        // Before API 30, the legacy flags saved in normalUiVisibility are enough to restore the
        // bars.
        if (Build.VERSION.SDK_INT < 30) return;
        WindowInsetsController controller = window.getInsetsController();
        normalBarsBehavior = controller == null
                ? WindowInsetsController.BEHAVIOR_SHOW_BARS_BY_SWIPE
                : controller.getSystemBarsBehavior();
        WindowInsets rootInsets = hostDecor.getRootWindowInsets();
        int status = WindowInsets.Type.statusBars();
        int navigation = WindowInsets.Type.navigationBars();
        // A bar counts as visible when the host insets are unknown. If the host had hidden only
        // the status bar, the mask holds just the navigation bar.
        normalVisibleBars =
                (rootInsets == null || rootInsets.isVisible(status) ? status : 0) |
                        (rootInsets == null || rootInsets.isVisible(navigation)
                                ? navigation : 0);
    }

    @SuppressWarnings("deprecation")
    private void hideBars() {
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                controller.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                controller.hide(WindowInsets.Type.systemBars());
            }
        } else {
            // The hide flags are added to the saved flags. Immersive sticky lets bars revealed by
            // a swipe hide again by themselves.
            decor.setSystemUiVisibility(normalUiVisibility |
                    View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    @SuppressWarnings("deprecation")
    private void restoreBars() {
        if (Build.VERSION.SDK_INT >= 30) {
            window.setDecorFitsSystemWindows(true);
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                controller.setSystemBarsBehavior(normalBarsBehavior);
                // Showing the saved mask and then hiding its complement keeps any bar that was
                // hidden before fullscreen still hidden.
                controller.show(normalVisibleBars);
                controller.hide((WindowInsets.Type.statusBars() |
                        WindowInsets.Type.navigationBars()) & ~normalVisibleBars);
            }
        } else {
            decor.setSystemUiVisibility(normalUiVisibility);
        }
    }

    private void onWindowFocusChanged(boolean hasFocus) {
        // Hides the bars again each time the dialog regains focus while fullscreen, so bars shown
        // during the focus loss go away.
        if (fullscreen && hasFocus && !closed) hideBars();
    }

    void close() {
        if (closed) return;
        // Must come before closed is set, since setFullscreen returns at once when closed is true.
        setFullscreen(false);
        closed = true;
        hostDecor.removeOnLayoutChangeListener(hostLayoutListener);
        // A ViewTreeObserver that is no longer alive throws when used, so removal happens only
        // while it is alive.
        if (focusObserver.isAlive()) {
            focusObserver.removeOnWindowFocusChangeListener(focusListener);
        }
        content.setOnApplyWindowInsetsListener(null);
    }
}

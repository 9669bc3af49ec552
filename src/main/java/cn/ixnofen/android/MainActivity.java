/*
 * Runs the whole collection client in one activity. Each screen is built in code and put in the
 * window through content(), and the history stack of screen-rebuilding runnables works with
 * currentScreen for back navigation. Portal calls run one at a time on the single-thread io
 * executor and post their results to the main-thread handler. There, generation, taskLoadSequence,
 * or a snapshot of session and account decides whether a late result is still wanted. Login fills
 * Session.identity, from which account() and leader() come, and an empty account sends every tab
 * switch to the login form. Bluetooth, Wi-Fi, file-picker and preview flows park their callers in
 * pending fields until the matching system result arrives.
 */
package cn.ixnofen.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.GradientDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity implements SecondaryScreens.Host {
    /**
     * Bottom navigation destinations. Declaration order sets the order of the navigation buttons
     * and the ordinal passed to NavIcon, so reordering the constants changes which icon each tab
     * draws. label is shown under the icon and used as its content description; title goes in the
     * page header.
     */
    private enum Tab {
        CAPTURE("采集", "采集任务"),
        DEVICES("设备", "设备"),
        WORKBENCH("团队工作台", "团队工作台"),
        MINE("我的", "我的");

        final String label;
        final String title;

        Tab(String label, String title) {
            this.label = label;
            this.title = title;
        }
    }

    /**
     * The portal address: the system property cn.ixnofen.android.portal, or the release portal.
     */
    static String portalAddress() {
        // If the property is set to an empty value, onCreate creates no Session, and the login
        // form is then shown with login disabled and a not-configured message.
        return System.getProperty("cn.ixnofen.android.portal", "https://portal.example");
    }

    /**
     * Keeps the API client and the signed-in identity together so onRetainNonConfigurationInstance
     * can carry both across a configuration change; an empty identity means signed out.
     */
    private static final class Session {
        final PortalApi api = new PortalApi(portalAddress());
        JSONObject identity = new JSONObject();
    }

    /**
     * Unit of work run on the io thread; anything it throws is caught by runSessionRequest and
     * handed to the result callback instead of escaping.
     */
    interface Request {
        JSONObject run() throws Exception;
    }

    /**
     * Gets the request's JSON with a null error when run() returned, or a null JSON with the
     * caught exception when it threw.
     */
    private interface RequestResult {
        void done(JSONObject data, Exception error);
    }

    /**
     * A Wi-Fi list request parked while the location permission dialog is open; owner is checked
     * again afterwards, so nothing is delivered to a screen that has gone.
     */
    private record WifiOptionsRequest(View owner, Consumer<List<String>> done) {
    }

    /**
     * Project, search text and page of one task view, kept apart for current and historical tasks
     * so chooseTaskView can give each view back its own filters.
     */
    private record TaskFilters(String project, String query, int page) {
    }

    /**
     * Views of one rendering of the capture home; loads check rows.isAttachedToWindow() to tell
     * whether this rendering is still the one on screen.
     */
    private record TaskList(ScrollView scroll, EditText query, LinearLayout rows,
                            CaptureHomeUi.ProjectFilters filters) {
    }

    /**
     * Request codes for permission and activity results. The result handlers route by these values
     * and pass anything unmatched on to collectors or capture, so each value must stay distinct.
     */
    private static final int EGO_BLUETOOTH_PERMISSION = 321;
    private static final int EGO_BLUETOOTH_ENABLE = 322;
    private static final int EGO_WIFI_LOCATION_PERMISSION = 323;
    private static final int COLLECTOR_MEDIA = 324;

    /**
     * Main-thread handler: every io result is posted through it, and liveClock and the debounced
     * search run on it.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Single worker thread, so portal requests, captcha loads, uploads and downloads run strictly
     * one after another in submission order; onDestroy shuts it down.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Back stack of runnables that rebuild earlier screens: push() stores the screen being left
     * and navigateBack() pops one and runs it. showTab, openTimer and showLogin clear it.
     */
    private final ArrayDeque<Runnable> history = new ArrayDeque<>();
    Ui ui;
    private CaptureHomeUi captureHomeUi;
    FieldJournal journal;
    CaptureScreens capture;
    private CaptureHistoryScreens captureHistory;
    CollectorScreens collectors;
    private SiteProposalScreens siteProposals;
    CaptureBindingScreens captureBindings;
    private EgoUsbConnection egoUsb;
    private EgoPreviewScreens egoPreview;
    private EgoBleProvisioning egoBle;
    private SecondaryScreens secondary;
    private Session session;
    private PortalApi.Captcha captcha;
    private JSONObject selectedAssignment;
    private JSONArray activeTaskProjects = new JSONArray();
    private JSONArray historyProjects = new JSONArray();
    private LinearLayout root;
    private Tab tab = Tab.CAPTURE;
    private String projectId = "";
    private String search = "";
    private int page = 1;
    private TaskFilters currentTaskFilters = new TaskFilters("", "", 1);
    private TaskFilters historicalTaskFilters = new TaskFilters("", "", 1);
    private boolean historyTasks;
    // Bumped on every screen switch so that late results of older screens are dropped.
    private long generation;
    /**
     * Separate counter for task list and task detail loads. Each load captures its own incremented
     * value and only the latest may draw, so typing, paging or switching views discards older
     * responses without a screen switch.
     */
    private long taskLoadSequence;
    /**
     * Rebuilds the screen now on display; push() saves it into history before moving on, so it
     * must always describe how to come back here.
     */
    private Runnable currentScreen;
    /**
     * This and the next three fields each hold the caller of an open system dialog or picker;
     * while one is non-null a second request of that kind is ignored, and its result handler
     * clears it before acting.
     */
    private View pendingBlePermission;
    private View pendingBleEnable;
    private WifiOptionsRequest pendingWifiOptions;
    private Consumer<Uri> pendingCollectorMedia;
    /**
     * Set while the login form is shown so onPause can hide the password; cleared after a
     * successful login.
     */
    private LoginPassword loginPassword;

    /**
     * Ticks capture once a second while the activity is started: onStart posts it, onStop removes
     * it, and it reposts itself after every tick.
     */
    private final Runnable liveClock = new Runnable() {
        @Override
        public void run() {
            if (capture != null) {
                capture.tick();
            }
            handler.postDelayed(this, 1_000);
        }
    };

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // All helpers are built before any screen is drawn, because showLogin and showTab below
        // already use capture, journal, egoBle, egoUsb and secondary.
        ui = new Ui(this);
        captureHomeUi = new CaptureHomeUi(this, ui);
        journal = new FieldJournal(this);
        capture = new CaptureScreens(this);
        captureHistory = new CaptureHistoryScreens(this, ui, new CaptureHistoryScreens.Host() {
            @Override
            public void get(String path, SecondaryScreens.Callback callback) {
                MainActivity.this.get(path, callback);
            }

            @Override
            public void push(Runnable screen) {
                MainActivity.this.push(screen);
            }

            @Override
            public void openChild(String title, LinearLayout screen, View footer) {
                MainActivity.this.showChild(title, screen, footer);
            }
        });
        collectors = new CollectorScreens(this);
        siteProposals = new SiteProposalScreens(this);
        captureBindings = new CaptureBindingScreens(this);
        egoUsb = EgoUsbConnection.create(this);
        egoPreview = new EgoPreviewScreens(this);
        // When Bluetooth provisioning yields a host, connectProvisionedEgo tries to connect to it
        // by address.
        egoBle = EgoBleProvisioning.create(this, this::connectProvisionedEgo);
        secondary = new SecondaryScreens(this, this);
        // The window resizes for the keyboard; on API 30 and later it is also drawn edge to edge,
        // and content() pads for the system bars and keyboard itself.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        if (Build.VERSION.SDK_INT >= 30) {
            getWindow().setDecorFitsSystemWindows(false);
        }
        // From API 35 these colour calls no longer take effect; there the header's status-bar
        // spacer built in content() gives the top its colour.
        if (Build.VERSION.SDK_INT < 35) {
            getWindow().setStatusBarColor(Ui.HEADER);
            getWindow().setNavigationBarColor(Color.WHITE);
        }
        // Light navigation bar icons from API 27, so they contrast with the white navigation bar.
        getWindow().getDecorView().setSystemUiVisibility(
                Build.VERSION.SDK_INT >= 27 ? View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0);
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                // The mask covers both bars but only light navigation is set, so status bar icons
                // stay light against the dark header.
                controller.setSystemBarsAppearance(
                        WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
                        WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
                                | WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
            }
        }
        // A Session retained across a configuration change keeps the signed-in identity; otherwise
        // a new one starts signed out.
        Object retained = getLastNonConfigurationInstance();
        if (retained instanceof Session) {
            session = (Session) retained;
        } else if (!portalAddress().isEmpty()) {
            session = new Session();
        }
        if (account().isEmpty()) {
            showLogin();
        } else {
            showTab(Tab.CAPTURE);
        }
        // An intent carrying open_field_timer may open the timer as soon as the first screen is
        // up.
        openTimerFromIntent();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        openTimerFromIntent();
    }

    /**
     * Acts once per intent: the extra is removed after handling. The timer opens if the active
     * timer belongs to this account; otherwise this account's pending recording is recovered.
     * While signed out the method returns before removing the extra, so the call made after a
     * successful login still handles it.
     */
    private void openTimerFromIntent() {
        Intent intent = getIntent();
        if (intent == null || !intent.getBooleanExtra("open_field_timer", false)
                || account().isEmpty()) {
            return;
        }
        JSONObject timer = journal.active();
        if (timer.has("id") && account().equals(timer.optString("account_id"))) {
            openTimer();
        } else if (account().equals(journal.pendingRecording().optString("account_id"))) {
            capture.recording.recover();
        }
        intent.removeExtra("open_field_timer");
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Only the session crosses a configuration change; onCreate rebuilds every screen and
        // starts again on the capture tab.
        return session;
    }

    @Override
    protected void onStart() {
        super.onStart();
        handler.post(liveClock);
        capture.resumeReminder();
    }

    @Override
    protected void onPause() {
        // Whenever the activity leaves the foreground the password is hidden and any live preview
        // is closed.
        if (loginPassword != null) {
            loginPassword.hide();
        }
        if (egoPreview != null) {
            egoPreview.close();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        // The clock stops with the activity, and any capture location work in progress is
        // interrupted.
        handler.removeCallbacks(liveClock);
        if (capture != null) {
            capture.captureLocation.interrupt();
        }
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (capture != null) {
            capture.refreshReminderPermission();
        }
    }

    @Override
    protected void onDestroy() {
        // Handler callbacks are removed first so no posted result runs against helpers being
        // closed; shutdownNow then interrupts whatever request the io thread is running.
        handler.removeCallbacksAndMessages(null);
        capture.close();
        if (egoPreview != null) {
            egoPreview.close();
        }
        clearDeviceRequests();
        egoBle.close();
        egoUsb.close();
        io.shutdownNow();
        super.onDestroy();
    }

    private ScrollView content(LinearLayout child, String title, boolean back, boolean menu) {
        return content(child, title, back, menu, null);
    }

    /**
     * Replaces the whole content view with a new root: a status-bar spacer, an optional branded
     * header, the scrolling child, an optional pinned footer and, for menu screens, the bottom
     * navigation. The ScrollView is returned so callers can restore scroll positions. child and
     * pinnedFooter are detached from any earlier parent first, which is what lets the devices tab
     * and openSecondary host the same view again.
     */
    private ScrollView content(
            LinearLayout child, String title, boolean back, boolean menu, View pinnedFooter) {
        // A screen with no title, back button or menu, such as the login form, gets no scroll
        // padding.
        boolean plainScreen = title.isEmpty() && !back && !menu;
        root = ui.column();
        root.setBackgroundColor(Ui.CANVAS);
        // Spacer sized to the top system inset, so the header colour shows behind the status bar
        // when drawing edge to edge.
        View statusBar = new View(this);
        statusBar.setBackgroundColor(Ui.HEADER);
        root.addView(statusBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0));
        // Bottom padding uses the larger of the navigation bar and keyboard insets, e.g. a 48 px
        // bar and a 300 px keyboard give 300, so the footer and navigation sit above the keyboard.
        // Below API 30 the window is not edge to edge and the spacer stays at zero height, so no
        // padding is applied.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= 30) {
                Insets bars = insets.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                Insets keyboard = insets.getInsets(WindowInsets.Type.ime());
                ViewGroup.LayoutParams statusBarParams = statusBar.getLayoutParams();
                // Layout params are only reassigned when the height actually changes, since each
                // setLayoutParams call requests a new layout.
                if (statusBarParams.height != bars.top) {
                    statusBarParams.height = bars.top;
                    statusBar.setLayoutParams(statusBarParams);
                }
                view.setPadding(
                        bars.left,
                        0,
                        bars.right,
                        Math.max(bars.bottom, keyboard.bottom));
            } else {
                view.setPadding(0, 0, 0, 0);
            }
            return insets;
        });
        if (!title.isEmpty()) {
            LinearLayout header = ui.column();
            header.setBackground(ui.brandHeader());
            LinearLayout row = ui.row();
            row.setMinimumHeight(ui.dp(64));
            // Less start padding when the back button already fills the start of the row.
            row.setPadding(ui.dp(back ? 4 : 16), 0, ui.dp(4), 0);
            if (back) {
                ui.toolbarAction(
                        row,
                        Ui.Icon.BACK,
                        "返回",
                        this::onBackPressed,
                        Color.WHITE);
                ui.gap(row, 12);
            }
            TextView heading = ui.heading(title, 22);
            heading.setTextColor(Color.WHITE);
            // The devices title is tagged so updateDevicePageTitle can find and rewrite it later.
            if (tab == Tab.DEVICES) {
                heading.setTag("device-page-title");
            }
            ui.flexible(row, heading);
            if (menu) {
                addHeaderActions(row);
            }
            ui.add(header, row);
            // Capture tab header shows the team name and the member's role chip; devices tab shows
            // a fixed hint instead.
            if (menu && tab == Tab.CAPTURE) {
                LinearLayout teamRow = ui.row();
                teamRow.setPadding(ui.dp(16), 0, ui.dp(16), ui.dp(16));
                ui.addIcon(teamRow, Ui.Icon.TEAMS, Ui.HEADER_MUTED, 18);
                ui.gap(teamRow, 8);
                TextView teamName = ui.text(
                        identity().optString("team_name", "团队"), 14, Ui.HEADER_MUTED);
                ui.flexible(teamRow, teamName);
                ui.gap(teamRow, 8);
                teamRow.addView(ui.chip(
                        leader() ? "负责人" : "采集成员", Color.WHITE, 0x22FFFFFF));
                ui.add(header, teamRow);
            } else if (menu && tab == Tab.DEVICES) {
                TextView hint = ui.text("连接与管理采集硬件", 14, Ui.HEADER_MUTED);
                hint.setPadding(ui.dp(16), 0, ui.dp(16), ui.dp(16));
                ui.add(header, hint);
            }
            ui.add(root, header);
        }
        ScrollView scroll = new ScrollView(this);
        scroll.setClipToPadding(false);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(Ui.CANVAS);
        if (!plainScreen) {
            scroll.setPadding(ui.dp(16), ui.dp(16), ui.dp(16), ui.dp(20));
        }
        if (child.getParent() instanceof ViewGroup) {
            ((ViewGroup) child.getParent()).removeView(child);
        }
        scroll.addView(child, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Zero height with weight 1 makes the scroll take whatever space the header, footer and
        // navigation leave.
        root.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        if (pinnedFooter != null) {
            ui.divider(root);
            LinearLayout footer = ui.column();
            footer.setBackgroundColor(Color.WHITE);
            footer.setPadding(ui.dp(16), ui.dp(12), ui.dp(16), ui.dp(16));
            if (pinnedFooter.getParent() instanceof ViewGroup) {
                ((ViewGroup) pinnedFooter.getParent()).removeView(pinnedFooter);
            }
            ui.add(footer, pinnedFooter);
            ui.add(root, footer);
        }
        if (menu) {
            ui.divider(root);
            ui.add(root, navigation());
        }
        // setContentView swaps out the previous screen; requestApplyInsets makes the new root's
        // listener run and size the spacer and padding.
        setContentView(root);
        root.requestApplyInsets();
        return scroll;
    }

    /**
     * Only the devices tab adds a header action, a help dialog. The default branch throws, so a
     * new Tab constant without a case fails at once.
     */
    private void addHeaderActions(LinearLayout row) {
        switch (tab) {
            case CAPTURE:
                break;
            case DEVICES:
                ui.toolbarAction(row, Ui.Icon.HELP, "设备帮助", () -> new AlertDialog.Builder(this)
                .setTitle("连接设备")
                .setMessage("选择已开放的设备型号后连接。负责人可在团队工作台按型号查看当前保管的设备序列号。")
                .setPositiveButton("知道了", null)
                .show(), Color.WHITE);
                break;
            case WORKBENCH:
            case MINE:
                break;
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * One button per tab, skipping the workbench for non-leaders; each press goes through showTab,
     * which also turns a workbench request without leader rights into the capture tab.
     */
    private LinearLayout navigation() {
        LinearLayout bar = ui.row();
        bar.setPadding(ui.dp(4), ui.dp(6), ui.dp(4), ui.dp(4));
        bar.setBackgroundColor(Color.WHITE);
        for (Tab item : Tab.values()) {
            if (item == Tab.WORKBENCH && !leader()) {
                continue;
            }
            boolean selected = item == tab;
            LinearLayout button = ui.column();
            button.setGravity(Gravity.CENTER);
            button.setMinimumHeight(ui.dp(56));
            button.setSelected(selected);
            button.setFocusable(true);
            button.setContentDescription(item.label);
            ui.ripple(button, Color.TRANSPARENT, 24, 0);
            NavIcon icon = new NavIcon(this, item.ordinal(), selected);
            button.addView(icon, new LinearLayout.LayoutParams(ui.dp(60), ui.dp(32)));
            ui.gap(button, 4);
            TextView label = ui.text(item.label, 12, selected ? Ui.BRAND : Ui.MUTED);
            label.setGravity(Gravity.CENTER);
            label.setIncludeFontPadding(false);
            label.setMinHeight(ui.dp(16));
            label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            ui.add(button, label);
            button.setOnClickListener(view -> showTab(item));
            ui.flexible(bar, button);
        }
        return bar;
    }

    /**
     * Tears down all signed-in state before drawing the form: reminder, binding session, device
     * requests, task filters and project caches, selected assignment, capture state and back
     * stack. Incrementing generation makes results of requests started from earlier screens be
     * dropped when they arrive.
     */
    private void showLogin() {
        FieldTimerService.stopReminder(this);
        captureBindings.sessionEnded();
        generation++;
        clearDeviceRequests();
        egoBle.reset();
        egoUsb.reset();
        captcha = null;
        selectedAssignment = null;
        activeTaskProjects = new JSONArray();
        historyProjects = new JSONArray();
        projectId = "";
        search = "";
        page = 1;
        historyTasks = false;
        currentTaskFilters = new TaskFilters("", "", 1);
        historicalTaskFilters = new TaskFilters("", "", 1);
        currentScreen = null;
        capture.reset();
        history.clear();

        LinearLayout home = ui.column();
        home.setBackgroundColor(Ui.HEADER);
        LinearLayout hero = ui.column();
        hero.setBackground(ui.brandHeader());
        hero.setGravity(Gravity.CENTER);
        hero.setMinimumHeight(ui.dp(236));
        hero.setPadding(ui.dp(24), ui.dp(28), ui.dp(24), ui.dp(36));
        ImageView logo = new ImageView(this);
        logo.setImageResource(cn.ixnofen.android.R.drawable.ic_brand_logo_white);
        logo.setContentDescription("具身智能数据采集");
        hero.addView(logo, new LinearLayout.LayoutParams(ui.dp(72), ui.dp(72)));
        ui.gap(hero, 20);
        TextView title = ui.heading("具身智能数据采集", 24);
        title.setTextColor(Color.WHITE);
        title.setGravity(Gravity.CENTER);
        ui.add(hero, title);
        ui.add(home, hero);

        LinearLayout content = ui.column();
        content.setPadding(ui.dp(24), ui.dp(40), ui.dp(24), ui.dp(40));
        GradientDrawable contentSurface = ui.shape(Ui.CANVAS, 0, 0);
        float radius = ui.dp(24);
        // Radii come as x/y pairs per corner in the order top-left, top-right, bottom-right,
        // bottom-left, so only the top two corners are rounded.
        contentSurface.setCornerRadii(new float[] {
                radius, radius, radius, radius, 0, 0, 0, 0 });
        content.setBackground(contentSurface);
        home.addView(content, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        EditText username = ui.field("请输入成员账号", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        username.setSingleLine(true);
        username.setMinHeight(ui.dp(56));
        loginLabel(content, "成员账号", username);
        ui.add(content, username);
        ui.gap(content, 20);
        // The password field comes from LoginPassword; it takes the username field's typeface so
        // both look the same.
        LoginPassword loginPassword = new LoginPassword(this, ui);
        this.loginPassword = loginPassword;
        EditText password = loginPassword.input();
        password.setTypeface(username.getTypeface());
        loginLabel(content, "密码", password);
        ui.add(content, loginPassword.view());
        ui.gap(content, 20);
        LinearLayout captchaRow = ui.row();
        EditText answer = ui.field("请输入验证码", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        answer.setSingleLine(true);
        answer.setMinHeight(ui.dp(56));
        // The answer is not kept in saved view state, because a restored answer would belong to an
        // older captcha.
        answer.setSaveEnabled(false);
        answer.setImeOptions(EditorInfo.IME_ACTION_DONE
                | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        loginLabel(content, "图形验证码", answer);
        // Next on the username moves to the password and Next on the password moves to the answer;
        // Done on the answer submits.
        nextLoginField(username, password, EditorInfo.IME_ACTION_NEXT);
        nextLoginField(password, answer, EditorInfo.IME_ACTION_NEXT
                | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        ui.flexible(captchaRow, answer);
        ui.gap(captchaRow, 8);
        FrameLayout captchaButton = new FrameLayout(this);
        captchaButton.setPadding(ui.dp(4), ui.dp(4), ui.dp(4), ui.dp(4));
        captchaButton.setFocusable(true);
        captchaButton.setContentDescription("更换图形验证码");
        ui.ripple(captchaButton, 0xFFEDF3F9, 12, Ui.LINE);
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        captchaButton.addView(image, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        TextView captchaHint = ui.text("", 12, Ui.BRAND);
        captchaHint.setGravity(Gravity.CENTER);
        captchaHint.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        captchaButton.addView(captchaHint, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        captchaRow.addView(captchaButton,
                new LinearLayout.LayoutParams(ui.dp(114), LinearLayout.LayoutParams.MATCH_PARENT));
        ui.add(content, captchaRow);
        TextView error = ui.text("", 14, Ui.RED);
        error.setPadding(0, ui.dp(8), 0, 0);
        error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        showLoginError(error, "");
        ui.add(content, error);
        ui.gap(content, 32);
        Button login = ui.button("登录", true);
        // Does nothing while login is disabled, which holds until a captcha has loaded and during
        // a submission, so captcha is non-null below. Fields are checked in order and the first
        // empty one gets the error and focus.
        Runnable submitLogin = () -> {
            if (!login.isEnabled()) {
                return;
            }
            String account = username.getText().toString().trim();
            String secret = password.getText().toString();
            String answerValue = answer.getText().toString().trim();
            if (account.isEmpty()) {
                promptLoginInput(error, username, "请输入成员账号");
                return;
            }
            if (secret.isEmpty()) {
                promptLoginInput(error, password, "请输入密码");
                return;
            }
            if (answerValue.isEmpty()) {
                promptLoginInput(error, answer, "请输入图形验证码");
                return;
            }
            // The captcha id is read on the main thread before queuing, since fetchCaptcha can
            // replace captcha while the request waits.
            String captchaId = captcha.id;
            loginPassword.hide();
            hideKeyboard(answer.hasFocus() ? answer
                    : password.hasFocus() ? password : username);
            username.setEnabled(false);
            loginPassword.setEnabled(false);
            // The password is cleared as soon as it is taken, so any failed attempt needs it typed
            // again.
            password.setText("");
            answer.setEnabled(false);
            captchaButton.setEnabled(false);
            login.setEnabled(false);
            login.setText("登录中…");
            showLoginError(error, "");
            runRequest(() -> {
                JSONObject data = requireData(session.api.login(account, secret, captchaId, answerValue));
                // Only a partner context is accepted; any other context is logged out at once and
                // reported as a login error.
                if (!"partner".equals(data.optString("context"))) {
                    session.api.logout();
                    throw new IllegalStateException("请使用团队成员账号登录");
                }
                try {
                    JSONObject fullContext = session.api.get("/v1/collection-client/bootstrap");
                    // copyFields only adds keys the target lacks, so login values win over
                    // bootstrap values and those over the team context. E.g. if login or bootstrap
                    // already yields team_name, the team context is never fetched.
                    copyFields(
                            fullContext.optJSONObject("data") != null
                                    ? fullContext.getJSONObject("data")
                                    : fullContext,
                            data);
                    if (data.optString("team_name").isEmpty()) {
                        JSONObject team = session.api.get("/v1/partner/context");
                        copyFields(
                                team.optJSONObject("data") != null ? team.getJSONObject("data") : team,
                                data);
                    }
                } catch (Exception e) {
                    // If bootstrap or the team context fails, log out (ignoring any logout error)
                    // and rethrow that error, so login never completes with partial context.
                    try {
                        session.api.logout();
                    } catch (Exception ignored) {
                    }
                    throw e;
                }
                // The typed account name is stored in the identity as username.
                data.put("username", account);
                return data;
            }, (identity, loginError) -> {
                // On failure the fields are re-enabled but the login button stays disabled; a new
                // captcha is always fetched, and fetchCaptcha re-enables login once it arrives.
                if (loginError != null) {
                    username.setEnabled(true);
                    loginPassword.setEnabled(true);
                    answer.setEnabled(true);
                    login.setText("登录");
                    showLoginError(error, loginError);
                    fetchCaptcha(captchaButton, image, captchaHint,
                            answer, error, login);
                    return;
                }
                // Dropping the form's password helper means onPause no longer touches it after
                // login.
                this.loginPassword = null;
                session.identity = identity;
                showTab(Tab.CAPTURE);
                capture.resumeReminder();
                openTimerFromIntent();
            });
        };
        login.setOnClickListener(view -> submitLogin.run());
        // Done submits once per press: with a hardware key only key-up submits, and a soft
        // keyboard passes a null event.
        answer.setOnEditorActionListener((textView, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_DONE) {
                return false;
            }
            if (event == null || event.getAction() == KeyEvent.ACTION_UP) {
                submitLogin.run();
            }
            return true;
        });
        ui.add(content, login);
        // The form is a plain screen: no header, no back button and no navigation.
        content(home, "", false, false);

        View.OnClickListener refreshCaptcha = view -> {
            showLoginError(error, "");
            fetchCaptcha(captchaButton, image, captchaHint,
                    answer, error, login);
        };
        captchaButton.setOnClickListener(refreshCaptcha);
        // Without a session nothing can be sent, so the captcha and login stay disabled and the
        // missing service address is reported.
        if (session == null) {
            login.setEnabled(false);
            captchaButton.setEnabled(false);
            captchaHint.setText("服务未配置");
            showLoginError(error, "服务地址尚未配置");
        } else {
            fetchCaptcha(captchaButton, image, captchaHint,
                    answer, error, login);
        }
    }

    /**
     * Gives the input a generated id so the label can be bound to it for accessibility; the label
     * is added here and the caller adds the input right after.
     */
    private void loginLabel(LinearLayout parent, String text, EditText input) {
        input.setId(View.generateViewId());
        TextView label = ui.text(text, 14, Ui.MUTED);
        label.setLabelFor(input.getId());
        ui.add(parent, label);
        ui.gap(parent, 8);
    }

    /**
     * Moves focus to the next login field when the keyboard's Next action is used.
     */
    private static void nextLoginField(EditText current, EditText next, int imeAction) {
        current.setImeOptions(imeAction);
        current.setOnEditorActionListener((textView, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_NEXT) {
                return false;
            }
            // Only key-up or a soft keyboard's null event moves focus, so one hardware key press
            // moves it once.
            if (event == null || event.getAction() == KeyEvent.ACTION_UP) {
                next.requestFocus();
            }
            return true;
        });
    }

    /**
     * An empty message hides the error line entirely so it takes no space.
     */
    private static void showLoginError(TextView error, String message) {
        error.setText(message);
        error.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Shows the error, focuses the empty field and asks for the soft keyboard on it.
     */
    private void promptLoginInput(TextView error, EditText input, String message) {
        showLoginError(error, message);
        input.requestFocus();
        getSystemService(InputMethodManager.class).showSoftInput(
                input, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Clears the old captcha and answer and disables the captcha button and login until a new
     * image arrives. The request runs on io, and its result is dropped if the activity is gone or
     * generation moved on, e.g. after leaving the login screen. On failure only the captcha button
     * comes back, as a retry.
     */
    private void fetchCaptcha(View button, ImageView image, TextView hint,
                              EditText answer, TextView error, Button login) {
        captcha = null;
        answer.setText("");
        image.setImageDrawable(null);
        button.setEnabled(false);
        button.setContentDescription("正在加载图形验证码");
        hint.setText("加载中…");
        hint.setVisibility(View.VISIBLE);
        login.setEnabled(false);
        long operation = generation;
        io.execute(() -> {
            try {
                PortalApi.Captcha next = session.api.captcha();
                // Decoding happens on the worker thread so the main thread only sets the bitmap.
                Bitmap bitmap = BitmapFactory.decodeByteArray(
                        next.imageBytes, 0, next.imageBytes.length);
                handler.post(() -> {
                    if (isDestroyed() || operation != generation) {
                        return;
                    }
                    captcha = next;
                    image.setImageBitmap(bitmap);
                    hint.setVisibility(View.GONE);
                    button.setContentDescription("更换图形验证码");
                    button.setEnabled(true);
                    login.setEnabled(true);
                });
            } catch (Exception e) {
                handler.post(() -> {
                    if (isDestroyed() || operation != generation) {
                        return;
                    }
                    hint.setText("重新加载");
                    button.setContentDescription("重新加载图形验证码");
                    button.setEnabled(true);
                    showLoginError(error, getString(R.string.captcha_load_failed, message(e)));
                });
            }
        });
    }

    /**
     * Each switch bumps generation and clears the back stack, so in-flight results of the old
     * screen are dropped. Signed out always leads to login, and the workbench falls back to
     * capture for non-leaders.
     */
    private void showTab(Tab selected) {
        generation++;
        if (account().isEmpty()) {
            showLogin();
            return;
        }
        if (selected == Tab.WORKBENCH && !leader()) {
            selected = Tab.CAPTURE;
        }
        tab = selected;
        history.clear();
        // Default way back to this tab; the capture and devices branches replace it with their
        // own.
        currentScreen = () -> showTab(tab);
        capture.detachClock();
        if (selected == Tab.CAPTURE) {
            showHome();
            return;
        }
        View screen;
        switch (selected) {
            case DEVICES:
                screen = secondary.devices(() -> showTab(Tab.CAPTURE));
                break;
            case MINE:
                screen = secondary.mine();
                break;
            case WORKBENCH:
                screen = secondary.workbench();
                break;
            default:
                throw new IllegalStateException("未知页面");
        }
        LinearLayout wrapper = ui.column();
        activeBar(wrapper);
        ui.add(wrapper, screen);
        content(wrapper, selected.title, false, true);
        // The devices screen is re-hosted rather than rebuilt: going back to it reads the scroll
        // offset of its old ScrollView, wraps the same wrapper in a new frame and scrolls to that
        // offset after layout.
        if (selected == Tab.DEVICES) {
            String title = selected.title;
            currentScreen = () -> {
                ViewParent parent = wrapper.getParent();
                ScrollView scroll = parent instanceof ScrollView ? (ScrollView) parent : null;
                int offset = scroll == null ? 0 : scroll.getScrollY();
                ScrollView nextScroll = content(wrapper, title, false, true);
                nextScroll.post(() -> nextScroll.scrollTo(0, offset));
            };
        }
    }

    private void showHome() {
        showHome(0, -1);
    }

    /**
     * Builds the capture home: recording and timer banners, the mode switch, site proposal and
     * location entries, search box, project filters and task list. restoreCaptureScroll is the
     * list offset to restore after loading; a negative restoreProjectScroll leaves the filter
     * strip where it starts.
     */
    private void showHome(int restoreCaptureScroll, int restoreProjectScroll) {
        currentScreen = this::showHome;
        LinearLayout home = ui.column();
        activeBar(home);
        LinearLayout modes = ui.row();
        modes.setPadding(ui.dp(4), ui.dp(4), ui.dp(4), ui.dp(4));
        modes.setBackground(ui.shape(Ui.WHITE, 12, Ui.LINE));
        ui.modeTab(modes, "任务采集", !historyTasks, () -> chooseTaskView(false));
        ui.modeTab(modes, "历史任务", historyTasks, () -> chooseTaskView(true));
        ui.add(home, modes);
        ui.gap(home, 16);
        ui.add(home, ui.listAction("场地提报", "填报采集场地、场景和 SOP，查看审核进度", this::openSiteProposals));
        ui.gap(home, 16);
        if (capture.captureLocation.hasCompleted()) {
            ui.add(home, ui.listAction("采集位置交接", "按本次采集时间和设备找回位置关联码",
                    capture.captureLocation::openCompleted));
            ui.gap(home, 16);
        }
        CaptureHomeUi.SearchBar searchBar = captureHomeUi.searchBar(search);
        EditText query = searchBar.input();
        ui.add(home, searchBar.view());
        ui.gap(home, 8);
        ArrayList<CaptureHomeUi.ProjectFilter> filterItems = new ArrayList<>();
        // Project chips come from the last response of the view in use, so they appear at once and
        // loadTasks refreshes them.
        JSONArray projects = historyTasks ? historyProjects : activeTaskProjects;
        if (projects != null) {
            for (int index = 0; index < projects.length(); index++) {
                JSONObject project = projects.optJSONObject(index);
                // Entries without an id are skipped here because an empty project id stands for
                // all projects.
                if (project != null && !project.optString("id").isEmpty()) {
                    filterItems.add(new CaptureHomeUi.ProjectFilter(
                            project.optString("id"), project.optString("name", "项目")));
                }
            }
        }
        CaptureHomeUi.ProjectFilters filters = captureHomeUi.projectFilters(filterItems, projectId);
        ui.add(home, filters.view());
        ui.gap(home, 16);
        ui.add(home, ui.heading(historyTasks ? "历史任务" : "当前任务", 18));
        ui.gap(home, 12);
        LinearLayout rows = ui.column();
        ui.add(home, rows);
        TaskList taskList = new TaskList(
                content(home, Tab.CAPTURE.title, false, true), query, rows, filters);
        if (restoreProjectScroll >= 0) {
            filters.restorePosition(restoreProjectScroll);
        }
        // Debounced search load; it does nothing if this home screen has been replaced in the
        // meantime.
        Runnable loadSearch = () -> {
            if (query.isAttachedToWindow()) {
                loadTasks(taskList, 0);
            }
        };
        // A project switch starts its own load, so a pending debounced search load is cancelled to
        // avoid a second request.
        filters.setOnSelect(project -> {
            if (switchProject(taskList, project)) {
                handler.removeCallbacks(loadSearch);
            }
        });
        // The search action loads at once instead of waiting for the debounce, then hides the
        // keyboard.
        query.setOnEditorActionListener((textView, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_SEARCH) {
                return false;
            }
            if (event == null || event.getAction() == KeyEvent.ACTION_UP) {
                handler.removeCallbacks(loadSearch);
                loadSearch.run();
                hideKeyboard(query);
            }
            return true;
        });
        query.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence value, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable value) {
                // The text is compared trimmed, so whitespace-only edits do not reload. A real
                // change resets to page 1 and increments taskLoadSequence, so a response for the old text
                // is dropped. The load itself runs 300 ms after the last edit.
                String next = value.toString().trim();
                if (next.equals(search)) {
                    return;
                }
                search = next;
                page = 1;
                taskLoadSequence++;
                showTaskLoading(taskList);
                handler.removeCallbacks(loadSearch);
                handler.postDelayed(loadSearch, 300);
            }
        });
        loadTasks(taskList, restoreCaptureScroll);
    }

    /**
     * Returns false and does nothing when the project is already selected, or in current tasks
     * while a recording or timer is active (blockedByActive also tells the user why). Otherwise it
     * resets to page 1, clears the selected assignment for current tasks and reloads.
     */
    private boolean switchProject(TaskList taskList, String project) {
        if (project.equals(projectId) || (!historyTasks && blockedByActive())) {
            return false;
        }
        projectId = project;
        page = 1;
        if (!historyTasks) {
            selectedAssignment = null;
        }
        taskList.filters().select(project);
        hideKeyboard(taskList.query());
        loadTasks(taskList, 0);
        return true;
    }

    /**
     * Replaces the rows with a centred spinner; also used right after a search edit, before the
     * debounced load starts.
     */
    private void showTaskLoading(TaskList taskList) {
        taskList.rows().removeAllViews();
        ProgressBar progress = new ProgressBar(this);
        progress.setContentDescription("正在加载任务");
        LinearLayout.LayoutParams progressLayout =
                new LinearLayout.LayoutParams(ui.dp(28), ui.dp(28));
        progressLayout.gravity = Gravity.CENTER_HORIZONTAL;
        progressLayout.topMargin = ui.dp(16);
        taskList.rows().addView(progress, progressLayout);
    }

    /**
     * Builds the list address from view, page, project and search, e.g. page 2, project p1 and
     * search "a b" give PATH?page=2&limit=20&project_id=p1&q=a%20b. The incremented
     * taskLoadSequence is captured, so a response draws only if no later load, view change or
     * search edit happened and this rendering is still attached.
     */
    private void loadTasks(TaskList taskList, int restoreCaptureScroll) {
        showTaskLoading(taskList);
        String path = (historyTasks ? CaptureHistoryScreens.PATH : CaptureTask.PATH)
                + "?page=" + page + "&limit=20"
                + (projectId.isEmpty() ? "" : "&project_id=" + encode(projectId))
                + (search.isEmpty() ? "" : "&q=" + encode(search));
        long operation = ++taskLoadSequence;
        get(path, (data, error) -> {
            LinearLayout rows = taskList.rows();
            if (operation != taskLoadSequence || !rows.isAttachedToWindow()) {
                return;
            }
            rows.removeAllViews();
            if (error != null) {
                ui.add(rows, captureHomeUi.emptyState(
                        "任务加载失败", error, "重新加载",
                        () -> loadTasks(taskList, restoreCaptureScroll)));
                return;
            }
            // The project list is applied before the task array is checked, so filters refresh
            // even when the tasks part cannot be read; it replaces the cached list of the view in
            // use.
            JSONArray list = data.optJSONArray("data");
            JSONArray responseProjects = data.optJSONArray("projects");
            if (responseProjects != null) {
                if (historyTasks) {
                    historyProjects = responseProjects;
                } else {
                    activeTaskProjects = responseProjects;
                }
                ArrayList<CaptureHomeUi.ProjectFilter> filterItems = new ArrayList<>();
                for (int index = 0; index < responseProjects.length(); index++) {
                    JSONObject project = responseProjects.optJSONObject(index);
                    if (project != null) {
                        filterItems.add(new CaptureHomeUi.ProjectFilter(
                                project.optString("id"), project.optString("name")));
                    }
                }
                taskList.filters().setProjects(filterItems, projectId);
            }
            if (list == null) {
                ui.add(rows, captureHomeUi.emptyState(
                        "任务加载失败", "服务返回的任务数据无法读取。", "重新加载",
                        () -> loadTasks(taskList, restoreCaptureScroll)));
                return;
            }
            JSONObject meta = data.optJSONObject("meta");
            if (list.length() == 0) {
                showEmptyTasks(taskList);
                return;
            }
            // Non-object items are skipped; in current tasks an item CaptureTask.fromTask rejects
            // is left out too, while history items are always listed.
            for (int index = 0; index < list.length(); index++) {
                JSONObject item = list.optJSONObject(index);
                if (item == null) {
                    continue;
                }
                CaptureTask captureTask = CaptureTask.fromTask(item);
                if (historyTasks || captureTask != null) {
                    // The project name is shown only when listing all projects, taking the item's
                    // project_name before the lookup in project_details.
                    ui.add(rows, captureHomeUi.taskRow(
                        historyTasks
                                ? CaptureHistoryScreens.name(item)
                                : ExecutionItem.name(item),
                        projectId.isEmpty()
                                ? item.optString("project_name",
                                projectName(item.optString("project_id")))
                                : "",
                        taskLabel(item, "site_name"),
                        taskLabel(item, "scene_name"),
                        CaptureScreens.taskPeriod(item, true),
                        historyTasks
                                ? CaptureHistoryScreens.stateLabel(item)
                                : captureTask.legacy()
                                ? "旧版任务"
                                : "新版任务",
                        () -> openTask(taskList, item)));
                }
            }
            rows.announceForAccessibility(
                    getString(R.string.task_results_announcement, list.length()));
            // total_pages defaults to 1 without meta. E.g. page 1 of 3 shows only next, page 3 of
            // 3 only previous, page 1 of 1 neither.
            int pages = meta == null ? 1 : meta.optInt("total_pages", 1);
            if (page > 1 || page < pages) {
                ui.gap(rows, 8);
                LinearLayout pagination = ui.row();
                if (page > 1) {
                    ui.flexible(pagination, ui.button("上一页", false, () -> {
                        page--;
                        loadTasks(taskList, 0);
                    }));
                }
                if (page < pages) {
                    ui.flexible(pagination, ui.button("下一页", false, () -> {
                        page++;
                        loadTasks(taskList, 0);
                    }));
                }
                ui.add(rows, pagination);
            }
            // Scrolling is posted so it happens after the new rows are laid out.
            taskList.scroll().post(() -> taskList.scroll().scrollTo(0, restoreCaptureScroll));
        });
    }

    /**
     * Picks the empty state by the most specific filter: a search offers to clear it, a project
     * filter offers all projects, and with no filter current tasks offer the history view.
     */
    private void showEmptyTasks(TaskList taskList) {
        View empty = !search.isEmpty()
                ? captureHomeUi.emptyState("未找到匹配的任务", "", "清除搜索",
                () -> taskList.query().setText(""))
                : !projectId.isEmpty()
                ? captureHomeUi.emptyState(historyTasks ? "当前项目暂无历史任务" : "当前项目暂无可采集任务",
                "", "查看全部项目", () -> switchProject(taskList, ""))
                : historyTasks
                ? captureHomeUi.emptyState("暂无历史任务", "", "", null)
                : captureHomeUi.emptyState("暂无可采集任务", "", "查看历史任务",
                () -> chooseTaskView(true));
        ui.add(taskList.rows(), empty);
    }

    /**
     * History items open at once; current tasks first load their detail, which must map to the
     * same CaptureTask and project as the list row before it becomes selectedAssignment and the
     * task screen opens.
     */
    private void openTask(TaskList taskList, JSONObject task) {
        hideKeyboard(taskList.query());
        int restoreCaptureScroll = taskList.scroll().getScrollY();
        int restoreProjectScroll = taskList.filters().scrollPosition();
        // Returning here rebuilds the home with both scroll positions; generation is bumped by
        // hand because this path skips showTab.
        currentScreen = () -> {
            generation++;
            showHome(restoreCaptureScroll, restoreProjectScroll);
        };
        if (historyTasks) {
            push(() -> captureHistory.show(task));
            return;
        }
        CaptureTask captureTask = CaptureTask.fromTask(task);
        if (captureTask == null) {
            return;
        }
        // A later list load or task open invalidates this detail request, so only the last tapped
        // task can open.
        long operation = ++taskLoadSequence;
        get(captureTask.detailPath(), (data, error) -> {
            if (operation != taskLoadSequence || !taskList.rows().isAttachedToWindow()) {
                return;
            }
            JSONObject detail = data == null ? null : data.optJSONObject("data");
            if (error != null || !captureTask.equals(CaptureTask.fromTask(detail))
                    || !task.optString("project_id").equals(detail.optString("project_id"))) {
                Toast.makeText(this,
                        error == null ? "采集任务详情暂不可用，请重新加载。" : error,
                        Toast.LENGTH_LONG).show();
                return;
            }
            selectedAssignment = detail;
            push(() -> capture.task(detail, false));
        });
    }

    /**
     * Only string values count: a missing, null or numeric field gives an empty label, and strings
     * are trimmed.
     */
    static String taskLabel(JSONObject task, String field) {
        Object value = task.opt(field);
        if (value instanceof String) {
            return ((String) value).trim();
        }
        return "";
    }

    /**
     * Saves the filters of the view being left and restores those of the other, so each keeps its
     * own project, search and page. E.g. current tasks on page 3 of p1, then history, then back
     * gives page 3 of p1 again. taskLoadSequence is bumped so a load of the old view cannot draw
     * into the new one.
     */
    private void chooseTaskView(boolean history) {
        if (history == historyTasks) {
            return;
        }
        TaskFilters currentFilters = new TaskFilters(projectId, search, page);
        if (historyTasks) {
            historicalTaskFilters = currentFilters;
        } else {
            currentTaskFilters = currentFilters;
        }
        historyTasks = history;
        TaskFilters next = historyTasks ? historicalTaskFilters : currentTaskFilters;
        projectId = next.project();
        search = next.query();
        page = next.page();
        taskLoadSequence++;
        showHome();
    }

    /**
     * Adds banners only for records owned by the signed-in account: a pending recording to verify,
     * and an active timer whose label depends on whether elapsed time has reached its duration.
     */
    private void activeBar(LinearLayout parent) {
        JSONObject pending = journal.pendingRecording();
        if (pending.has("id") && account().equals(pending.optString("account_id"))) {
            ui.add(parent, ui.button("核对手机开录结果", true,
                    () -> capture.recording.recover()));
            ui.gap(parent, 12);
        }
        JSONObject timer = journal.active();
        if (timer.has("id") && account().equals(timer.optString("account_id"))) {
            String label = journal.elapsed(timer) >= FieldJournal.duration(timer)
                    ? "上次采集已到时 · 查看记录" : "手机计时中 · 返回提醒计时";
            ui.add(parent, ui.button(label, false, this::openTimer));
            ui.gap(parent, 12);
        }
    }

    /**
     * Returns true if the journal holds a pending recording or an active timer of any account,
     * after telling the user why: this account's pending recording is recovered at once, another's
     * gets a toast, and a timer shows a dialog. Callers use it to refuse changing task, device or
     * mode.
     */
    boolean blockedByActive() {
        JSONObject pending = journal.pendingRecording();
        if (pending.has("id")) {
            if (account().equals(pending.optString("account_id"))) {
                capture.recording.recover();
            } else {
                deviceMessage("本机有其他成员的开录请求，请由原成员核对。");
            }
            return true;
        }
        JSONObject timer = journal.active();
        if (!timer.has("id")) {
            return false;
        }
        new AlertDialog.Builder(this)
                .setTitle("现场计时进行中")
                .setMessage(account().equals(timer.optString("account_id"))
                        ? "请结束本次计时后再更换任务、设备或模式。"
                        : "本机有其他成员的现场计时，请由原成员登录处理。")
                .setPositiveButton("知道了", null)
                .show();
        return true;
    }

    /**
     * The back stack is replaced by one entry for the current tab, so back from the timer returns
     * to the tab rather than to earlier screens.
     */
    void openTimer() {
        history.clear();
        history.push(() -> showTab(tab));
        currentScreen = capture::timer;
        capture.timer();
    }

    /**
     * Clearing focus after hiding keeps a focused field from bringing the keyboard back.
     */
    void hideKeyboard(View view) {
        getSystemService(InputMethodManager.class)
                .hideSoftInputFromWindow(view.getWindowToken(), 0);
        view.clearFocus();
    }

    /**
     * Before anything set currentScreen it may be null; then back from the pushed screen returns
     * to the current tab.
     */
    void push(Runnable screen) {
        history.push(currentScreen == null ? () -> showTab(tab) : currentScreen);
        currentScreen = screen;
        screen.run();
    }

    void showChild(String title, LinearLayout screen) {
        showChild(title, screen, null);
    }

    /**
     * Child screens get a back button but no navigation bar.
     */
    void showChild(String title, LinearLayout screen, View footer) {
        content(screen, title, true, false, footer);
    }

    void showCaptureTasks() {
        showTab(Tab.CAPTURE);
    }

    void openSiteProposals() {
        siteProposals.open();
    }

    void openEgoPreview(EgoUsbConnection.Connected connected) {
        openPreview(connected, EgoPreviewScreens.Entry.PREPARATION);
    }

    void openConnectionPreview(EgoUsbConnection.Connected connected) {
        openPreview(connected, EgoPreviewScreens.Entry.CONNECTION);
    }

    void openDevicePreview(EgoUsbConnection.Connected connected) {
        openPreview(connected, EgoPreviewScreens.Entry.DEVICE);
    }

    /**
     * Opens only if the chosen device is the one connected now, matched by serial and model code,
     * and no USB operation is running; the current snapshot's connection is what gets opened.
     */
    private void openPreview(
            EgoUsbConnection.Connected selected, EgoPreviewScreens.Entry entry) {
        if (blockedByActive()) {
            return;
        }
        EgoUsbConnection.Snapshot snapshot = egoUsb.snapshot();
        EgoUsbConnection.Connected current = snapshot.connected();
        if (selected == null
                || current == null
                || !selected.serial().equals(current.serial())
                || !selected.modelCode().equals(current.modelCode())) {
            new AlertDialog.Builder(this)
                    .setTitle("设备未连接")
                    .setMessage("请重新连接这台设备，再查看实时画面。")
                    .setPositiveButton("知道了", null)
                    .show();
            return;
        }
        if (snapshot.operation() != EgoUsbConnection.Operation.IDLE) {
            deviceMessage("设备正在操作，请稍后再预览。");
            return;
        }
        push(() -> egoPreview.open(current, entry));
    }

    /**
     * Finds the title by the tag set in content(), so it still works after the devices screen was
     * re-hosted; on other tabs it does nothing.
     */
    void updateDevicePageTitle(String value) {
        if (tab != Tab.DEVICES) {
            return;
        }
        View title = getWindow().getDecorView().findViewWithTag("device-page-title");
        if (title instanceof TextView) {
            ((TextView) title).setText(value);
        }
    }

    View bindingConnection(
            String title, String connected, Consumer<EgoUsbConnection.Connected> bind) {
        return secondary.bindingConnection(title, connected, bind);
    }

    @Override
    public void openCollectors() {
        collectors.open();
    }

    /**
     * The view is wrapped so content() can host it, and pushed so back returns to the calling
     * screen.
     */
    @Override
    public void openSecondary(String title, View screen) {
        LinearLayout wrapper = ui.column();
        ui.add(wrapper, screen);
        push(() -> showChild(title, wrapper));
    }

    @Override
    public void onBackPressed() {
        // When stopBeforeBack returns true it has taken navigateBack as its continuation, so back
        // navigation is not run here as well.
        if (egoPreview != null && egoPreview.stopBeforeBack(this::navigateBack)) {
            return;
        }
        navigateBack();
    }

    /**
     * Order matters: the site proposal flow handles its inner steps first, then the back stack,
     * then a non-capture tab falls back to capture; only signed out or on the capture tab does the
     * default back behaviour run.
     */
    private void navigateBack() {
        if (siteProposals != null && siteProposals.handleBack()) {
            return;
        }
        if (!history.isEmpty()) {
            capture.detachClock();
            currentScreen = history.pop();
            currentScreen.run();
        } else if (!account().isEmpty() && tab != Tab.CAPTURE) {
            showTab(Tab.CAPTURE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Turns the exception into user text with message() before the callback sees it, and drops the
     * result after any screen switch.
     */
    private void runRequest(Request request, SecondaryScreens.Callback callback) {
        runSessionRequest(request, (data, error) ->
                callback.done(data, error == null ? null : message(error)));
    }

    private void runSessionRequest(Request request, RequestResult callback) {
        runSessionRequest(request, callback, true);
    }

    /**
     * Runs the request off the main thread; with currentScreenOnly the result is dropped after
     * any screen switch, otherwise only after the session or account changed.
     */
    private void runSessionRequest(
            Request request, RequestResult callback, boolean currentScreenOnly) {
        // State is captured on the main thread before queuing, so the checks below compare against
        // the state when the request was made.
        long operation = generation;
        Session operationSession = session;
        String operationAccount = account();
        io.execute(() -> {
            JSONObject data = null;
            Exception error = null;
            try {
                data = request.run();
            } catch (Exception e) {
                error = e;
            }
            Exception finalError = error;
            JSONObject result = data;
            handler.post(() -> {
                if (isDestroyed()
                        || (currentScreenOnly
                        ? operation != generation
                        : session != operationSession
                        || !operationAccount.equals(account()))) {
                    return;
                }
                // A 401 while signed in means the portal session ended: identity is cleared, the
                // login form is shown with a notice, and the callback is never called.
                if (finalError instanceof PortalApi.ApiException
                        && ((PortalApi.ApiException) finalError).status == 401
                        && !account().isEmpty()) {
                    session.identity = new JSONObject();
                    showLogin();
                    new AlertDialog.Builder(this)
                            .setTitle("请重新登录")
                            .setMessage("团队会话已失效。本机的现场记录仍保留。")
                            .setPositiveButton("知道了", null)
                            .show();
                    return;
                }
                callback.done(result, finalError);
            });
        });
    }

    @Override
    public void get(String path, SecondaryScreens.Callback callback) {
        // get and the post overloads read session.api when the request runs on io, not when it is
        // queued, and their results are dropped after a screen switch.
        runRequest(() -> session.api.get(path), callback);
    }

    @Override
    public void post(String path, JSONObject body, SecondaryScreens.Callback callback) {
        runRequest(() -> session.api.post(path, body), callback);
    }

    @Override
    public void post(String path, JSONObject body, String idempotencyKey,
                     String leaseToken, SecondaryScreens.Callback callback) {
        runRequest(() -> session.api.post(path, body, idempotencyKey, leaseToken), callback);
    }

    /**
     * Results survive screen switches so a binding still completes after navigation, but not a
     * change of session or account. A null body means GET, otherwise POST; the API client is
     * captured now.
     */
    void captureBindingRequest(
            String path, JSONObject body, SecondaryScreens.Callback callback) {
        PortalApi api = session.api;
        runSessionRequest(() -> {
            if (body == null) {
                return api.get(path);
            }
            return api.post(path, body);
        }, (data, error) -> callback.done(data, error == null ? null : message(error)), false);
    }

    /**
     * Portal errors are rethrown as IOException carrying the formatted text, so a 401 here skips
     * the forced re-login; message() then keeps that text only if it has CJK characters and no
     * platform class names.
     */
    void captureLocationTicket(
            JSONObject body, SecondaryScreens.Callback callback) {
        PortalApi api = session.api;
        runSessionRequest(() -> {
            try {
                return api.post("/v1/collection-client/capture-location-tickets", body);
            } catch (PortalApi.ApiException e) {
                throw new IOException(message(e));
            }
        }, (data, error) -> callback.done(data, error == null ? null : message(error)), false);
    }

    void patch(String path, JSONObject body, String idempotencyKey,
               String leaseToken, SecondaryScreens.Callback callback) {
        runRequest(() -> session.api.patch(path, body, idempotencyKey, leaseToken), callback);
    }

    /**
     * PUT goes through siteProposalRequest, so its result also survives screen switches.
     */
    void put(String path, JSONObject body, String idempotencyKey,
             String leaseToken, SecondaryScreens.Callback callback) {
        siteProposalRequest("PUT", path, body, idempotencyKey, leaseToken, callback);
    }

    /**
     * Any method other than GET, PUT or POST fails with an IOException that reaches the callback
     * as a message.
     */
    void siteProposalRequest(String method, String path, JSONObject body,
                             String idempotencyKey,
                             String leaseToken,
                             SecondaryScreens.Callback callback) {
        PortalApi api = session.api;
        runSessionRequest(() -> {
            switch (method) {
                case "GET":
                    return api.get(path);
                case "PUT":
                    return api.put(path, body, idempotencyKey, leaseToken);
                case "POST":
                    return api.post(path, body, idempotencyKey, leaseToken);
                default:
                    throw new IOException("不支持的提报操作");
            }
        }, (data, error) -> callback.done(data, error == null ? null : message(error)), false);
    }

    /**
     * The photo stream is opened on the io thread and closed by try-with-resources after the
     * upload returns or fails.
     */
    void uploadSitePhoto(Uri media, String filename, String contentType,
                         SecondaryScreens.Callback callback) {
        PortalApi api = session.api;
        runSessionRequest(() -> {
            try (InputStream input = getContentResolver().openInputStream(media)) {
                if (input == null) {
                    throw new IOException("无法打开选定照片");
                }
                return api.uploadSitePhoto(input, filename, contentType);
            }
        }, (data, error) -> callback.done(data, error == null ? null : message(error)), false);
    }

    /**
     * Downloads into the cache directory on io. If the activity is gone or the screen changed by
     * the time it finishes, the file is deleted instead of handed over; a failure is reported only
     * to a screen that is still current.
     */
    void openSitePhoto(String photoId, Consumer<Uri> opened, Consumer<String> failed) {
        long operation = generation;
        PortalApi api = session.api;
        io.execute(() -> {
            try {
                File file = api.downloadSitePhoto(photoId, getCacheDir());
                handler.post(() -> {
                    if (isDestroyed() || operation != generation) {
                        file.delete();
                    } else {
                        opened.accept(Uri.fromFile(file));
                    }
                });
            } catch (IOException e) {
                handler.post(() -> {
                    if (!isDestroyed() && operation == generation) {
                        failed.accept(message(e));
                    }
                });
            }
        });
    }

    /**
     * Unlike the site photo upload this uses runRequest, so its result is dropped after a screen
     * switch and session.api is read when it runs.
     */
    void uploadCollectorMedia(String purpose, Uri source, String taskId,
                              String sceneId, String ticketId,
                              SecondaryScreens.Callback callback) {
        runRequest(() -> {
            try (InputStream input = getContentResolver().openInputStream(source)) {
                if (input == null) {
                    throw new IOException("无法打开选定文件");
                }
                return session.api.uploadCollectorMedia(
                        purpose, input, taskId, sceneId, ticketId);
            }
        }, callback);
    }

    /**
     * Same flow as openSitePhoto: a late download is deleted, a current one is passed on as a file
     * URI.
     */
    void openCollectorMedia(
            String mediaId, Consumer<Uri> opened, Consumer<String> failed) {
        long operation = generation;
        PortalApi api = session.api;
        io.execute(() -> {
            try {
                File file = api.downloadCollectorMedia(mediaId, getCacheDir());
                handler.post(() -> {
                    if (isDestroyed() || operation != generation) {
                        file.delete();
                    } else {
                        opened.accept(Uri.fromFile(file));
                    }
                });
            } catch (IOException e) {
                handler.post(() -> {
                    if (!isDestroyed() && operation == generation) {
                        failed.accept(message(e));
                    }
                });
            }
        });
    }

    /**
     * One picker at a time: while a choice is pending further calls are ignored. If no app can
     * handle the picker the pending callback is cleared so a later call can try again.
     */
    void chooseCollectorMedia(String mimeType, Consumer<Uri> selected) {
        if (pendingCollectorMedia != null) {
            return;
        }
        pendingCollectorMedia = selected;
        Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(mimeType);
        try {
            startActivityForResult(picker, COLLECTOR_MEDIA);
        } catch (ActivityNotFoundException e) {
            pendingCollectorMedia = null;
            Toast.makeText(this, "此设备没有可用的文件选择器", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public JSONObject identity() {
        // Empty without a session, so account() is then empty and every screen treats the user as
        // signed out.
        return session == null ? new JSONObject() : session.identity;
    }

    String account() {
        return identity().optString("account_id");
    }

    /**
     * Only the portal_role value LEADER counts; it unlocks the workbench tab.
     */
    boolean leader() {
        return "LEADER".equals(identity().optString("portal_role"));
    }

    @Override
    public String assignmentId() {
        // Empty when no task detail was opened or the selection was cleared by login or a project
        // switch.
        return selectedAssignment == null ? "" : selectedAssignment.optString("id");
    }

    @Override
    public EgoUsbConnection egoUsbConnection() {
        return egoUsb;
    }

    @Override
    public EgoBleProvisioning egoBleProvisioning() {
        return egoBle;
    }

    /**
     * Checks prerequisites in order and stops at the first missing: BLE hardware, runtime
     * permission, adapter on, and below API 31 location services on. Permission and enable
     * requests park owner, and the result handlers call back here, so discovery goes on without
     * another tap.
     */
    @Override
    public void discoverEgoBluetooth(View owner) {
        if (!deviceScreenActive(owner) || !egoBle.isAvailable()) {
            return;
        }
        BluetoothManager manager = getSystemService(BluetoothManager.class);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null || !getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            deviceMessage("这台手机不支持低功耗蓝牙。");
            return;
        }
        if (!hasEgoBluetoothPermission()) {
            // Only one permission dialog at a time; calls made while it is open are ignored.
            if (pendingBlePermission == null) {
                pendingBlePermission = owner;
                requestPermissions(egoBluetoothPermissions(), EGO_BLUETOOTH_PERMISSION);
            }
            return;
        }
        if (!adapter.isEnabled()) {
            requestEgoBluetoothEnable(owner);
            return;
        }
        if (Build.VERSION.SDK_INT < 31 && !isDeviceLocationEnabled()) {
            deviceMessage("请开启手机定位后再搜索蓝牙设备。");
            return;
        }
        egoBle.discover();
    }

    /**
     * From API 31 scanning and connecting need the nearby-devices permissions; earlier versions
     * need fine location instead.
     */
    private String[] egoBluetoothPermissions() {
        if (Build.VERSION.SDK_INT >= 31) {
            return new String[] {
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT
            };
        }
        return new String[] {Manifest.permission.ACCESS_FINE_LOCATION};
    }

    private boolean hasEgoBluetoothPermission() {
        for (String permission : egoBluetoothPermissions()) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private void requestEgoBluetoothEnable(View owner) {
        if (pendingBleEnable != null) {
            return;
        }
        pendingBleEnable = owner;
        try {
            startActivityForResult(
                    new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), EGO_BLUETOOTH_ENABLE);
        } catch (ActivityNotFoundException | SecurityException e) {
            pendingBleEnable = null;
            deviceMessage("请在系统设置中开启蓝牙后重试。");
        }
    }

    @Override
    public void getPhoneWifiOptions(View owner, Consumer<List<String>> done) {
        if (!deviceScreenActive(owner)) {
            return;
        }
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            readPhoneWifiOptions(done);
            return;
        }
        if (pendingWifiOptions != null) {
            return;
        }
        pendingWifiOptions = new WifiOptionsRequest(owner, done);
        requestPermissions(Build.VERSION.SDK_INT >= 31
                ? new String[] {
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
        }
                : new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, EGO_WIFI_LOCATION_PERMISSION);
    }

    /**
     * Collects the connected network first, then scan results, de-duplicated in first-seen order.
     * done is always called, with an empty list when Wi-Fi or location is off.
     */
    private void readPhoneWifiOptions(Consumer<List<String>> done) {
        WifiManager wifi = getApplicationContext().getSystemService(WifiManager.class);
        LinkedHashSet<String> values = new LinkedHashSet<>();
        if (wifi == null || !wifi.isWifiEnabled()) {
            deviceMessage("请开启手机 Wi-Fi 后重试。");
        } else if (!isDeviceLocationEnabled()) {
            deviceMessage("请开启手机定位后重试。");
        } else {
            try {
                WifiInfo current = wifi.getConnectionInfo();
                if (current != null) {
                    String ssid = current.getSSID();
                    // getSSID wraps UTF-8 names in double quotes; they are stripped so the name
                    // matches scan results, e.g. a quoted Lab becomes Lab. The length check keeps
                    // a lone quote from being cut.
                    if (ssid != null && ssid.length() >= 2
                            && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                        ssid = ssid.substring(1, ssid.length() - 1);
                    }
                    addPhoneWifiOption(values, ssid);
                }
            } catch (SecurityException ignored) {
            }
            try {
                for (ScanResult result : wifi.getScanResults()) {
                    addPhoneWifiOption(values, result.SSID);
                }
            } catch (SecurityException ignored) {
            }
            if (values.isEmpty()) {
                deviceMessage("手机未返回 Wi-Fi 列表，可手动输入网络名。");
            }
        }
        done.accept(new ArrayList<>(values));
    }

    private static void addPhoneWifiOption(LinkedHashSet<String> values, String name) {
        // Drops null, empty and the platform placeholder reported when the network name is hidden
        // from the app; the placeholder is matched ignoring case.
        if (name != null && !name.isEmpty() && !"<unknown ssid>".equalsIgnoreCase(name)) {
            values.add(name);
        }
    }

    /**
     * API 28 and later have one location switch; earlier versions count location as on if either
     * the GPS or the network provider is enabled.
     */
    private boolean isDeviceLocationEnabled() {
        LocationManager manager = getSystemService(LocationManager.class);
        if (manager == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= 28) {
            return manager.isLocationEnabled();
        }
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * A device request only proceeds while its screen is still attached and a user is signed in.
     */
    private boolean deviceScreenActive(View owner) {
        return owner != null && owner.isAttachedToWindow() && !account().isEmpty();
    }

    private void deviceMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Forgets the callers of open device dialogs, so their results are ignored when they arrive.
     */
    private void clearDeviceRequests() {
        pendingBlePermission = null;
        pendingBleEnable = null;
        pendingWifiOptions = null;
    }

    /**
     * Connects by address only when signed in, USB support is available and nothing is connected
     * or in progress, so provisioning never disturbs an existing connection.
     */
    private void connectProvisionedEgo(String host) {
        if (account().isEmpty() || !egoUsb.isAvailable()) {
            return;
        }
        EgoUsbConnection.Snapshot snapshot = egoUsb.snapshot();
        if (snapshot.connected() == null && snapshot.operation() == EgoUsbConnection.Operation.IDLE) {
            egoUsb.connectByIp(host);
        }
    }

    @Override
    public void refreshScreen() {
        showTab(tab);
    }

    /**
     * Refused while this account owns an active timer or pending recording, with blockedByActive
     * explaining why. Otherwise it asks for confirmation, logs out on the portal and only then
     * clears the identity; a failed logout leaves the user signed in with an error dialog.
     */
    @Override
    public void logout() {
        if (FieldJournal.ownedBy(journal.active(), account())
                || FieldJournal.ownedBy(journal.pendingRecording(), account())) {
            blockedByActive();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("退出登录？")
                .setMessage("重新登录后可以继续查看这个账号在本机的记录。")
                .setNegativeButton("取消", null)
                .setPositiveButton("退出登录", (dialog, button) -> runRequest(() -> {
                    session.api.logout();
                    return new JSONObject();
                }, (data, error) -> {
                    if (error != null) {
                        new AlertDialog.Builder(this)
                                .setTitle("退出登录失败")
                                .setMessage(error)
                                .setPositiveButton("关闭", null)
                                .show();
                        return;
                    }
                    session.identity = new JSONObject();
                    showLogin();
                }))
                .show();
    }

    /**
     * Resolves a project id against the identity's project_details: an empty id means all
     * projects, and an unknown id falls back to a generic label with the id appended.
     */
    String projectName(String value) {
        if (value.isEmpty()) {
            return "全部项目";
        }
        JSONArray projects = identity().optJSONArray("project_details");
        if (projects != null) {
            for (int index = 0; index < projects.length(); index++) {
                JSONObject project = projects.optJSONObject(index);
                if (project != null && value.equals(project.optString("id"))) {
                    return project.optString("name", "项目");
                }
            }
        }
        return "项目 " + value;
    }

    static String encode(String value) {
        return Uri.encode(value);
    }

    /**
     * Throws JSONException when the body has no data object, which fails the login request.
     */
    static JSONObject requireData(JSONObject body) throws JSONException {
        return body.getJSONObject("data");
    }

    /**
     * Adds only keys the target lacks; existing target values are never overwritten.
     */
    private static void copyFields(JSONObject source, JSONObject target) throws JSONException {
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!target.has(key)) {
                target.put(key, source.get(key));
            }
        }
    }

    /**
     * Turns an exception into user text. Portal errors keep their message, or a generic one if
     * blank, plus the request id on a new line when it is set. SocketTimeoutException is checked
     * before IOException since it is one. Other IO errors keep their text only if it contains a
     * CJK unified ideograph (U+4E00 to U+9FFF) and no platform class names, so messages raised in
     * Chinese by this code pass and English system text is replaced with the generic interrupted
     * message.
     */
    private static String message(Exception error) {
        String message = error.getMessage();
        if (error instanceof PortalApi.ApiException) {
            PortalApi.ApiException apiError = (PortalApi.ApiException) error;
            if (message == null || message.trim().isEmpty()) {
                message = "请求未完成，请刷新核对后重试";
            }
            return apiError.requestId.isEmpty() ? message : message + "\n请求编号：" + apiError.requestId;
        }
        if (error instanceof SocketTimeoutException) {
            return "连接超时，暂未确认结果，请刷新核对后重试";
        }
        if (error instanceof IOException) {
            if (message == null || message.contains("com.android.") || message.contains("java.")
                    || !message.codePoints().anyMatch(
                            codePoint -> codePoint >= 0x4E00 && codePoint <= 0x9FFF)) {
                return "连接中断，暂未确认结果，请刷新核对后重试";
            }
            return message;
        }
        if (message == null || message.trim().isEmpty()) {
            return "操作失败，请稍后重试";
        }
        return message;
    }

    /**
     * Dispatch order: collector camera results first, then the Bluetooth and Wi-Fi codes here, and
     * anything else goes to capture. Each device branch clears its pending field before acting and
     * does nothing if the requesting screen is gone.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        if (collectors != null && collectors.cameraPermissionResult(requestCode)) {
            return;
        }
        if (requestCode == EGO_BLUETOOTH_PERMISSION) {
            View owner = pendingBlePermission;
            pendingBlePermission = null;
            if (deviceScreenActive(owner)) {
                if (hasEgoBluetoothPermission()) {
                    // Discovery is re-entered so it continues with the next prerequisite, such as
                    // turning the adapter on.
                    discoverEgoBluetooth(owner);
                } else {
                    deviceMessage(Build.VERSION.SDK_INT >= 31
                            ? "请允许附近设备权限后再搜索。" : "请允许定位权限后再搜索。");
                }
            }
            return;
        }
        if (requestCode == EGO_WIFI_LOCATION_PERMISSION) {
            WifiOptionsRequest request = pendingWifiOptions;
            pendingWifiOptions = null;
            if (request == null || !deviceScreenActive(request.owner())) {
                return;
            }
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                readPhoneWifiOptions(request.done());
            } else {
                deviceMessage("请允许精确位置权限，或手动输入网络名。");
                // done still gets an empty list on denial, so the caller can fall back to manual
                // entry.
                request.done().accept(Collections.emptyList());
            }
            return;
        }
        capture.onPermissionsResult(requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (collectors != null && collectors.cameraResult(requestCode, resultCode, data)) {
            return;
        }
        if (requestCode == COLLECTOR_MEDIA) {
            Consumer<Uri> selected = pendingCollectorMedia;
            pendingCollectorMedia = null;
            if (selected != null && resultCode == RESULT_OK
                    && data != null && data.getData() != null) {
                selected.accept(data.getData());
            }
            return;
        }
        if (requestCode != EGO_BLUETOOTH_ENABLE) {
            return;
        }
        View owner = pendingBleEnable;
        pendingBleEnable = null;
        if (!deviceScreenActive(owner)) {
            return;
        }
        if (resultCode == RESULT_OK) {
            discoverEgoBluetooth(owner);
        } else {
            deviceMessage("开启蓝牙后可搜索设备。");
        }
    }
}

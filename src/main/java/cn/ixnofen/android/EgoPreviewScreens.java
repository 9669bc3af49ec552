/*
 * Builds and runs a live camera preview page for a connected device, with a second tab that lists
 * the device's details. open() builds the panel and showBody() stops any running preview before
 * rebuilding the body, so tiles are only created once the previous stream has been shut down. Each
 * tile's TextureView adds a preview surface when it becomes available, and streaming starts once
 * every expected surface exists. A generation counter, bumped on every stop, is captured by the
 * callbacks so that any stale texture or status callback is ignored.
 */
package cn.ixnofen.android;

import android.graphics.SurfaceTexture;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * All mutable state is touched from view callbacks and from the preview status and stop callbacks,
 * and is guarded by root being non-null and by a matching generation.
 */
final class EgoPreviewScreens {
    private final MainActivity app;
    private final Ui ui;
    /**
     * targets, textures and channelStatus hold only the current generation's tiles and are cleared
     * on every stop.
     */
    private final List<PreviewSurface> targets = new ArrayList<>();
    private final List<TextureView> textures = new ArrayList<>();
    private final Map<String, TextView> channelStatus = new LinkedHashMap<>();
    private LinearLayout root;
    private LinearLayout body;
    private TextView status;
    private EgoUsbConnection.Connected connected;
    private Entry entry;
    private int selectedChannel;
    private boolean video = true, started;
    /**
     * Incremented by each stopStreaming call; a callback that captured an older value does
     * nothing.
     */
    private long generation;

    EgoPreviewScreens(MainActivity app) {
        this.app = app;
        this.ui = app.ui;
    }

    /**
     * returnPage is used in the back button label and in the reconnect messages; title is the page
     * title.
     */
    enum Entry {
        CONNECTION("连接设备", "摄像头预览与检查"), PREPARATION("采集准备", "设备实时画面"),
        DEVICE("设备详情", "实时画面");
        final String returnPage;
        final String title;

        Entry(String returnPage, String title) {
            this.returnPage = returnPage;
            this.title = title;
        }
    }

    void open(EgoUsbConnection.Connected connected, Entry entry) {
        // Tears down any earlier panel and its preview before the new one replaces root.
        close();
        this.connected = connected;
        video = true;
        this.entry = entry;
        selectedChannel = 0;
        final LinearLayout panel = ui.column();
        root = panel;
        panel.addOnAttachStateChangeListener(
                new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View view) {}

                    @Override
                    public void onViewDetachedFromWindow(View view) {
                        // The root == panel check stops an older panel that detaches late from
                        // closing the panel that replaced it.
                        if (root == panel) close();
                    }
                });
        LinearLayout tabs = ui.row();
        // The DEVICE entry shows one tab per camera channel instead of the live-view and details
        // tabs.
        if (this.entry == Entry.DEVICE) renderDeviceChannels(tabs);
        else {
            ui.modeTab(tabs, "实时画面", true, () -> select(true));
            ui.modeTab(tabs, "设备信息", false, () -> select(false));
        }
        ui.add(panel, tabs);
        body = ui.column();
        ui.add(panel, body);
        showBody();
        app.showChild(
                this.entry.title,
                panel,
                ui.button("返回" + this.entry.returnPage, false, app::onBackPressed));
    }

    private String[] deviceChannels() {
        // A QUAD model code yields four channels, and any other code yields two; both counts are
        // even, which the paired row layout in renderBody relies on.
        return SelvalixEgoModel.QUAD.code.equals(connected.modelCode())
                ? new String[] {
                    "COLOR_LEFT",
                    "COLOR_RIGHT",
                    "COLOR_SIDE_LEFT",
                    "COLOR_SIDE_RIGHT"
                }
                : new String[] {
                    "COLOR_LEFT",
                    "COLOR_RIGHT"
                };
    }

    private void renderDeviceChannels(LinearLayout layout) {
        layout.removeAllViews();
        // Only PREPARATION offers the "all" tab, using channel -1; for DEVICE, selectedChannel
        // stays a real index starting at 0.
        if (entry == Entry.PREPARATION) addChannelTab(layout, -1, "全部");
        String[] labels = {"左前", "右前", "左侧", "右侧"};
        for (int i = 0; i < deviceChannels().length; i++) addChannelTab(layout, i, labels[i]);
    }

    private void addChannelTab(LinearLayout layout, int channel, String label) {
        ui.modeTab(
                layout,
                label,
                selectedChannel == channel,
                () -> {
                    // Tapping the tab that is already selected is ignored, so the preview is not
                    // restarted for nothing.
                    if (selectedChannel == channel) return;
                    selectedChannel = channel;
                    renderDeviceChannels(layout);
                    showBody();
                });
    }

    private void select(boolean nextVideo) {
        // Does nothing when there is no panel or the requested tab is already showing.
        if (root == null || video == nextVideo) return;
        video = nextVideo;
        // The tab row is child 0 because open() adds it to the panel before the body.
        LinearLayout tabs = (LinearLayout) root.getChildAt(0);
        tabs.removeAllViews();
        ui.modeTab(tabs, "实时画面", video, () -> select(true));
        ui.modeTab(tabs, "设备信息", !video, () -> select(false));
        showBody();
    }

    private void showBody() {
        // renderBody runs from the stop callback, and only if no later stop has happened and the
        // panel is still open.
        stopStreaming(this::renderBody);
    }

    private void renderBody() {
        body.removeAllViews();
        ui.gap(body, 14);
        if (connected == null) {
            ui.add(
                    body,
                    ui.notice(
                            "设备未连接，请返回" + entry.returnPage + "重新连接。",
                            Ui.AMBER,
                            Ui.AMBER_BG));
            return;
        }
        if (!video) {
            LinearLayout card = ui.card();
            ui.detail(card, "设备", connected.name());
            ui.detail(card, "设备型号", connected.modelCode());
            ui.detail(card, "序列号", connected.serial());
            ui.detail(card, "固件版本", known(connected.firmware()));
            if (!connected.address().isEmpty()) {
                ui.detail(card, "连接方式", "网络");
                ui.detail(card, "设备地址", connected.address());
            }
            ui.add(body, card);
            return;
        }
        status = ui.notice("正在准备实时画面…", Ui.INK, Ui.TINT);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        ui.add(body, status);
        ui.gap(body, 12);
        String[] channels = deviceChannels();
        if (entry == Entry.PREPARATION) {
            LinearLayout channelBar = ui.row();
            renderDeviceChannels(channelBar);
            ui.add(body, channelBar);
            ui.gap(body, 8);
        }
        // The grid shows every channel; otherwise only the selected channel is shown, and total is
        // 1, so streaming starts after a single surface.
        if (entry == Entry.CONNECTION || selectedChannel < 0) {
            // Places channels two per row: two channels give one row and four give two rows.
            for (int i = 0; i < channels.length; i += 2) {
                LinearLayout columns = ui.row();
                ui.flexible(columns, camera(channels[i], channels.length));
                ui.gap(columns, 8);
                ui.flexible(columns, camera(channels[i + 1], channels.length));
                ui.add(body, columns);
                ui.gap(body, 12);
            }
        } else {
            ui.add(body, camera(channels[selectedChannel], 1));
            ui.gap(body, 12);
        }
        ui.add(body, ui.button("重新打开实时画面", false, this::showBody));
        ui.gap(body, 8);
        String hint =
                switch (entry) {
                    case CONNECTION -> "请逐路检查构图、清晰度和遮挡。检查后可返回连接设备，继续写入任务。";
                    case PREPARATION -> "检查构图后返回采集准备，可用手机开始录制。";
                    case DEVICE -> "录制或保存期间暂不可预览。";
                };
        ui.add(body, ui.text(hint, 13, Ui.MUTED));
    }

    private View camera(String channel, int total) {
        LinearLayout tile = ui.column();
        ui.add(tile, ui.heading(label(channel), 14));
        ui.gap(tile, 6);
        FrameLayout frame = new FrameLayout(app);
        frame.setBackgroundColor(0xFF121B27);
        TextureView texture = new TextureView(app);
        textures.add(texture);
        texture.setContentDescription(label(channel) + "实时画面");
        frame.addView(texture, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        tile.addView(
                frame, new LinearLayout.LayoutParams(-1, ui.dp(total == 1 ? 232f : 116f)));
        TextView state = ui.text("等待设备画面", 11, Ui.MUTED);
        state.setGravity(Gravity.CENTER);
        ui.add(tile, state);
        channelStatus.put(channel, state);
        // Captures the generation at tile creation so texture callbacks from a replaced body are
        // ignored.
        long expected = generation;
        texture.setSurfaceTextureListener(
                new TextureView.SurfaceTextureListener() {
                    private PreviewSurface surface;

                    @Override
                    public void onSurfaceTextureAvailable(
                            SurfaceTexture surfaceTexture, int width, int height) {
                        if (root == null || expected != generation) return;
                        surface = new PreviewSurface(channel, surfaceTexture);
                        targets.add(surface);
                        // Starts only when the surface count reaches total, meaning every tile's
                        // texture is ready. The started flag stops a surface that arrives later
                        // from starting a second stream.
                        if (started || targets.size() != total) return;
                        startStreaming(expected);
                    }

                    @Override
                    public void onSurfaceTextureSizeChanged(
                            SurfaceTexture surfaceTexture, int width, int height) {}

                    @Override
                    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                        // With no preview surface, returning true lets the TextureView release its
                        // own SurfaceTexture.
                        if (surface == null) return true;
                        surface.detachTexture();
                        if (expected == generation) stopStreaming();
                        // Returning false keeps the SurfaceTexture alive; PreviewSurface releases
                        // it once the stream's Surface has also been released.
                        return false;
                    }

                    @Override
                    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {}
                });
        return tile;
    }

    private void startStreaming(long expected) {
        EgoUsbConnection usb = app.egoUsbConnection();
        EgoUsbConnection.Connected current = usb.snapshot().connected();
        // Streaming goes ahead only if the live connection still has the same serial and model as
        // the one this page opened with; otherwise started stays false.
        if (current == null
                || !current.serial().equals(connected.serial())
                || !current.modelCode().equals(connected.modelCode())) {
            status.setText("设备连接已变化，请返回" + entry.returnPage + "并连接同一台设备。");
            return;
        }
        started = true;
        status.setText("已连接设备，等待摄像头返回实时画面…");
        Set<String> active = new HashSet<>();
        List<EgoUsbConnection.PreviewTarget> usbTargets = new ArrayList<>();
        // Each target pairs a channel name with a Surface wrapping that tile's SurfaceTexture.
        for (PreviewSurface target : targets) usbTargets.add(target.target);
        usb.startPreview(
                connected.serial(),
                usbTargets,
                update -> {
                    if (root == null || expected != generation) return;
                    // An update with an empty channel is device-wide status; if it reports not
                    // running, the whole preview is stopped.
                    if (update.channel().isEmpty()) {
                        status.setText(update.message());
                        if (!update.running()) {
                            stopStreaming();
                            status.setTextColor(Ui.AMBER);
                        }
                        return;
                    }
                    TextView channelState = channelStatus.get(update.channel());
                    if (channelState == null) return;
                    channelState.setText(update.message());
                    channelState.setTextColor(update.running() ? Ui.MUTED : Ui.AMBER);
                    // The active set tracks running channels. For example, with four tiles and
                    // three running, the status reads 3/4 in ink, and it turns green only at 4/4.
                    if (update.running()) active.add(update.channel());
                    else active.remove(update.channel());
                    int total = channelStatus.size();
                    status.setText(
                            total == 1 && !update.running()
                                    ? "当前镜头暂未出画"
                                    : "已显示 " + active.size() + "/" + total + " 路摄像头画面");
                    status.setTextColor(active.size() == total ? Ui.GREEN : Ui.INK);
                });
    }

    private void stopStreaming() {
        stopStreaming(null);
    }

    private void stopStreaming(Runnable afterStop) {
        // The generation is bumped first so that every in-flight status, texture and render
        // callback becomes stale straight away.
        long stopGeneration = ++generation;
        // The list is copied because targets is cleared before stopPreview's asynchronous callback
        // runs.
        List<PreviewSurface> activeTargets = new ArrayList<>(targets);
        started = false;
        for (TextView state : channelStatus.values()) state.setText("预览已停止");
        for (TextureView texture : textures) texture.setVisibility(View.INVISIBLE);
        textures.clear();
        targets.clear();
        channelStatus.clear();
        app.egoUsbConnection().stopPreview(() -> {
            // Surfaces are released only after the device has stopped writing to them.
            for (PreviewSurface target : activeTargets) target.releaseSurface();
            if (afterStop != null && root != null && stopGeneration == generation) {
                afterStop.run();
            }
        });
    }

    /**
     * Returns false when there is no attached panel, so there is nothing to stop. Otherwise it
     * stops the preview and runs afterStop from the stop callback, under the same root and
     * generation checks.
     */
    boolean stopBeforeBack(Runnable afterStop) {
        if (root == null || !root.isAttachedToWindow()) return false;
        stopStreaming(afterStop);
        return true;
    }

    void close() {
        if (root == null) return;
        stopStreaming();
        // stopStreaming does not clear root; a panel that is gone drops its references, while one
        // still on screen keeps them and shows a restart hint.
        if (root == null || !root.isAttachedToWindow()) {
            root = null;
            body = null;
            status = null;
            connected = null;
            return;
        }
        if (status != null) status.setText("预览已停止，请点击重新打开实时画面。");
    }

    private static String known(String value) {
        // Null or empty values are shown as a placeholder.
        return value == null || value.isEmpty() ? "暂未获取" : value;
    }

    private static String label(String channel) {
        return switch (channel) {
            case "COLOR_LEFT" -> "左侧画面";
            case "COLOR_RIGHT" -> "右侧画面";
            case "COLOR_SIDE_LEFT" -> "左侧辅助画面";
            case "COLOR_SIDE_RIGHT" -> "右侧辅助画面";
            // An unrecognized channel gets a generic label.
            default -> "摄像头画面";
        };
    }

    /**
     * Tracks two independent events, the stream's Surface being released and the TextureView's
     * texture being destroyed, and releases the SurfaceTexture only after both. For example, if
     * the stop finishes first, released is set and the texture waits for detachTexture; in the
     * reverse order, releaseSurface frees it.
     */
    private static final class PreviewSurface {
        final SurfaceTexture texture;
        final EgoUsbConnection.PreviewTarget target;
        boolean released;
        boolean detached;

        PreviewSurface(String channel, SurfaceTexture texture) {
            this.texture = texture;
            target = new EgoUsbConnection.PreviewTarget(channel, new Surface(texture));
        }

        void releaseSurface() {
            target.surface().release();
            released = true;
            if (detached) texture.release();
        }

        void detachTexture() {
            detached = true;
            if (released) texture.release();
        }
    }
}

/*
 * Arranges one video tile per view name into a grid, lets a tap enlarge one tile over the whole
 * grid, and scales each tile's picture to fit its video aspect ratio without stretching. Each tile
 * is kept both by position in tiles and by name in byView, and focused holds the enlarged tile's
 * index, or -1 in grid mode. Any change to focused, fullscreen or immersive runs
 * updateTileActions, which decides whether a tap on a tile selects that view or reveals the
 * playback controls. Grid measures, places and orders the tiles from the same focused index,
 * drawing the enlarged tile last so it covers the others.
 */
package cn.ixnofen.android;

import android.graphics.Matrix;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** 视频区域布局，负责网格排列、视角切换和视角标签。 */
final class OutcomeClipLayout extends LinearLayout {
    private final Ui ui;
    private final Grid grid;
    private final List<Tile> tiles = new ArrayList<>();
    /**
     * Maps each view name to its tile in insertion order; with a repeated name the map keeps the
     * later tile while tiles keeps both.
     */
    private final Map<String, Tile> byView = new LinkedHashMap<>();
    /**
     * No-op defaults let both callbacks run safely before any listener is set.
     */
    private Runnable onFocusChanged = () -> {};
    private Runnable onRevealControls = () -> {};
    private boolean fullscreen;
    private boolean immersive;
    /**
     * -1 means grid mode; any other value is an index into tiles and is the enlarged tile.
     */
    private int focused = -1;

    OutcomeClipLayout(MainActivity activity, List<String> viewNames) {
        super(activity);
        ui = new Ui(activity);
        setOrientation(VERTICAL);
        grid = new Grid();
        // A tap on grid space outside the tiles reveals controls; whether the grid is focusable
        // and announced is decided in updateTileActions.
        grid.setOnClickListener(v -> onRevealControls.run());
        for (String viewName : viewNames) {
            // The index is taken before the add, so it equals this tile's position in tiles and
            // its select callback enlarges exactly this tile.
            int index = tiles.size();
            Tile tile = new Tile(viewName, () -> updateFocus(index));
            tiles.add(tile);
            byView.put(viewName, tile);
            grid.addView(tile, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        ui.add(this, grid);
        // Applies the initial click and accessibility state before any mode change happens.
        updateTileActions();
    }

    TextureView texture(String viewName) {
        return byView.get(viewName).picture;
    }

    void setFullscreen(boolean fullscreen) {
        if (this.fullscreen == fullscreen) {
            return;
        }
        this.fullscreen = fullscreen;
        // In fullscreen the grid gets zero height and weight 1 so it fills the vertical space left
        // in this vertical layout; otherwise it wraps its own measured height.
        LayoutParams params = (LayoutParams) grid.getLayoutParams();
        params.height = fullscreen ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT;
        params.weight = fullscreen ? 1f : 0f;
        grid.setLayoutParams(params);
        updateTileActions();
    }

    boolean isSingleView() {
        return focused >= 0;
    }

    String selectedView() {
        return isSingleView() ? tiles.get(focused).view : null;
    }

    void focusView(String viewName) {
        Tile selected = viewName == null ? null : byView.get(viewName);
        // With one tile, a null name or an unknown name this returns to grid mode; for example
        // focusView("color_right") with that tile at index 1 enlarges index 1.
        updateFocus(tiles.size() <= 1 || selected == null ? -1 : tiles.indexOf(selected));
    }

    void setOnFocusChanged(Runnable listener) {
        onFocusChanged = listener;
    }

    void setOnRevealControls(Runnable listener) {
        onRevealControls = listener;
    }

    void setImmersive(boolean immersive) {
        if (this.immersive == immersive) {
            return;
        }
        this.immersive = immersive;
        updateTileActions();
    }

    /** 从单视角返回网格。 */
    boolean returnToGrid() {
        // Returns false when nothing changed, true when the enlarged tile was restored to the
        // grid.
        if (!isSingleView()) {
            return false;
        }
        updateFocus(-1);
        return true;
    }

    void setAspectRatio(String viewName, double value) {
        Tile tile = byView.get(viewName);
        // NaN, infinite, zero and negative ratios are ignored; a valid one is applied at once with
        // the picture's current size, because the layout listener fires only on the next layout.
        if (tile != null && Double.isFinite(value) && value > 0) {
            tile.aspectRatio = value;
            tile.fitPicture(tile.picture.getWidth(), tile.picture.getHeight());
        }
    }

    /** 在视角上显示提示信息，空信息时隐藏。 */
    void setMessage(String viewName, String message) {
        Tile tile = byView.get(viewName);
        if (tile == null) {
            return;
        }
        tile.message.setText(message);
        // A null or empty message hides the banner; refreshing the picture action keeps it hidden
        // while a message shows.
        tile.message.setVisibility(TextUtils.isEmpty(message) ? GONE : VISIBLE);
        tile.updatePictureAction();
    }

    private void updateFocus(int index) {
        // Reselecting the current state returns early, so no relayout or listener call happens.
        if (focused == index) {
            return;
        }
        focused = index;
        updateTileActions();
        // Both tile sizes and the drawing order depend on focused, so the grid needs a new layout
        // and a redraw.
        grid.requestLayout();
        grid.invalidate();
        onFocusChanged.run();
    }

    private void updateTileActions() {
        boolean singleView = isSingleView();
        boolean immersiveFullscreen = fullscreen && immersive;
        // Selecting a view is offered only in grid mode with more than one tile; the grid itself
        // reveals controls only in immersive fullscreen while selection is possible.
        boolean canSelectView = !singleView && tiles.size() > 1;
        boolean canRevealControls = immersiveFullscreen && canSelectView;
        grid.setFocusable(canRevealControls);
        grid.setContentDescription(canRevealControls ? "显示播放控件" : null);
        grid.setImportantForAccessibility(canRevealControls
                ? View.IMPORTANT_FOR_ACCESSIBILITY_YES
                : View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        for (int i = 0; i < tiles.size(); i++) {
            // In single view only the enlarged tile stays enabled; the covered tiles stop taking
            // taps and are hidden from accessibility.
            tiles.get(i).updateActions(!singleView || i == focused,
                    canSelectView,
                    immersiveFullscreen);
        }
    }

    /**
     * Known view names get display labels; any other name is shown unchanged.
     */
    private static String label(String viewName) {
        switch (viewName) {
            case "color_left":
                return "左主视角";
            case "color_right":
                return "右主视角";
            case "color_left_side":
                return "左侧视角";
            case "color_right_side":
                return "右侧视角";
            default:
                return viewName;
        }
    }

    /** 多视角网格容器，负责测量和放置视角卡片。 */
    private final class Grid extends ViewGroup {
        /**
         * One gap width, used between columns and as the upper bound for row gaps.
         */
        private final int gap = ui.dp(6);
        private int columns;
        private int columnStep;
        private int rowStep;

        Grid() {
            super(OutcomeClipLayout.this.getContext());
            setChildrenDrawingOrderEnabled(true);
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            int count = tiles.size();
            int width = MeasureSpec.getSize(widthSpec);
            if (count == 0 || width == 0) {
                columns = 0;
                setMeasuredDimension(width, 0);
                return;
            }
            // One tile gives one column, two to four give two, five or more give three unless the
            // width is under 270dp; rows is the ceiling of count over columns.
            columns = count == 1 ? 1 : count <= 4 || width < ui.dp(270) ? 2 : 3;
            int rows = (count + columns - 1) / columns;
            // In fullscreen the column gap shrinks to at most a fifth of one column's share of the
            // width.
            int visualGap = fullscreen ? Math.min(gap, width / columns / 5) : gap;
            int columnWidth = Math.max(1, (width - visualGap * (columns - 1)) / columns);
            int maximumHeight = Math.round(getResources().getDisplayMetrics().heightPixels * 0.45f);
            // Height needed for every row at 16:9 plus row gaps, done in long; e.g. width 1080,
            // four tiles, gap 18: columnWidth 531, row 299, total 616, capped below at 45% of the
            // screen height.
            long minimumContentHeight = (long) rows * Math.round(columnWidth * 9f / 16f)
                    + gap * (long) (rows - 1);
            int desiredHeight = (int) Math.min(maximumHeight, minimumContentHeight);
            int singleFocusHeight = Math.round(width * 9f / 16f);
            // When a tile is enlarged the target grows to at least a full-width 16:9 height, still
            // capped at maximumHeight; for width 1080 that is 608, so the 616 above stays.
            int singleTargetHeight = focused < 0
                    ? desiredHeight
                    : Math.min(maximumHeight, Math.max(desiredHeight, singleFocusHeight));
            // In fullscreen a bounded parent height is taken as is; otherwise the target is
            // resolved against the parent's limits.
            int measuredHeight = fullscreen && MeasureSpec.getMode(heightSpec) != MeasureSpec.UNSPECIFIED
                    ? MeasureSpec.getSize(heightSpec)
                    : resolveSize(singleTargetHeight, heightSpec);
            // Outside fullscreen grid rows never grow past desiredHeight, even when the measured
            // height is taller for an enlarged tile.
            int gridHeight = fullscreen ? measuredHeight : Math.min(desiredHeight, measuredHeight);
            int rowGap = Math.min(gap, gridHeight / rows / 5);
            // Row gaps are capped at a fifth of a row's share; rows may shrink to zero only in
            // fullscreen.
            int rowHeight = Math.max(fullscreen ? 0 : 1, (gridHeight - rowGap * (rows - 1)) / rows);
            // In fullscreen the steps spread columns and rows so the last ones end flush with the
            // right and bottom edges; otherwise each step is size plus gap.
            columnStep = fullscreen && columns > 1
                    ? (width - columnWidth) / (columns - 1)
                    : columnWidth + visualGap;
            rowStep = fullscreen && rows > 1 ? (gridHeight - rowHeight) / (rows - 1) : rowHeight + rowGap;
            for (int i = 0; i < count; i++) {
                // The enlarged tile is measured to the whole grid while the others keep their cell
                // size under it.
                int itemWidth = i == focused ? width : columnWidth;
                int itemHeight = i == focused ? measuredHeight : rowHeight;
                tiles.get(i).measure(MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));
            }
            setMeasuredDimension(width, measuredHeight);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // Zero columns means onMeasure found no tiles or no width, so nothing is placed.
            if (columns == 0) {
                return;
            }
            for (int i = 0; i < tiles.size(); i++) {
                Tile tile = tiles.get(i);
                // Cells fill row by row: tile i goes to column i % columns and row i / columns,
                // and the enlarged tile sits at the origin.
                int itemLeft = i == focused ? 0 : i % columns * columnStep;
                int itemTop = i == focused ? 0 : i / columns * rowStep;
                tile.layout(itemLeft, itemTop,
                        itemLeft + tile.getMeasuredWidth(),
                        itemTop + tile.getMeasuredHeight());
            }
        }

        @Override
        protected int getChildDrawingOrder(int childCount, int drawingIndex) {
            // Children were added in tile order, so the focused index is drawn last and later ones
            // move up by one; with four tiles and focused 1 the order is 0, 2, 3, 1.
            if (focused < 0 || drawingIndex < focused) {
                return drawingIndex;
            }
            return drawingIndex == childCount - 1 ? focused : drawingIndex + 1;
        }
    }

    /** 单个视角区。视频按可用区域等比适配，避免画面被拉伸。 */
    private final class Tile extends FrameLayout {
        final String view;
        final TextureView picture;
        final TextView message;
        private final View expandIcon;
        private final View pictureAction;
        /**
         * True when the tap on the tile reveals controls and only the picture area selects the
         * view.
         */
        private boolean pictureOnly;
        /**
         * Stays zero until setAspectRatio gives a valid value; fitPicture does nothing meanwhile.
         */
        double aspectRatio;

        Tile(String viewName, Runnable onSelect) {
            super(OutcomeClipLayout.this.getContext());
            view = viewName;
            setBackgroundColor(0xFF000000);
            picture = new TextureView(getContext());
            picture.setOpaque(false);
            picture.setContentDescription("视频画面 " + viewName);
            picture.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            // Refits the picture each time the texture view's bounds are laid out.
            picture.addOnLayoutChangeListener((v, left, top, right, bottom,
                                               oldLeft, oldTop, oldRight, oldBottom) ->
                    fitPicture(right - left, bottom - top));
            addView(picture, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            setOnClickListener(v -> {
                // In single view, with only one tile, or in picture-only mode a tap reveals
                // controls; otherwise it enlarges this view.
                if (isSingleView() || tiles.size() <= 1 || pictureOnly) {
                    onRevealControls.run();
                    return;
                }
                onSelect.run();
            });
            // Invisible target sized to the fitted picture and centred, so only the visible video
            // area selects the view; it starts hidden with no size.
            pictureAction = new View(getContext());
            pictureAction.setContentDescription("放大视角 " + viewName);
            pictureAction.setFocusable(true);
            pictureAction.setOnClickListener(v -> onSelect.run());
            pictureAction.setVisibility(GONE);
            addView(pictureAction,
                    new FrameLayout.LayoutParams(0, 0, Gravity.CENTER));

            LinearLayout header = ui.row();
            header.setPadding(ui.dp(6), 0, ui.dp(5), 0);
            header.setBackgroundColor(0xCC172238);
            TextView label = ui.text(label(viewName), 13, Ui.WHITE);
            label.setSingleLine(true);
            label.setEllipsize(TextUtils.TruncateAt.END);
            label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            ui.flexible(header, label);
            expandIcon = ui.icon(Ui.Icon.OPEN, Ui.WHITE);
            header.addView(expandIcon, new LinearLayout.LayoutParams(ui.dp(13), ui.dp(13)));
            addView(header, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP));

            message = ui.text("", 13, Ui.WHITE);
            message.setGravity(Gravity.CENTER);
            message.setMaxLines(2);
            message.setEllipsize(TextUtils.TruncateAt.END);
            message.setPadding(ui.dp(6), ui.dp(4), ui.dp(6), ui.dp(4));
            message.setBackgroundColor(0xDD172238);
            message.setVisibility(GONE);
            // Added last, so the message banner draws above the picture, the picture target and
            // the header.
            addView(message, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER));
        }

        /**
         * Selectable when selection is possible outside immersive fullscreen, reveal-only in
         * immersive fullscreen without selection, and picture-only when both hold, in which case
         * the tile itself is not announced and the picture target carries the action.
         */
        void updateActions(boolean enabled, boolean canSelect, boolean showPictureActions) {
            pictureOnly = showPictureActions && canSelect;
            boolean selectable = canSelect && !showPictureActions;
            boolean revealControls = !canSelect && showPictureActions;
            setClickable(enabled);
            setFocusable(enabled && (selectable || revealControls));
            setContentDescription(selectable
                    ? "放大视角 " + view
                    : revealControls ? "显示播放控件" : null);
            // A disabled tile hides its whole subtree from accessibility, not only itself.
            setImportantForAccessibility(!enabled
                    ? View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
                    : selectable || revealControls
                    ? View.IMPORTANT_FOR_ACCESSIBILITY_YES
                    : View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            expandIcon.setVisibility(selectable ? VISIBLE : GONE);
            updatePictureAction();
        }

        void updatePictureAction() {
            ViewGroup.LayoutParams layout = pictureAction.getLayoutParams();
            // The target shows only in picture-only mode, after a fit gave it a nonzero size, and
            // while no message covers it.
            pictureAction.setVisibility(pictureOnly && layout.width > 0 && layout.height > 0
                    && message.getVisibility() == GONE
                    ? VISIBLE : GONE);
        }

        void fitPicture(int width, int height) {
            if (aspectRatio <= 0 || width <= 0 || height <= 0) {
                return;
            }
            double deviceRatio = width / (double) height;
            // Scales down only the axis that is too large; for 16:9 video in a 600x600 tile scaleX
            // is 1 and scaleY is 0.5625, giving a centred 600x337 picture with bars above and
            // below.
            float scaleX = (float) Math.min(1, aspectRatio / deviceRatio);
            float scaleY = (float) Math.min(1, deviceRatio / aspectRatio);
            Matrix transform = new Matrix();
            transform.setScale(scaleX, scaleY, width / 2f, height / 2f);
            picture.setTransform(transform);
            int pictureWidth = (int) (width * scaleX);
            int pictureHeight = (int) (height * scaleY);
            ViewGroup.LayoutParams layout = pictureAction.getLayoutParams();
            // Layout params are reassigned only on a real size change, since each reassignment
            // requests another layout.
            if (layout.width != pictureWidth || layout.height != pictureHeight) {
                layout.width = pictureWidth;
                layout.height = pictureHeight;
                pictureAction.setLayoutParams(layout);
            }
            updatePictureAction();
        }
    }
}

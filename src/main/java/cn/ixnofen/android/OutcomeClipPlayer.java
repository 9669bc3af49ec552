/*
 * Plays a failed clip's camera views side by side in a dialog and keeps them in step. readClip
 * turns each outcome's JSON into a Clip whose per-view Source lists are filtered and sorted by
 * offset. selectClip builds a layout and one Track per view. Once a track's TextureView surface
 * exists, loadAt finds the covering Part, gets a time-limited Grant through PlanLoader, and hands
 * decoding to that track's single-thread executor. Decoder threads pace frames against the shared
 * Clock through Playback callbacks, which post results back to the main Handler. There, refresh
 * recomputes status, buttons and whether the clock runs, and a per-track ticket plus the job
 * identity check make stale callbacks return early.
 */
package cn.ixnofen.android;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.URI;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Dialog that plays the original multi-camera footage of a failed quality-check clip. */
final class OutcomeClipPlayer {
  /**
   * SMALL_GAP_US is the 50 ms tolerance allowed before a part's start and at the clip end.
   * MAX_LAG_US is the 250 ms limit past which a frame is dropped, or a job counts as syncing.
   * Controls hide 3 s after fullscreen playback becomes ready.
   */
  private static final long SMALL_GAP_US = 50_000L, MAX_LAG_US = 250_000L, CONTROLS_TIMEOUT_MS = 3000L;
  /**
   * Used both as the status text and as the exact error string from PlanLoader that invalidates
   * the whole preview.
   */
  static final String RESULT_CHANGED = "当前片段已变化或不可访问。请关闭预览并查看最新质检结果。";

  private final MainActivity activity;
  private final Ui ui;
  private final PlanLoader plans;
  private final List<Clip> clips;
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Keyed by view code in the cameraOrder sequence that selectClip inserts them in; the key set is
   * compared with the next clip's views to decide whether tracks can be reused.
   */
  private final Map<String, Track> tracks = new LinkedHashMap<>();
  private final Clock clock = new Clock();
  private final TextView clipLabel, status, progress;
  private final Button previous, next, back, speed, control, reload;
  private final OutcomeClipSeekBar seekBar;
  private OutcomeClipWindow previewWindow; private LinearLayout tools, heading, feedback; private FrameLayout video;
  private OutcomeClipLayout layout; private final Runnable tick = this::tick;
  /**
   * focusedView outlives layout rebuilds so the chosen camera stays selected across clips;
   * controlsHideAtMs of 0 means no hide deadline is armed.
   */
  private String focusedView; private int clipIndex; private long scrubUs; private long controlsHideAtMs;
  /**
   * playing starts true so the first clip plays on its own; invalidated is set only by the
   * result-changed branch of loadAt, and no code here clears it.
   */
  private boolean scrubbing, choosingSpeed, playing = true, ended, closed, invalidated;
  /** Clips with preview sources form the navigation list; a clip without sources is shown on its own. */
  private OutcomeClipPlayer(MainActivity activity, List<JSONObject> outcomes, int ordinal, PlanLoader plans) {
    this.activity = activity;
    this.ui = activity.ui;
    this.plans = plans;
    // Placeholder used when no outcome carries the requested ordinal; it has no sources, so the
    // dialog shows the no-preview text.
    Clip target = new Clip(ordinal, 0L, 0L, Collections.emptyMap());
    List<Clip> adjacent = new ArrayList<>();
    for (JSONObject outcome : outcomes) {
      Clip candidate = readClip(outcome);
      if (candidate.ordinal == ordinal) target = candidate;
      if (!candidate.sources.isEmpty()) adjacent.add(candidate);
    }
    // Example: outcomes 1, 2 and 3 where only 2 lacks sources; opening 3 gives clips [1, 3] with
    // clipIndex 1, while opening 2 gives the list [2] alone.
    clips = target.sources.isEmpty() ? Collections.singletonList(target) : adjacent;
    clipIndex = clips.indexOf(target);
    clipLabel = ui.text("", 13, Ui.MUTED);
    status = ui.text("正在加载预览…", 14, Ui.MUTED);
    status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    progress = ui.text("", 14, Ui.INK);
    previous = ui.button("上一段", false, () -> switchClip(-1));
    next = ui.button("下一段", false, () -> switchClip(1));
    back = ui.button("返回多视角", false, () -> layout.returnToGrid());
    // The callback reports whether the speed chooser is open; while it is, updateControls keeps
    // the controls visible.
    speed = OutcomeClipSpeed.button(activity, clock::setRate, selecting -> {
      choosingSpeed = selecting;
      showControls();
      refresh();
    });
    control = ui.button("暂停", false, this::toggle);
    // Dropping every grant forces each track to request fresh authorization instead of reusing a
    // cached URL.
    reload = ui.button("重新加载", false, () -> { for (Track track : tracks.values()) track.grant = null; restart(clock.position()); });
    seekBar = new OutcomeClipSeekBar(activity, 0L, new OutcomeClipSeekBar.Listener() {
      // Scrubbing pauses the clock and freezes the displayed position until commit.
      @Override public void start() { scrubbing = true; playing = false; clock.moving(false); scrubUs = clock.position(); refresh(); }

      // Seek bar positions are relative to the clip start, so they are shifted onto the clip
      // timeline before display.
      @Override public void change(long position) { scrubUs = clip().startUs + position; showProgress(scrubUs); }

      // The clip stays paused after a seek; restart reloads every track at the new position, and
      // the user presses play to continue.
      @Override public void commit(long position) { scrubbing = false; playing = false; restart(clip().startUs + position); }
    });
  }

  static android.app.Dialog show(MainActivity activity, List<JSONObject> outcomes, int ordinal, PlanLoader plans) {
    return new OutcomeClipPlayer(activity, outcomes, ordinal, plans).showDialog();
  }

  private Clip clip() {
    return clips.get(clipIndex);
  }

  /** Builds and shows the preview dialog. */
  private android.app.Dialog showDialog() {
    LinearLayout root = ui.column();
    int pad = ui.dp(16);
    root.setPadding(pad, ui.dp(12), pad, ui.dp(12));
    Button fullscreen = ui.button("横屏全屏", false);
    compactButton(fullscreen, 82);
    // Back is handled in stages: leave fullscreen, then leave the single-camera view, and only
    // then dismiss.
    android.app.Dialog dialog = new android.app.Dialog(activity) {
      @Override public void onBackPressed() {
        if (previewWindow != null && previewWindow.isFullscreen()) {
          // Reuses the fullscreen button's handler so the label, sizing and tool layout change
          // together.
          fullscreen.performClick();
        } else if (layout != null && layout.returnToGrid()) {
          // Back leaves the selected camera first, then closes the whole issue preview.
        } else {
          super.onBackPressed();
        }
      }
    };
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setCanceledOnTouchOutside(true);
    heading = ui.column();
    LinearLayout title = ui.row();
    ui.flexible(title, ui.heading("不合格片段预览", 18));
    // Without sources there is no fullscreen button, video area, tools or tracks; only the title
    // and a notice are built.
    boolean unavailable = clip().sources.isEmpty();
    if (!unavailable) title.addView(fullscreen);
    ui.gap(title, 4);
    Button close = ui.button("关闭", false, dialog::dismiss);
    compactButton(close, 56);
    title.addView(close);
    ui.add(heading, title);
    ui.add(root, heading);
    if (unavailable) {
      ui.add(root, ui.text("此片段暂无可用的原片预览。", 14, Ui.MUTED));
    } else {
      heading.setPadding(0, 0, 0, ui.dp(8));
      LinearLayout meta = ui.row();
      LinearLayout info = ui.column();
      ui.add(info, clipLabel);
      // Back is shown only while a single camera is selected.
      compactButton(back, 0);
      ui.ripple(back, 0, 24, 0);
      back.setVisibility(View.GONE);
      info.addView(back, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
      ui.flexible(meta, info);
      if (clips.size() > 1) {
        compactButton(previous, 66);
        compactButton(next, 66);
        meta.addView(previous);
        ui.gap(meta, 4);
        meta.addView(next);
      }
      ui.add(heading, meta);
      feedback = ui.row();
      ui.flexible(feedback, status);
      compactButton(reload, 0);
      feedback.addView(reload);
      ui.add(heading, feedback);

      video = new FrameLayout(activity);
      ui.add(root, video);

      tools = ui.column();
      ui.add(tools, seekBar);
      LinearLayout buttons = ui.row();
      ui.flexible(buttons, progress);
      compactButton(speed, 68);
      compactButton(control, 76);
      buttons.addView(speed);
      ui.gap(buttons, 6);
      buttons.addView(control);
      ui.add(tools, buttons);
      ui.add(root, tools);

      // In fullscreen on a wide enough dialog the seek bar sits beside the buttons instead of above them.
      Runnable updateToolsArrangement = () -> {
        // The side-by-side arrangement needs both fullscreen and a root at least 600 dp wide.
        boolean wide = previewWindow != null && previewWindow.isFullscreen()
            && root.getWidth() >= ui.dp(600);
        arrangeTools(buttons, wide);
      };
      root.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
          updateToolsArrangement.run());
      fullscreen.setOnClickListener(view -> {
        boolean target = !previewWindow.isFullscreen();
        showControls();
        sizeVideo(target);
        previewWindow.setFullscreen(target);
        fullscreen.setText(target ? "退出全屏" : "横屏全屏");
        refresh();
        updateToolsArrangement.run();
      });
      // previewWindow is still null here, so selectClip sizes the video for the non-fullscreen
      // case.
      selectClip(clipIndex);
    }
    dialog.setContentView(root);
    // Dismissal by any route runs close, which stops the clock and releases every track.
    dialog.setOnDismissListener(ignored -> close());
    dialog.show();
    // Created once the dialog is shown so its window exists.
    previewWindow = new OutcomeClipWindow(activity, dialog, root);
    return dialog;
  }

  /** Applies a minimum width and compact padding to a button. */
  private void compactButton(Button item, int minWidthDp) {
    // TextView and View keep separate minimum widths, so both are set.
    item.setMinWidth(ui.dp(minWidthDp));
    item.setMinimumWidth(ui.dp(minWidthDp));
    item.setPadding(ui.dp(10), ui.dp(8), ui.dp(10), ui.dp(8));
  }

  /** Stacks the seek bar above the buttons, or places it beside them when wide. */
  private void arrangeTools(LinearLayout buttons, boolean wide) {
    int orientation = wide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL;
    // Returning when the orientation already matches stops setLayoutParams from requesting a new
    // layout, which would fire the layout listener again on every pass.
    if (tools.getOrientation() == orientation) return;
    tools.setOrientation(orientation);
    tools.setGravity(wide ? Gravity.CENTER_VERTICAL : Gravity.TOP);
    // When wide, the seek bar takes the spare width with weight 1 and the buttons wrap; otherwise
    // the seek bar fills its own row and progress takes the spare width beside the buttons.
    seekBar.setLayoutParams(new LinearLayout.LayoutParams(wide ? 0 : LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, wide ? 1f : 0f));
    buttons.setLayoutParams(new LinearLayout.LayoutParams(wide ? LinearLayout.LayoutParams.WRAP_CONTENT : LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    progress.setLayoutParams(new LinearLayout.LayoutParams(wide ? LinearLayout.LayoutParams.WRAP_CONTENT : 0, LinearLayout.LayoutParams.WRAP_CONTENT, wide ? 0f : 1f));
    progress.setPadding(wide ? ui.dp(8) : 0, 0, ui.dp(8), 0);
  }

  /** Moves to the adjacent clip in list order. */
  private void switchClip(int direction) {
    int target = clipIndex + direction;
    // Navigation is ignored after close or invalidation, during a scrub, and past either end of
    // the list.
    if (closed || invalidated || scrubbing || target < 0 || target >= clips.size()) return;
    selectClip(target);
  }

  /** Shows the clip at index, reusing the tracks when the camera set is unchanged. */
  private void selectClip(int index) {
    showControls();
    clipIndex = index;
    Clip clip = clip();
    // setRange also seeks the clock to the clip start and stops it.
    clock.setRange(clip.startUs, clip.endUs);
    seekBar.setDuration(clip.endUs - clip.startUs);
    clipLabel.setText(activity.getString(R.string.outcome_clip_range, clip.ordinal, formatTime(clip.startUs), formatTime(clip.endUs)));
    playing = true;
    ended = false;
    // Same camera set: the TextureViews and their surfaces stay, each track gets the new clip's
    // source list, and grants are dropped because object ids may differ.
    if (tracks.keySet().equals(clip.sources.keySet())) {
      // Direction switching keeps Surface objects while changing only each camera's clipped object timeline.
      for (Track track : tracks.values()) {
        track.sources = clip.sources.get(track.view);
        track.grant = null;
      }
      restart(clip.startUs);
      return;
    }
    // A different camera set needs a new layout, because the old tracks' surfaces belong to the
    // old TextureViews.
    releaseTracks();
    if (layout != null) video.removeView(layout);
    java.util.List<String> views = new java.util.ArrayList<>(clip.sources.keySet());
    views.sort(Comparator.comparingInt(OutcomeClipPlayer::cameraOrder));
    layout = new OutcomeClipLayout(activity, views);
    // Restores the camera the user last focused, if the new layout has it.
    layout.focusView(focusedView);
    back.setVisibility(layout.isSingleView() ? View.VISIBLE : View.GONE);
    layout.setOnFocusChanged(() -> {
      focusedView = layout.selectedView();
      back.setVisibility(layout.isSingleView() ? View.VISIBLE : View.GONE);
      showControls();
    });
    layout.setOnRevealControls(this::showControls);
    for (String view : views) {
      Track track = new Track(view, clip.sources.get(view));
      tracks.put(view, track);
      // Loading begins from the listener once the texture is available, not here.
      connectSurface(track);
    }
    sizeVideo(previewWindow != null && previewWindow.isFullscreen());
    video.addView(layout);
    refresh();
  }

  /** In fullscreen the video area takes the remaining height of the dialog. */
  private void sizeVideo(boolean full) {
    layout.setFullscreen(full);
    video.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, full ? 0 : LinearLayout.LayoutParams.WRAP_CONTENT, full ? 1f : 0f));
    layout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, full ? FrameLayout.LayoutParams.MATCH_PARENT : FrameLayout.LayoutParams.WRAP_CONTENT));
  }

  private static Clip readClip(JSONObject outcome) {
    // A missing start_ms or end_ms becomes -1000 µs, which fails the range check below and yields
    // a clip with no sources.
    int ordinal = outcome.optInt("ordinal");
    long startMs = outcome.optLong("start_ms", -1L);
    long endMs = outcome.optLong("end_ms", -1L);
    long startUs = startMs * 1000L;
    long endUs = endMs * 1000L;
    Map<String, List<Source>> sources = new LinkedHashMap<>();
    JSONArray objects = outcome.optJSONArray("original_preview");
    if (objects == null || startUs < 0 || endUs <= startUs) return new Clip(ordinal, startUs, endUs, sources);
    for (int k = 0; k < objects.length(); k++) {
      JSONObject item = objects.optJSONObject(k);
      if (item == null) continue;
      String id = item.optString("object_id");
      String view = item.optString("view_code").trim();
      // integer accepts only JSON numbers, so a numeric string counts as missing.
      Long millis = integer(item, "start_ms");
      Long duration = integer(item, "duration_ms");
      // Keep only objects with a UUID, a view, and a time range that overlaps the clip.
      if (!id.matches("[a-fA-F0-9]{8}(?:-[a-fA-F0-9]{4}){3}-[a-fA-F0-9]{12}") || view.isEmpty() || millis == null
          || millis < Integer.MIN_VALUE || millis * 1000L >= endUs
          || duration != null && (duration <= 0L || duration > Integer.MAX_VALUE || (millis + duration) * 1000L <= startUs)) {
        continue;
      }
      long offsetUs = millis * 1000L;
      Long durationUs = duration == null ? null : duration * 1000L;
      sources.computeIfAbsent(view, key -> new ArrayList<>()).add(new Source(id, offsetUs, durationUs));
    }
    // partAt, partEnd and waitForCoverage all assume sources ordered by offset.
    for (List<Source> parts : sources.values()) parts.sort(Comparator.comparingLong(Source::offsetUs));
    return new Clip(ordinal, startUs, endUs, sources);
  }

  /** Starts loading a track once its surface is available and releases it when the surface is destroyed. */
  private void connectSurface(Track track) {
    layout.texture(track.view).setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
      @Override public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        // After close or invalidation no Surface is created, so releaseTracks has nothing to leak.
        if (closed || invalidated) return;
        track.surface = new Surface(texture);
        // Clears ended so the loadAt below does not return early for a track whose surface arrives
        // after the clip finished.
        ended = false;
        loadAt(track, clock.position(), true);
      }

      @Override public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {}

      @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        cancel(track);
        releaseSurface(track);
        // The track stays waiting, which refresh counts as syncing and which holds the clock,
        // until a new surface arrives, unless the preview is closed or ended.
        track.waiting = !closed && !ended;
        refresh();
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
      }

      @Override public void onSurfaceTextureUpdated(SurfaceTexture texture) {}
    });
  }

  /** Finds the source part covering the position, allowing a small gap before a part's start. */
  private static Part partAt(Track track, long position, long endUs) {
    for (int index = 0; index < track.sources.size(); index++) {
      Source source = track.sources.get(index);
      long partEnd = partEnd(track, index, endUs);
      // Example with sources at 0 s (duration 9 s) and 10 s: position 9.96 s is past the first
      // part's end, but 10 s ≤ 9.96 s + 50 ms, so the second part is chosen and the 40 ms gap is
      // bridged.
      if (source.offsetUs <= position + SMALL_GAP_US && position < partEnd) return new Part(source, partEnd);
    }
    return null;
  }

  private static long partEnd(Track track, int index, long endUs) {
    Source source = track.sources.get(index);
    // A part ends at the earliest of its own duration end, the clip end, and the next source's
    // offset. Example with clip end 30 s: offsets 0 s (12 s long) and 10 s give parts ending at 10
    // s and 30 s.
    long ownEnd = source.durationUs == null ? endUs : Math.min(endUs, source.offsetUs + source.durationUs);
    return index + 1 < track.sources.size() ? Math.min(ownEnd, track.sources.get(index + 1).offsetUs) : ownEnd;
  }

  private Part partForPosition(Track track, long position) {
    Clip clip = clip();
    long endUs = clip.endUs;
    // Clamping to endUs - 1 lets a position exactly at the clip end still match the part that
    // covers the final microsecond.
    Part part = partAt(track, Math.min(endUs - 1, position), endUs);
    if (part != null || position < endUs) return part;
    // At the clip end, fall back to the last part that ends within a small gap of it.
    for (int index = track.sources.size() - 1; index >= 0; index--) {
      Source source = track.sources.get(index);
      long partEnd = partEnd(track, index, endUs);
      // The part must be non-empty inside the clip and end no more than 50 ms before the clip end.
      if (partEnd > Math.max(clip.startUs, source.offsetUs) && endUs - partEnd <= SMALL_GAP_US) return new Part(source, partEnd);
    }
    return null;
  }

  /** Hides tracks without a covering part behind a message; covered tracks are authorized and decoded. */
  private void loadAt(Track track, long position, boolean allowRenew) {
    // cancel bumps the ticket, so any authorization callback still pending for this track is
    // ignored.
    cancel(track);
    track.nextUs = Long.MAX_VALUE;
    Clip clip = clip();
    if (closed || invalidated || ended) return;
    // A position beyond the clip end loads nothing.
    if (position > clip.endUs) return;
    track.failed = false;
    long start = Math.max(clip.startUs, position);
    // With no surface yet, the track is only marked waiting; the surface listener calls loadAt
    // again when the texture becomes available.
    if (track.surface == null) {
      track.waiting = true;
      refresh();
      return;
    }
    Part part = partForPosition(track, start);
    if (part == null) {
      // No part covers this moment, so the view shows a no-picture message and records the next
      // source start for tick to resume at.
      waitForCoverage(track, start, start);
      return;
    }
    track.waiting = true;
    // The texture stays transparent until Playback.rendered reports the first frame.
    layout.texture(track.view).setAlpha(0f);
    layout.setMessage(track.view, "正在加载");
    // Captured so the callback below can tell whether a later cancel or reload made this request
    // stale.
    long ticket = track.ticket;
    refresh();
    Grant grant = track.grant;
    // A cached grant is reused only for the same object and only with more than one second left
    // before expiry.
    if (grant != null && grant.objectId.equals(part.source.id) && grant.expiresAtMs - System.currentTimeMillis() > 1000L) {
      startDecode(track, part, start, grant, allowRenew);
      return;
    }
    plans.load(clip.ordinal, Collections.singletonList(part.source.id), (data, error) -> {
      if (closed || invalidated || ticket != track.ticket) return;
      // RESULT_CHANGED is matched by exact string; any other non-null error affects only this
      // track.
      if (RESULT_CHANGED.equals(error)) {
        invalidated = true;
        // The result changed, so every track stops, not only the one that asked.
        for (Track current : tracks.values()) {
          cancel(current);
          current.grant = null;
          layout.texture(current.view).setAlpha(0f);
          layout.setMessage(current.view, "请查看最新质检结果");
        }
        refresh();
        return;
      }
      if (error != null) {
        unavailable(track, "暂未取得预览授权");
        return;
      }
      startAuthorized(track, part, start, data, allowRenew);
    });
  }

  /** A renewal URL must match the same object/view/offset/duration before it can replace the local mapping. */
  private void startAuthorized(Track track, Part part, long position, JSONObject data, boolean allowRenew) {
    // The response must have the form data.objects with exactly one entry describing the requested
    // object.
    JSONObject result = data == null ? null : data.optJSONObject("data");
    JSONArray items = result == null ? null : result.optJSONArray("objects");
    JSONObject object = items != null && items.length() == 1 ? items.optJSONObject(0) : null;
    if (object == null || !part.source.id.equals(object.optString("object_id"))
        || !track.view.equals(object.optString("view_code"))
        || !Objects.equals(part.source.offsetUs / 1000L, integer(object, "time_offset_ms"))
        || !Objects.equals(part.source.durationUs, durationUs(object))) {
      unavailable(track, "预览时间映射不可用");
      return;
    }
    try {
      String url = object.getString("url");
      URI uri = URI.create(url);
      // Only https URLs with a host and no user-info part are played.
      if (uri.getHost() == null || uri.getRawUserInfo() != null || !"https".equalsIgnoreCase(uri.getScheme())) {
        unavailable(track, "预览地址不可用");
        return;
      }
      // expires_at must be an ISO-8601 instant; a parse failure falls through to the catch below.
      long expiresAtMs = Instant.parse(result.getString("expires_at")).toEpochMilli();
      if (expiresAtMs <= System.currentTimeMillis()) {
        // An already expired grant gets one retry with allowRenew false, so a server that keeps
        // returning expired grants cannot cause a loop.
        if (allowRenew) loadAt(track, position, false);
        else unavailable(track, "预览授权已到期");
        return;
      }
      Grant grant = new Grant(part.source.id, url, expiresAtMs);
      track.grant = grant;
      startDecode(track, part, position, grant, allowRenew);
    } catch (Exception error) {
      unavailable(track, "预览地址不可用");
    }
  }

  private void startDecode(Track track, Part part, long position, Grant grant, boolean allowRenew) {
    Clip clip = clip();
    // Clamps the start into the part. Example for a part from 10 s to 20 s: position 9.98 s
    // decodes from 10 s, and position 20 s decodes from 19.999999 s.
    long decodeStart = Math.max(part.source.offsetUs, Math.min(position, part.endUs - 1L));
    // tail is true when the request is at or past the clip end; the job then draws its last frame
    // and awaitEnd returns at once.
    Playback job = new Playback(track, part, decodeStart, position >= clip.endUs, allowRenew);
    track.job = job;
    // On expiry the grant is dropped and the track reloads from the live clock position, but only
    // if this job is still current.
    track.expiry = () -> {
      if (!current(job)) return;
      track.grant = null;
      loadAt(track, clock.position(), true);
    };
    main.postDelayed(track.expiry, Math.max(0L, grant.expiresAtMs - System.currentTimeMillis()));
    Surface surface = track.surface;
    // The single-thread executor queues this play behind any earlier one on the same track until
    // that one returns.
    track.decoder.execute(() -> OutcomeClipDecoder.play(grant.url, surface, part.source.offsetUs, clip.startUs, job.firstUs, part.endUs, job));
  }

  private void waitForCoverage(Track track, long position, long advanceTo) {
    track.nextUs = Long.MAX_VALUE;
    for (Source source : track.sources) {
      // Picks the first source starting strictly after advanceTo and not before position; nextUs
      // stays Long.MAX_VALUE when none remains, which can make available() false.
      if (source.offsetUs > advanceTo && source.offsetUs >= position) {
        track.nextUs = source.offsetUs;
        break;
      }
    }
    layout.texture(track.view).setAlpha(0f);
    layout.setMessage(track.view, "此时段无可用画面");
    refresh();
  }

  private void unavailable(Track track, String message) {
    cancel(track);
    // failed is what makes refresh offer the reload button.
    track.failed = true;
    layout.texture(track.view).setAlpha(0f);
    layout.setMessage(track.view, message);
    refresh();
  }

  private boolean current(Playback job) {
    // A job is stale once the preview is closed or invalidated, or once its track has moved on to
    // another job.
    return !closed && !invalidated && job.track.job == job;
  }

  private void complete(Playback job, long lastUs) {
    if (!current(job)) return;
    Track track = job.track;
    cancel(track);
    // Either the clip end was reached, so refresh can mark it ended; or decoding stopped short of
    // the part end, so the track waits for the next source after this part; or the part finished,
    // so the next part loads.
    if (job.tail || lastUs >= clip().endUs) refresh();
    else if (lastUs < job.part.endUs) waitForCoverage(track, clock.position(), job.part.source.offsetUs);
    else loadAt(track, Math.max(lastUs, clock.position()), true);
  }

  private void toggle() {
    if (scrubbing) return;
    Clip clip = clip();
    long position = clock.position();
    // When the clip has ended, the clock is at its end, or nothing can play, play restarts the
    // tracks: from the clip start at the end, otherwise from the current position.
    if (ended || position >= clip.endUs || !available()) {
      playing = true;
      restart(position >= clip.endUs ? clip.startUs : position);
      return;
    }
    playing = !playing;
    refresh();
  }

  /** Seeks the clock and reloads every track from the new position. */
  private void restart(long position) {
    if (closed || invalidated) return;
    ended = false;
    Clip clip = clip();
    // seek both clamps the position into the clip and stops the clock until refresh lets it run
    // again.
    clock.seek(Math.max(clip.startUs, Math.min(clip.endUs, position)));
    for (Track track : tracks.values()) {
      cancel(track);
      track.nextUs = Long.MAX_VALUE;
      track.waiting = true;
      track.failed = false;
    }
    // Every track is reset before any is loaded, because loadAt calls refresh, and a half-reset
    // set of tracks would give a wrong available or syncing result.
    for (Track track : tracks.values()) loadAt(track, clock.position(), true);
  }

  private boolean available() {
    long endUs = clip().endUs;
    // True while any track is loading, decoding, or has a source still to come inside the clip.
    for (Track track : tracks.values()) if (track.waiting || track.job != null || track.nextUs < endUs) return true;
    return false;
  }

  private void tick() {
    long position = clock.position();
    long endUs = clip().endUs;
    for (Track track : tracks.values()) {
      // Resumes tracks that were waiting for coverage once the clock reaches their next source.
      if (!track.waiting && track.job == null && track.nextUs <= position && position < endUs) {
        loadAt(track, position, true);
      }
    }
    refresh();
  }

  private void refresh() {
    // Removing the pending tick first keeps at most one tick scheduled.
    main.removeCallbacks(tick);
    if (closed) return;
    long position = clock.position();
    long endUs = clip().endUs;
    boolean available = available();
    // The end is reached only when the clock sits at the clip end and no track has anything left.
    boolean atEnd = ended || position >= endUs && !available;
    ended = atEnd;
    if (atEnd) playing = false;
    boolean syncing = false;
    boolean perViewFailed = false;
    for (Track track : tracks.values()) {
      // A track holds the clock while it is loading or while its decoder's queued frame trails the
      // clock by more than 250 ms.
      syncing |= track.waiting || track.job != null && position - track.job.queuedUs > MAX_LAG_US;
      perViewFailed |= track.failed;
    }
    boolean moving = playing && !scrubbing && available && !syncing && !invalidated && !ended;
    clock.moving(moving);
    // Reload is offered only when nothing else explains the state and some view failed or nothing can play.
    boolean showReload = !invalidated && !ended && !syncing && !scrubbing && (perViewFailed || !available);
    String message = invalidated ? RESULT_CHANGED : scrubbing ? "正在定位…"
        : !available && !ended ? "暂时无法播放此片段" : syncing ? "正在同步画面…" : showReload ? "部分视角暂不可播放" : "";
    if (!message.contentEquals(status.getText())) status.setText(message);
    status.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
    feedback.setVisibility(message.isEmpty() && !showReload ? View.GONE : View.VISIBLE);
    String playbackLabel = ended || position >= endUs ? "重播" : playing && available ? "暂停" : "播放";
    if (!playbackLabel.contentEquals(control.getText())) control.setText(playbackLabel);
    control.setEnabled(!invalidated && !scrubbing);
    reload.setVisibility(showReload ? View.VISIBLE : View.GONE);
    speed.setEnabled(!invalidated);
    seekBar.setEnabled(!invalidated);
    setNavigationEnabled(previous, !invalidated && !scrubbing && clipIndex > 0);
    setNavigationEnabled(next, !invalidated && !scrubbing && clipIndex + 1 < clips.size());
    showProgress(scrubbing ? scrubUs : clock.position());
    updateControls(moving && position < endUs && !perViewFailed);
    // While playback can continue, refresh is polled through tick every 100 ms.
    if (playing && !scrubbing && available && !ended && !invalidated) main.postDelayed(tick, 100);
  }

  private static void setNavigationEnabled(Button button, boolean enabled) {
    button.setEnabled(enabled);
    button.setAlpha(enabled ? 1f : 0.45f);
  }

  /** In fullscreen, hides the controls after a timeout while playback runs; otherwise keeps them shown. */
  private void updateControls(boolean playbackReady) {
    if (previewWindow == null || !previewWindow.isFullscreen() || !playbackReady || choosingSpeed) {
      showControls();
      return;
    }
    long now = SystemClock.uptimeMillis();
    // The deadline is armed on the first ready refresh; since refresh repeats every 100 ms, the
    // controls hide about 3 s later unless showControls resets the deadline.
    if (controlsHideAtMs == 0L) controlsHideAtMs = now + CONTROLS_TIMEOUT_MS;
    if (now >= controlsHideAtMs) setControlsHidden(true);
  }

  private void showControls() {
    controlsHideAtMs = 0L;
    setControlsHidden(false);
  }

  private void setControlsHidden(boolean hidden) {
    int visibility = hidden ? View.GONE : View.VISIBLE;
    // The heading's visibility stands for the current hidden state, so repeated calls do nothing.
    if (heading.getVisibility() == visibility) return;
    layout.setImmersive(hidden);
    previewWindow.setControlsHidden(hidden);
    heading.setVisibility(visibility);
    tools.setVisibility(visibility);
  }

  private void showProgress(long positionUs) {
    Clip clip = clip();
    // Shown relative to the clip and clamped to it. Example: clip 60–90 s at position 75 s shows
    // 00:15 / 00:30.
    positionUs = Math.max(0L, Math.min(clip.endUs, positionUs) - clip.startUs);
    seekBar.setPosition(positionUs);
    String text = formatTime(positionUs) + " / " + formatTime(clip.endUs - clip.startUs);
    if (!text.contentEquals(progress.getText())) progress.setText(text);
  }

  private void cancel(Track track) {
    // The ticket bump voids any pending authorization callback, and the job's cancelled flag is
    // read by the decoder thread.
    track.ticket++;
    if (track.expiry != null) main.removeCallbacks(track.expiry);
    track.expiry = null;
    if (track.job != null) track.job.cancelled = true;
    track.job = null;
    track.waiting = false;
    // Wakes any decoder blocked in Clock.await so it sees the cancellation and stops.
    clock.wake();
  }

  private void close() {
    if (closed) return;
    closed = true;
    if (previewWindow != null) previewWindow.close();
    main.removeCallbacks(tick);
    clock.moving(false);
    releaseTracks();
  }

  private void releaseTracks() {
    for (Track track : tracks.values()) {
      cancel(track);
      track.grant = null;
      // shutdownNow interrupts the decoder thread.
      track.decoder.shutdownNow();
      releaseSurface(track);
      // Detaching the listener stops later texture callbacks from reaching released tracks.
      layout.texture(track.view).setSurfaceTextureListener(null);
    }
    tracks.clear();
  }

  private static void releaseSurface(Track track) {
    if (track.surface != null) track.surface.release();
    track.surface = null;
  }

  private static Long integer(JSONObject object, String field) {
    Object value = object.opt(field);
    return value instanceof Number ? ((Number) value).longValue() : null;
  }

  private static Long durationUs(JSONObject object) {
    Long millis = integer(object, "preview_duration_ms");
    return millis == null ? null : millis * 1000L;
  }

  private static int cameraOrder(String view) {
    // Unknown views sort after the four known ones; List.sort is stable, so they keep their
    // source-map order.
    switch (view) {
      case "color_left_side":
        return 0;
      case "color_left":
        return 1;
      case "color_right":
        return 2;
      case "color_right_side":
        return 3;
      default:
        return 4;
    }
  }

  private static String formatTime(long microseconds) {
    long seconds = microseconds / 1_000_000L;
    // Example: 125 s gives 02:05, and 3725 s gives 01:02:05.
    return seconds < 3600
        ? String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60)
        : String.format(Locale.ROOT, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
  }

  /** Loads preview authorization for the given objects of a clip. */
  interface PlanLoader {
    void load(int clipOrdinal, List<String> objectIds, SecondaryScreens.Callback callback);
  }

  /**
   * sources maps each view code to its offset-sorted sources; the map is empty when the clip has
   * no usable preview.
   */
  private record Clip(int ordinal, long startUs, long endUs, Map<String, List<Source>> sources) {}

  /**
   * offsetUs is on the same timeline as the clip's startUs; durationUs is null when the object
   * gave no duration.
   */
  private record Source(String id, long offsetUs, Long durationUs) {}

  private record Part(Source source, long endUs) {}

  private record Grant(String objectId, String url, long expiresAtMs) {}

  private static final class Track {
    final String view;
    /**
     * Each view decodes on its own thread so one slow camera does not block the others.
     */
    final ExecutorService decoder = Executors.newSingleThreadExecutor();
    List<Source> sources;
    Surface surface;
    Grant grant;
    Playback job;
    Runnable expiry;
    /**
     * Incremented by every cancel; loadAt's authorization callback runs only if it still matches.
     */
    long ticket;
    /**
     * Clip position of the next source to resume at; Long.MAX_VALUE means none.
     */
    long nextUs = Long.MAX_VALUE;
    boolean waiting = true;
    boolean failed;

    Track(String view, List<Source> sources) {
      this.view = view;
      this.sources = sources;
    }
  }

  private final class Playback implements OutcomeClipDecoder.Listener {
    final Track track;
    final Part part;
    final long firstUs;
    final boolean tail;
    final boolean canRenew;
    /**
     * Written on the main thread and read by the decoder thread.
     */
    volatile boolean cancelled;
    /**
     * Written by the decoder thread and read by refresh to judge lag.
     */
    volatile long queuedUs;
    private boolean firstRendered;

    Playback(Track track, Part part, long firstUs, boolean tail, boolean canRenew) {
      this.track = track;
      this.part = part;
      this.firstUs = firstUs;
      this.tail = tail;
      this.canRenew = canRenew;
      this.queuedUs = firstUs;
    }

    @Override public boolean cancelled() {
      return cancelled;
    }

    @Override public void size(int width, int height, int rotationDegrees) {
      if (width > 0 && height > 0) {
        // A 90 or 270 degree rotation swaps width and height for the displayed aspect ratio.
        double ratio = rotationDegrees == 90 || rotationDegrees == 270
            ? (double) height / width : (double) width / height;
        main.post(() -> {
          if (current(this)) layout.setAspectRatio(track.view, ratio);
        });
      }
    }

    @Override public OutcomeClipDecoder.FrameAction awaitFrame(long targetUs, boolean last) throws InterruptedException {
      queuedUs = targetUs;
      // The part's last frame is drawn without waiting on the clock.
      if (last) return cancelled ? OutcomeClipDecoder.FrameAction.STOP : OutcomeClipDecoder.FrameAction.DRAW;
      // Ordinary frames wait for the clock and may be dropped when late.
      return clock.await(this, targetUs, true);
    }

    @Override public void rendered(long positionUs) {
      if (firstRendered) return;
      firstRendered = true;
      main.post(() -> {
        // Only the first rendered frame reveals the texture and clears the message, and only while
        // the track is still marked waiting.
        if (!current(this) || !track.waiting) return;
        track.waiting = false;
        layout.setMessage(track.view, "");
        layout.texture(track.view).setAlpha(1f);
        refresh();
      });
    }

    @Override public boolean awaitEnd(long sourceEndUs) throws InterruptedException {
      queuedUs = sourceEndUs;
      // A tail job never waits; otherwise the decoder holds at the source end until the clock
      // reaches it, and that wait cannot be dropped.
      return tail || clock.await(this, sourceEndUs, false) != OutcomeClipDecoder.FrameAction.STOP;
    }

    @Override public void completed(long lastUs) {
      main.post(() -> complete(this, lastUs));
    }

    @Override public void failed() {
      main.post(() -> {
        if (!current(this)) return;
        track.grant = null;
        // A failure earns one renewal with a fresh grant; a failure after that renewal marks the
        // view unavailable.
        if (canRenew) loadAt(track, clock.position(), false);
        else unavailable(track, "此视角暂不可播放");
      });
    }
  }

  /** Shared playback clock for all tracks, in clip microseconds. */
  private final class Clock {
    private double rate = 1d;
    private long baseUs;
    private long startedAtUs;
    private long endUs;
    private boolean moving;

    /**
     * Changing the range also seeks, so the position never sits outside the new clip.
     */
    synchronized void setRange(long startUs, long endUs) {
      this.endUs = endUs;
      seek(startUs);
    }

    synchronized long position() {
      return positionAt(nowUs());
    }

    private long positionAt(long nowUs) {
      // Example: base 10 s, moving at rate 1.5 for 2 s of real time, gives 13 s, capped at endUs.
      long elapsed = moving ? (long) ((nowUs - startedAtUs) * rate) : 0L;
      return Math.min(endUs, baseUs + elapsed);
    }

    synchronized void seek(long positionUs) {
      baseUs = positionUs;
      // Seeking always stops the clock; refresh decides when it may run again.
      moving = false;
      notifyAll();
    }

    synchronized void moving(boolean running) {
      if (running == moving) return;
      long now = nowUs();
      // The position is folded into baseUs before the state flips, so no elapsed time is lost or
      // counted twice.
      baseUs = positionAt(now);
      startedAtUs = now;
      moving = running;
      notifyAll();
    }

    /** Rebases the position so the new speed applies from now on. */
    synchronized void setRate(double newRate) {
      if (newRate == rate) return;
      long now = nowUs();
      baseUs = positionAt(now);
      startedAtUs = now;
      rate = newRate;
      notifyAll();
    }

    synchronized void wake() {
      notifyAll();
    }

    synchronized OutcomeClipDecoder.FrameAction await(Playback job, long targetUs, boolean mayDrop) throws InterruptedException {
      while (!job.cancelled) {
        long position = position();
        long lateUs = targetUs - position;
        // A frame more than 250 ms behind the clock is dropped when dropping is allowed.
        if (mayDrop && lateUs < -MAX_LAG_US) return OutcomeClipDecoder.FrameAction.DROP;
        if (moving && lateUs <= 0) return OutcomeClipDecoder.FrameAction.DRAW;
        if (!moving) {
          // While paused the thread waits indefinitely; seek, moving, setRate and wake all call
          // notifyAll.
          wait();
          continue;
        }
        // Real time until the frame is due is the media lead divided by the rate; example: a 40 ms
        // lead at rate 2 waits 20 ms.
        long waitUs = (long) Math.ceil(lateUs / rate);
        // Sleep until the frame is due at the current rate.
        wait(waitUs / 1000, (int) (waitUs % 1000) * 1_000);
      }
      return OutcomeClipDecoder.FrameAction.STOP;
    }

    private static long nowUs() {
      // elapsedRealtimeNanos is monotonic, so changes to the wall clock do not move playback.
      return android.os.SystemClock.elapsedRealtimeNanos() / 1000L;
    }
  }
}

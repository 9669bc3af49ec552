/*
 * Provides the partner screens for proposing collection sites: a list of assigned task items, a
 * paged search of the user's own proposals, and an editor that changes a JSON site document and
 * saves, submits or withdraws it over HTTP. open() pushes the task list. Each task load fills the
 * shared tasks map, which the proposal list uses to pair a proposal with its task. openProposal()
 * fetches a proposal and then hands it to a new Editor. Each shown Editor registers itself as
 * activeEditor so handleBack() can warn before unsaved or in-flight work is left. Scene category
 * options are fetched once into sceneOptions and reused by every editor. Save and action requests
 * keep their idempotency keys across retries for as long as the body or action stays the same.
 */
package cn.ixnofen.android;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds state shared by every screen it opens: the task cache, the category options and the editor
 * that most recently called show().
 */
final class SiteProposalScreens {
    /**
     * Endpoint for the team's task items; each item may carry the id and state of its existing
     * proposal.
     */
    private static final String TASKS = "/v1/partner/collection-task-assignments";
    /**
     * Base path for proposals; an id is appended for read and update, and ":submit" or ":withdraw"
     * is appended after the id for actions.
     */
    private static final String PROPOSALS = "/v1/partner/site-location-proposals";
    private final MainActivity app;
    private final Ui ui;
    /**
     * Task items keyed by their "id" text. TaskList.load() fills it, and ProposalList reads it; a
     * lookup misses when the task list has not loaded or the task is absent, and the editor then
     * gets a null task.
     */
    private final Map<String, JSONObject> tasks = new HashMap<>();
    /**
     * Category tree from the scene_type options endpoint. It stays null until a fetch succeeds,
     * and the shown code assigns it but never clears it.
     */
    private JSONArray sceneOptions;
    /**
     * Set by Editor.show(), so it names the last editor built even after that editor leaves the
     * screen; handleBack() checks visible() before using it.
     */
    private Editor activeEditor;
    /**
     * One-shot flag. It is set just before the dialog's "leave" button re-sends the back press, so
     * that press passes straight through instead of raising the same dialog again.
     */
    private boolean leaving;

    SiteProposalScreens(MainActivity ownerActivity) {
        app = ownerActivity;
        ui = ownerActivity.ui;
    }

    void open() {
        app.push(new TaskList()::show);
    }

    /**
     * Returns true when it consumed the back press by showing a confirmation dialog, and false to
     * let normal back navigation go ahead.
     */
    boolean handleBack() {
        if (leaving) {
            // Reset before returning, so only the single back press that the dialog triggered
            // skips the check.
            leaving = false;
            return false;
        }
        Editor editor = activeEditor;
        // No prompt when there is no editor, the editor is off screen, or it is idle with nothing
        // unsaved.
        if (editor == null || !editor.visible() || (!editor.busy && !editor.dirty())) return false;
        AlertDialog.Builder dialog = new AlertDialog.Builder(app)
                .setTitle(editor.busy ? "请求正在处理中" : "资料尚未保存")
                .setMessage(editor.busy ? "离开后请求仍可能完成，可从我的提报核对结果。" : "离开会放弃当前未保存的修改。")
                .setNegativeButton("继续填写", null)
                .setPositiveButton("离开", (ignored, which) -> {
                    leaving = true;
                    app.onBackPressed();
                });
        // Saving a draft is offered only when no request is running and no earlier result is
        // unconfirmed, because save() refuses a changed body while a result is uncertain.
        if (!editor.busy && !editor.uncertain) {
            // Saves in place and does not leave the screen; the user stays on the editor and sees
            // the save result there.
            dialog.setNeutralButton("保存草稿", (ignored, which) -> editor.save(false));
        }
        dialog.show();
        return true;
    }

    /**
     * Shows a loading panel, fetches the proposal by id and, on success, swaps the loading screen
     * for an Editor seeded with the server data. task may be null when the caller found no cached
     * task.
     */
    private void openProposal(String proposalId, JSONObject task) {
        LinearLayout panel = ui.column();
        // A retry runs the pushed screen again, so it loads in the screen already shown.
        Runnable[] screen = new Runnable[1];
        app.push(screen[0] = () -> {
            panel.removeAllViews();
            ui.add(panel, ui.text("正在读取已保存资料…", 14, Ui.MUTED));
            app.showChild("提报详情", panel);
            app.get(PROPOSALS + "/" + MainActivity.encode(proposalId), (response, failure) -> {
                // The user may have navigated away while the request ran; a detached panel means
                // the result is dropped.
                if (!panel.isAttachedToWindow()) return;
                // body() returns the "data" object with the response's etag copied in, which the
                // editor later sends as the version.
                JSONObject data = body(response);
                if (failure != null || data == null) {
                    panel.removeAllViews();
                    problem(panel, failure == null ? "无法读取提报。" : failure);
                    // The retry re-runs the same pushed Runnable through the array slot, so it
                    // rebuilds this panel rather than pushing a second screen.
                    ui.add(panel, ui.button("重新读取", false, () -> screen[0].run()));
                    return;
                }
                // Backs out of the loading screen first, so that backing out of the editor later
                // does not return to a finished loading panel.
                app.onBackPressed();
                app.push(new Editor(task, data)::show);
            });
        });
    }

    /**
     * Task list screen. show() builds the fixed header and buttons, and load() rebuilds only the
     * inner card list, so a refresh leaves the header alone.
     */
    private final class TaskList {
        LinearLayout panel;

        void show() {
            panel = ui.column();
            ui.add(panel, ui.notice("选择团队分配的任务明细，填写场地资料并提交审核。审核通过后才会生成可执行的采集项。", Ui.INK, Ui.TINT));
            ui.add(panel, ui.button("查看我的提报", false, () -> app.push(new ProposalList()::show)));
            LinearLayout list = ui.column();
            ui.add(panel, list);
            ui.add(panel, ui.button("刷新任务", false, () -> load(list)));
            app.showChild("场地提报", panel);
            load(list);
        }

        /**
         * Replaces the list with a loading line and fetches every task item. On success it redraws
         * one card per JSON object in the response, and on failure it shows an error box.
         */
        void load(LinearLayout list) {
            list.removeAllViews();
            ui.add(list, ui.text("正在读取任务明细…", 14, Ui.MUTED));
            app.get(TASKS, (response, failure) -> {
                // Results for a list the user has already left are ignored.
                if (!list.isAttachedToWindow()) return;
                list.removeAllViews();
                // A missing response or a response without a "data" array counts as malformed, and
                // the fallback message is shown only when no failure text came back.
                JSONArray data = response == null ? null : response.optJSONArray("data");
                if (failure != null || data == null) {
                    problem(list, failure == null ? "任务明细格式不正确。" : failure);
                    return;
                }
                // The cache is cleared only after a valid response arrives, so a failed refresh
                // keeps the earlier entries for ProposalList.
                tasks.clear();
                for (int i = 0; i < data.length(); i++) {
                    JSONObject task = data.optJSONObject(i);
                    // Entries that are not objects are skipped without a card, but they still
                    // count toward data.length() in the empty check below.
                    if (task == null) continue;
                    // A later item with the same id text replaces the earlier one in the cache,
                    // though both still get cards.
                    tasks.put(text(task, "id"), task);
                    LinearLayout card = ui.card();
                    ui.add(card, ui.heading(text(task, "name"), 17));
                    ui.detail(card, "所属项目", text(task, "project_name"));
                    ui.detail(card, "目标岗位", text(task, "target_job_type_code"));
                    // A missing duration defaults to -1, which duration() renders as "not
                    // provided".
                    ui.detail(card, "计划采集时长", duration(task.optLong("planned_duration_ms", -1)));
                    ui.detail(card, "小时单价", text(task, "hourly_rate"));
                    ui.detail(card, "提报截止", time(text(task, "submission_deadline_at")));
                    String proposalId = text(task, "proposal_id");
                    // A task that already has a proposal shows that proposal's state; otherwise
                    // can_submit decides between "can submit" and "closed".
                    ui.detail(card, "状态", proposalId.isEmpty()
                            ? task.optBoolean("can_submit") ? "可提报" : "当前不允许提报或已截止"
                            : state(text(task, "proposal_state")));
                    // An existing proposal is opened for viewing or editing; a new editor is
                    // offered only when no proposal exists and the task allows submission, and
                    // otherwise the card has no action.
                    if (!proposalId.isEmpty()) {
                        ui.add(card, ui.button("查看或继续提报", false, () -> openProposal(proposalId, task)));
                    } else if (task.optBoolean("can_submit")) {
                        ui.add(card, ui.button("提报场地", true, () -> app.push(new Editor(task, null)::show)));
                    }
                    ui.add(list, card);
                    ui.gap(list, 10);
                }
                if (data.length() == 0) {
                    ui.add(list, ui.notice("当前团队暂无已发布的任务明细。", Ui.MUTED, Ui.CANVAS));
                }
            });
        }
    }

    /**
     * Paged, searchable list of the user's proposals. page and query live in fields so a later
     * show() of the same object restores the search text and page.
     */
    private final class ProposalList {
        int page = 1;
        String query = "";

        void show() {
            LinearLayout panel = ui.column();
            EditText search = ui.field("搜索场地或提报资料", InputType.TYPE_CLASS_TEXT);
            search.setText(query);
            ui.add(panel, search);
            LinearLayout list = ui.column();
            ui.add(panel, ui.button("搜索", false, () -> {
                // A new search always restarts at page 1, because the old page number may not
                // exist for the new query.
                query = search.getText().toString().trim();
                page = 1;
                load(list);
            }));
            ui.add(panel, list);
            app.showChild("我的场地提报", panel);
            load(list);
        }

        /**
         * Requests 25 proposals per page with the URL-encoded query and redraws the list along
         * with its paging and refresh buttons.
         */
        void load(LinearLayout list) {
            list.removeAllViews();
            ui.add(list, ui.text("正在读取提报…", 14, Ui.MUTED));
            app.get(PROPOSALS + "?page=" + page + "&limit=25&q=" + MainActivity.encode(query),
                    (response, failure) -> {
                        if (!list.isAttachedToWindow()) return;
                        list.removeAllViews();
                        JSONArray data = response == null ? null : response.optJSONArray("data");
                        if (failure != null || data == null) {
                            problem(list, failure == null ? "提报数据格式不正确。" : failure);
                            return;
                        }
                        int shown = 0;
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject proposal = data.optJSONObject(i);
                            if (proposal == null) continue;
                            // Proposals without a task item team id are not shown or counted, so a
                            // page of only such proposals shows the "no matching proposals" line.
                            if (text(proposal, "task_item_team_id").isEmpty()) continue;
                            shown++;
                            ui.add(list, ui.listAction(
                                    text(proposal, "name"),
                                    state(text(proposal, "state")) + " · " + time(text(proposal, "updated_at")),
                                    () -> openProposal(text(proposal, "id"),
                                            tasks.get(text(proposal, "task_item_team_id")))));
                        }
                        if (shown == 0) {
                            ui.add(list, ui.text("本页没有匹配的新版任务提报。", 14, Ui.MUTED));
                        }
                        // "Previous" appears only after page 1, so page never drops below 1
                        // through these buttons.
                        if (page > 1) ui.add(list, ui.button("上一页", false, () -> {
                            page--;
                            load(list);
                        }));
                        // response is non-null here, because a null response would have failed the
                        // data check above.
                        JSONObject meta = response.optJSONObject("meta");
                        // "Next" needs meta.total_pages to exceed the current page; with no meta
                        // object nothing is added, and a missing total_pages defaults to 1, so no
                        // next button shows on page 1 or beyond.
                        if (meta != null && page < meta.optInt("total_pages", 1)) {
                            ui.add(list, ui.button("下一页", false, () -> {
                                page++;
                                load(list);
                            }));
                        }
                        ui.add(list, ui.button("刷新", false, () -> load(list)));
                    });
        }
    }

    /**
     * Editor for one proposal. model is the last server copy (null until the first save), and doc
     * is the local working copy that the input fields write into. Every state change ends in
     * refresh(), which rebuilds the whole panel from these fields.
     */
    private final class Editor {
        final JSONObject task;
        /**
         * Account captured at construction; request callbacks return early once the signed-in
         * account differs, so results never land in another user's editor.
         */
        final String owner = app.account();
        /**
         * Rebuilt on every show(); coordinatesValid() and dirty() read the error state of these
         * fields.
         */
        final List<EditText> coordinateFields = new ArrayList<>();
        /**
         * Raw text typed into the coordinate fields, keyed by "longitude" or "latitude". Invalid
         * text is never written into doc, so this map is what keeps it on screen across a rebuild.
         */
        final Map<String, String> coordinateInput = new HashMap<>();
        JSONObject model;
        JSONObject doc;
        /**
         * doc serialized when it was last loaded or accepted; dirty() compares against it to
         * detect unsaved edits.
         */
        String cleanDocument;
        LinearLayout panel;
        TextView status;
        /**
         * busy means a request is in flight and disables the controls; uncertain means the last
         * save or action failed without a known outcome.
         */
        boolean busy, uncertain;
        /**
         * message survives rebuilds and is redrawn into status. savedInput is the body of the last
         * save attempt and is paired with saveKey.
         */
        String message = "", savedInput = "";
        int messageColor = Ui.RED;
        String saveKey;
        /**
         * The idempotency key for a submit or withdraw, reused while both the action name and the
         * proposal version stay the same.
         */
        String actionName, actionVersion, actionKey;
        /**
         * A photo that was picked but whose upload is not yet confirmed; while it is set, adding
         * photos and saving are both blocked.
         */
        PendingPhoto pendingPhoto;

        /**
         * A new proposal starts from a document built from the task. An existing one starts from a
         * copy of the document that SiteProposalDocument picks for display, so edits stay off the
         * server object until saved. Unreadable JSON becomes an unchecked
         * IllegalArgumentException.
         */
        Editor(JSONObject ownerTask, JSONObject existing) {
            task = ownerTask;
            model = existing;
            try {
                doc = existing == null
                        ? SiteProposalDocument.create(ownerTask)
                        : SiteProposalDocument.copy(SiteProposalDocument.displayedDocument(existing));
            } catch (JSONException e) {
                throw new IllegalArgumentException("场地资料格式无效", e);
            }
            cleanDocument = doc.toString();
            // Starts the category fetch early so scene buttons can show category names. A failed
            // fetch is ignored here, and chooseCategory() tries again when the user needs the
            // list.
            if (sceneOptions == null) {
                app.get("/v1/partner/business-options/scene_type", (response, failure) -> {
                    JSONArray options = response == null ? null : response.optJSONArray("data");
                    if (options != null) {
                        sceneOptions = options;
                        // refresh() redraws only if this editor is still on screen.
                        refresh();
                    }
                });
            }
        }

        /**
         * Everything editable on screen follows this one check on the server model; it is called
         * again during each rebuild rather than stored.
         */
        boolean editable() {
            return SiteProposalDocument.editable(model);
        }

        /**
         * Rebuilds the whole screen from the editor's fields; refresh() calls it after every
         * change. An editable proposal ends at the branch with the save button, and any other
         * proposal gets only the withdraw and reload actions.
         */
        void show() {
            // Registers this editor as the target for back-press checks.
            activeEditor = this;
            panel = ui.column();
            // The coordinate() calls below add the new fields again, so the old, detached ones
            // must be dropped first.
            coordinateFields.clear();
            ui.add(panel, ui.heading(model == null ? "新建场地提报"
                    : state(text(model, "state")), 20));
            if (task != null) {
                ui.detail(panel, "任务明细", text(task, "name"));
                ui.detail(panel, "项目", text(task, "project_name"));
                ui.detail(panel, "提报截止", time(text(task, "submission_deadline_at")));
                if (!task.optBoolean("can_submit")) {
                    ui.add(panel, ui.notice("当前任务不允许提交或已截止。已保存资料仍可查看，最终以服务端检查为准。",
                            Ui.AMBER, Ui.AMBER_BG));
                }
            }
            if (model != null) {
                ui.detail(panel, "提报编号", text(model, "id"));
                ui.detail(panel, "最后更新", time(text(model, "updated_at")));
                if (!text(model, "review_reason").isEmpty()) {
                    ui.add(panel, ui.notice("审核意见：" + text(model, "review_reason"), Ui.INK, Ui.TINT));
                }
                JSONArray reviews = model.optJSONArray("reviews");
                if (reviews != null) for (int i = 0; i < reviews.length(); i++) {
                    JSONObject review = reviews.optJSONObject(i);
                    ui.detail(panel, "审核记录", time(text(review, "created_at")) + " · "
                            + state(text(review, "decision")) + " " + text(review, "reason"));
                }
                if ("APPROVED".equals(text(model, "state"))) {
                    ui.add(panel, ui.notice("以下展示审核通过的场地资料。", Ui.GREEN, Ui.GREEN_BG));
                }
            }
            // Status text is muted while busy and otherwise uses the color set by progress(),
            // success() or notice().
            status = ui.text(message, 14, busy ? Ui.MUTED : messageColor);
            // A polite live region lets screen readers announce status changes without moving
            // focus.
            status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            ui.add(panel, status);
            if (busy) ui.add(panel, ui.notice("正在处理，请等待服务端结果。", Ui.MUTED, Ui.CANVAS));

            ui.add(panel, ui.heading("场地资料", 17));
            field(panel, doc, "name", "场地名称 *", 200, false);
            field(panel, doc, "external_key", "外部编号（选填）", 128, false);
            field(panel, doc, "timezone", "时区 *", 100, false);
            field(panel, doc, "reporter_name", "提报人姓名", 200, false);
            field(panel, doc, "contact_name", "现场联系人", 128, false);
            field(panel, doc, "contact_phone", "联系电话", 128, false);
            // The location object is created inside doc if missing, so the address and coordinate
            // fields write into the document itself rather than into a throwaway object.
            JSONObject found = doc.optJSONObject("location");
            if (found == null) {
                found = new JSONObject();
                SiteProposalScreens.put(doc, "location", found);
            }
            JSONObject location = found;
            for (String[] item : new String[][]{
                    {"country", "国家/地区 *"}, {"province", "省"}, {"city", "市"}, {"district", "区县"},
                    {"address", "详细地址 *"}, {"building", "楼栋"}, {"floor", "楼层"}, {"room", "房间/作业区"}}) {
                // Only the detailed address allows 1000 characters; every other location field is
                // capped at 200.
                field(panel, location, item[0], item[1], "address".equals(item[0]) ? 1000 : 200, false);
            }
            // The limits are absolute values, so longitude accepts -180 to 180 and latitude
            // accepts -90 to 90.
            coordinate(panel, location, "longitude", "经度 *", 180);
            coordinate(panel, location, "latitude", "纬度 *", 90);
            // The choice is written straight into location, and the button label is read back from
            // it on the next rebuild.
            choice(panel, "坐标系 *", text(location, "coordinate_system"), new String[]{"WGS84", "GCJ02"},
                    value -> SiteProposalScreens.put(location, "coordinate_system", value));
            ui.add(panel, ui.text("请核对地址与坐标一致；手机 GPS 使用 WGS84，地图选点可能使用 GCJ02。",
                    13, Ui.MUTED));
            field(panel, doc, "reason", "提报说明（选填）", 4000, true);
            photos(panel, doc, "场地照片");

            ui.gap(panel, 12);
            ui.add(panel, ui.heading("采集场景与岗位", 17));
            JSONArray scenes = array(doc, "scenes");
            for (int i = 0; i < scenes.length(); i++) scene(scenes.optJSONObject(i), i);
            if (editable()) {
                // Passing null while busy gives the button no action.
                ui.add(panel, ui.button("添加场景", false, busy ? null : () -> {
                    // The cap is checked before adding, so the array never grows past 100 scenes
                    // through this button.
                    if (scenes.length() >= 100) {
                        notice("最多填写 100 个场景。");
                        return;
                    }
                    try {
                        scenes.put(SiteProposalDocument.newScene(task));
                        refresh();
                    } catch (JSONException ignored) {
                        notice("无法添加场景。");
                    }
                }));
            }

            // Offered after an upload whose result is unknown; the retry sends the same
            // PendingPhoto and therefore the same upload key.
            if (pendingPhoto != null) {
                ui.add(panel, ui.notice("照片上传尚未确认。重试会使用同一次上传标识。", Ui.AMBER, Ui.AMBER_BG));
                ui.add(panel, ui.button("重试照片上传", false, busy ? null : this::uploadPhoto));
                // Dropping the pending photo only forgets the local pick, while photo ids already
                // in the document stay as they are.
                ui.add(panel, ui.button("放弃本次照片选择", false, busy ? null : () -> {
                    pendingPhoto = null;
                    message = "已取消本次照片选择，原有照片保留。";
                    refresh();
                }));
            }
            // Shown only while the last save or action result is unconfirmed.
            if (uncertain) ui.add(panel, ui.button("核对服务端保存结果", false, busy ? null : this::verifySaved));
            if (editable()) {
                ui.add(panel, ui.button("提交审核", true, busy ? null : () -> {
                    // Validation runs before the confirmation dialog, and submissionIssue()
                    // returns an empty string when the document can be submitted.
                    if (!coordinatesValid()) return;
                    String issue = SiteProposalDocument.submissionIssue(doc);
                    if (!issue.isEmpty()) {
                        notice(issue);
                        return;
                    }
                    new AlertDialog.Builder(app)
                            .setTitle("提交场地提报？")
                            .setMessage("提交后由管理人员审核；审核期间不能编辑。")
                            .setNegativeButton("取消", null)
                            .setPositiveButton("提交", (ignored, which) -> save(true))
                            .show();
                }));
                // The editable branch returns here, so the withdraw and reload buttons below
                // appear only for proposals that can no longer be edited.
                app.showChild("场地提报", panel, ui.button("保存草稿", true, busy ? null : () -> save(false)));
                return;
            }
            // Withdrawal is offered only while the proposal is pending review.
            if ("PENDING".equals(text(model, "state"))) {
                ui.add(panel, ui.button("撤回并继续编辑", false, busy ? null : () ->
                        new AlertDialog.Builder(app)
                                .setTitle("撤回提报？")
                                .setMessage("撤回后可修改资料，修改完成后须重新提交。")
                                .setNegativeButton("取消", null)
                                .setPositiveButton("撤回", (ignored, which) -> action("withdraw"))
                                .show()));
            }
            ui.add(panel, ui.button("刷新审核结果", false, busy ? null : this::reload));
            app.showChild("提报详情", panel);
        }

        /**
         * Renders one scene card. A null entry is skipped without a card, but numbering follows
         * the array position, so the cards after it keep their index plus one.
         */
        void scene(JSONObject scene, int index) {
            if (scene == null) return;
            LinearLayout container = ui.card();
            ui.add(container, ui.heading("场景 " + (index + 1), 16));
            field(container, scene, "name", "场景名称 *", 200, false);
            String code = text(scene, "type_code");
            // The category button has an action only when the proposal is editable and idle.
            Button category = ui.button("业务场景分类：" + categoryName(code), false,
                    editable() && !busy ? () -> chooseCategory(scene) : null);
            ui.add(container, category);
            // The free-text explanation appears only for the OTHER category, and showCategories()
            // clears it when a listed category is picked.
            if ("OTHER".equals(code)) field(container, scene, "type_other", "其它分类说明 *", 4000, true);
            field(container, scene, "job_title", "采集岗位 *", 200, false);
            field(container, scene, "job_sop", "岗位 SOP", 4000, true);
            field(container, scene, "description", "场景说明", 4000, true);
            field(container, scene, "skill_other", "补充技能说明（选填）", 4000, true);
            // Skill selections cannot be edited here; the count tells the user they stay in the
            // document and are sent back on save.
            JSONArray skills = scene.optJSONArray("skill_version_ids");
            if (skills != null && skills.length() > 0) {
                ui.add(container, ui.text("已保留网页选择的 " + skills.length() + " 项技能。", 13, Ui.MUTED));
            }
            photos(container, scene, "场景照片");
            if (editable()) ui.add(container, ui.button("移除此场景", false, busy ? null : () ->
                    new AlertDialog.Builder(app)
                            .setTitle("移除场景 " + (index + 1) + "？")
                            .setMessage("保存草稿后生效；不会删除已上传的原照片。")
                            .setNegativeButton("取消", null)
                            .setPositiveButton("移除", (ignored, which) -> {
                                // Removes by the index captured when the card was drawn; refresh()
                                // then redraws every scene with new indexes.
                                array(doc, "scenes").remove(index);
                                refresh();
                            }).show()));
            ui.add(panel, container);
            ui.gap(panel, 10);
        }

        /**
         * Fetches the category options if none are cached, then opens the picker; a failed fetch
         * shows its message and leaves the scene unchanged.
         */
        void chooseCategory(JSONObject scene) {
            if (sceneOptions == null) {
                app.get("/v1/partner/business-options/scene_type", (response, failure) -> {
                    // Visibility is checked because the user may have left or switched accounts
                    // during the fetch.
                    if (!visible()) return;
                    JSONArray options = response == null ? null : response.optJSONArray("data");
                    if (failure != null || options == null) {
                        notice(failure == null ? "无法读取分类。" : failure);
                        return;
                    }
                    sceneOptions = options;
                    showCategories(scene);
                });
                return;
            }
            showCategories(scene);
        }

        /**
         * Lists selectable categories: enabled options that no other option names as its parent
         * and that sit at exactly the third level. "Other" is appended last. For example, with
         * five such leaves, choices 0 to 4 store a code and choice 5 stores OTHER.
         */
        void showCategories(JSONObject scene) {
            List<JSONObject> leaves = new ArrayList<>();
            List<String> labels = new ArrayList<>();
            for (int i = 0; i < sceneOptions.length(); i++) {
                JSONObject option = sceneOptions.optJSONObject(i);
                if (option == null || !option.optBoolean("enabled", true)) continue;
                boolean parent = false;
                // Children are searched among all options, including disabled ones, so an option
                // with only disabled children still counts as a parent and is left out.
                for (int j = 0; j < sceneOptions.length(); j++) {
                    parent |= text(option, "id").equals(text(sceneOptions.optJSONObject(j), "parent_id"));
                }
                if (parent || categoryDepth(option) != 3) continue;
                leaves.add(option);
                labels.add(categoryName(text(option, "code")));
            }
            labels.add("其它（填写具体说明）");
            new AlertDialog.Builder(app)
                    .setTitle("选择业务场景分类")
                    .setItems(labels.toArray(new String[0]), (ignored, which) -> {
                        put(scene, "type_code",
                                which == leaves.size() ? "OTHER" : text(leaves.get(which), "code"));
                        // Picking a listed category clears any earlier OTHER explanation, while
                        // picking OTHER keeps the text already typed.
                        if (which != leaves.size()) put(scene, "type_other", "");
                        refresh();
                    })
                    .setNegativeButton("取消", null)
                    .show();
        }

        /**
         * Draws view and remove buttons for each photo id in owner's "photos" array and, when
         * editable, an add button that picks an image and uploads it straight away.
         */
        void photos(LinearLayout container, JSONObject owner, String label) {
            JSONArray photos = array(owner, "photos");
            ui.add(container, ui.heading(label + "（JPG/PNG，每张不超过 5 MiB）", 14));
            for (int i = 0; i < photos.length(); i++) {
                String id = photos.optString(i);
                ui.add(container, ui.button("查看" + label + " " + (i + 1), false,
                        busy ? null : () -> preview(id)));
                // A copy of the loop index, because the lambda needs an effectively final value.
                int removeIndex = i;
                if (editable()) ui.add(container, ui.button("移除照片 " + (i + 1), false,
                        busy ? null : () -> {
                            photos.remove(removeIndex);
                            refresh();
                        }));
            }
            if (!editable()) return;
            // Adding is blocked while busy or while an earlier upload is unconfirmed, so at most
            // one PendingPhoto exists at a time.
            ui.add(container, ui.button("添加" + label, false, busy || pendingPhoto != null ? null : () -> {
                // The site document itself allows 100 photos and each scene allows 10.
                int maximum = owner == doc ? 100 : 10;
                if (photos.length() >= maximum) {
                    notice("照片数量已达上限。");
                    return;
                }
                app.chooseCollectorMedia("image/*", uri -> {
                    if (!visible()) return;
                    // Each new pick gets a fresh upload key through the two-argument PendingPhoto
                    // constructor.
                    pendingPhoto = new PendingPhoto(uri, owner);
                    uploadPhoto();
                });
            }));
        }

        /**
         * Uploads the pending photo with its stored key. On a confirmed id it appends that id to
         * the photos array of the JSON object the photo was picked for; otherwise it keeps the
         * photo pending for a retry.
         */
        void uploadPhoto() {
            if (busy || pendingPhoto == null) return;
            progress(true, "正在上传照片…");
            // Captured so the callback works on this upload even if pendingPhoto changes before it
            // returns.
            PendingPhoto photo = pendingPhoto;
            app.uploadSitePhoto(photo.uri, app.getContentResolver().getType(photo.uri), photo.key,
                    (response, failure) -> {
                        // Only the account is checked, so the photo id is still recorded if the
                        // screen was left; refresh() then redraws only if the editor is visible.
                        if (!owner.equals(app.account())) return;
                        JSONObject data = body(response);
                        String id = text(data, "id");
                        // The returned id must match the 8-4-4-4-12 hexadecimal UUID layout;
                        // anything else is treated as an unconfirmed upload.
                        if (failure == null && id.matches("[0-9a-fA-F]{8}(?:-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}")) {
                            JSONArray target = array(photo.target, "photos");
                            boolean exists = false;
                            // Prevents a duplicate entry when a retried upload with the same key
                            // returns an id that is already listed.
                            for (int index = 0; index < target.length(); index++) {
                                exists |= id.equals(target.optString(index));
                            }
                            if (!exists) target.put(id);
                            pendingPhoto = null;
                            // The id is only in the local document at this point; it reaches the
                            // proposal with the next saved draft.
                            success("照片已上传，请保存草稿将照片关联到提报。");
                        } else {
                            progress(false, "尚未确认照片上传结果。"
                                    + (failure == null ? "请重试。" : failure));
                        }
                    });
        }

        /**
         * Downloads the photo to a file, decodes a reduced bitmap and shows it in a dialog. The
         * downloaded file is deleted when the editor has gone, when decoding fails, or when the
         * dialog closes.
         */
        void preview(String id) {
            app.openSitePhoto("/v1/partner/site-attachments/"
                    + MainActivity.encode(id) + "/content", uri -> {
                File file = new File(uri.getPath());
                if (!visible()) {
                    file.delete();
                    return;
                }
                ImageView image = new ImageView(app);
                image.setContentDescription("场地或场景照片");
                image.setAdjustViewBounds(true);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first pass reads only the image size and allocates no pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                options.inSampleSize = 1;
                // Doubles the sample size until both sides fit within 1600 pixels. For example, a
                // 4000×3000 image stops at 4, which decodes to 1000×750.
                while (options.outWidth / options.inSampleSize > 1600
                        || options.outHeight / options.inSampleSize > 1600) options.inSampleSize *= 2;
                options.inJustDecodeBounds = false;
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                if (bitmap == null) {
                    file.delete();
                    notice("照片内容无法显示。");
                    return;
                }
                image.setImageBitmap(bitmap);
                LinearLayout wrapper = ui.column();
                wrapper.addView(image, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(320.0F)));
                AlertDialog dialog = new AlertDialog.Builder(app)
                        .setTitle("照片预览")
                        .setView(wrapper)
                        .setPositiveButton("关闭", null)
                        .create();
                dialog.setOnDismissListener(ignored -> {
                    // The drawable is cleared before recycling so the view never draws a recycled
                    // bitmap.
                    image.setImageDrawable(null);
                    bitmap.recycle();
                    file.delete();
                });
                dialog.show();
            }, this::notice);
        }

        /**
         * Saves doc by POST for a new proposal or PUT for an existing one, sending the idempotency
         * key and the model's version. On a confirmed save it either submits or reports success.
         */
        void save(boolean submit) {
            if (busy || !editable() || !coordinatesValid()) return;
            // Saving is blocked until the photo upload is settled, since its id may not be in the
            // document yet.
            if (pendingPhoto != null) {
                notice("请先确认照片上传结果。");
                return;
            }
            JSONObject body = new JSONObject();
            put(body, "document", doc);
            // The task link is sent only when creating; updates identify the proposal by the id in
            // the path.
            if (model == null && task != null) put(body, "task_item_team_id", text(task, "id"));
            String input = body.toString();
            // While a result is unconfirmed, only the identical body may be sent again, so the
            // retry reuses saveKey and cannot create a second proposal.
            if (uncertain && !savedInput.equals(input)) {
                notice("上次保存结果未确认。请先核对服务端，再提交修改。");
                return;
            }
            // A new idempotency key only when the request body changes.
            if (!input.equals(savedInput)) {
                savedInput = input;
                saveKey = UUID.randomUUID().toString();
            }
            progress(true, "正在保存草稿…");
            app.siteProposalRequest(model == null ? "POST" : "PUT",
                    model == null ? PROPOSALS : PROPOSALS + "/" + text(model, "id"), body,
                    saveKey, SiteProposalDocument.version(model), (response, failure) -> {
                        if (!owner.equals(app.account())) return;
                        JSONObject data = body(response);
                        // A response without an id is treated like a failure, because success
                        // cannot be confirmed.
                        if (failure != null || data == null || text(data, "id").isEmpty()) {
                            uncertain = true;
                            progress(false, "保存结果尚未确认，请重试原请求或核对服务端。"
                                    + (failure == null ? "" : failure));
                            return;
                        }
                        // accept() also clears savedInput, so the next edit and save get a new
                        // key.
                        accept(data);
                        uncertain = false;
                        // busy must be false before action(), because action() returns at once
                        // while busy.
                        busy = false;
                        if (submit) {
                            action("submit");
                        } else {
                            success("草稿已保存，可退出后从我的提报继续编辑。");
                        }
                    });
        }

        /**
         * Posts a submit or withdraw for the current model. The key is reused only when the same
         * action is repeated on the same version, so a retry after an unknown result stays
         * idempotent, while a new version or another action gets a fresh key.
         */
        void action(String name) {
            if (busy) return;
            JSONObject current = model;
            // Actions need a saved proposal; with no model nothing happens.
            if (current == null) return;
            String version = SiteProposalDocument.version(current);
            if (!name.equals(actionName) || !version.equals(actionVersion)) {
                actionName = name;
                actionVersion = version;
                actionKey = UUID.randomUUID().toString();
            }
            progress(true, "submit".equals(name) ? "正在提交审核…" : "正在撤回…");
            app.siteProposalRequest("POST", PROPOSALS + "/" + text(model, "id") + ":" + name,
                    new JSONObject(), actionKey, version, (response, failure) -> {
                        if (!owner.equals(app.account())) return;
                        JSONObject data = body(response);
                        if (failure != null || data == null) {
                            uncertain = true;
                            progress(false, "操作结果尚未确认，请刷新核对后重试。"
                                    + (failure == null ? "" : failure));
                            return;
                        }
                        accept(data);
                        uncertain = false;
                        success("submit".equals(name) ? "已提交审核，请等待审核结果。" : "已撤回，可以继续编辑。");
                    });
        }

        /**
         * For a saved proposal this offers a plain reload. For a new one it searches the task list
         * for this task's proposal_id, because an unconfirmed POST may still have created the
         * proposal.
         */
        void verifySaved() {
            if (model != null) {
                confirmReload();
                return;
            }
            app.get(TASKS, (response, failure) -> {
                if (!visible()) return;
                JSONArray data = response == null ? null : response.optJSONArray("data");
                if (failure != null || data == null) {
                    notice(failure == null ? "无法核对提报。" : failure);
                    return;
                }
                for (int i = 0; i < data.length(); i++) {
                    JSONObject item = data.optJSONObject(i);
                    if (!text(task, "id").equals(text(item, "id"))) continue;
                    String serverId = text(item, "proposal_id");
                    // A matching task without a proposal_id is skipped; if no task yields one, the
                    // loop ends in the "not found yet" notice.
                    if (serverId.isEmpty()) continue;
                    app.get(PROPOSALS + "/" + text(item, "proposal_id"), (proposalResponse, proposalFailure) -> {
                        if (!visible()) return;
                        JSONObject serverModel = body(proposalResponse);
                        if (proposalFailure != null || serverModel == null) {
                            notice(proposalFailure == null ? "无法读取保存结果。" : proposalFailure);
                            return;
                        }
                        new AlertDialog.Builder(app)
                                .setTitle("找到已保存提报")
                                .setMessage("载入服务端资料会替换当前尚未确认保存的内容。")
                                .setNegativeButton("保留当前内容", null)
                                .setPositiveButton("载入", (ignored, which) -> {
                                    // Loading replaces the local document, including edits that
                                    // were never confirmed, which is why the dialog asks first.
                                    accept(body(proposalResponse));
                                    uncertain = false;
                                    success("已载入服务端保存结果。");
                                }).show();
                    });
                    // Stops after the first matching task that has a proposal.
                    return;
                }
                notice("暂未查到已保存提报，可重试原保存请求；不会创建第二份相同任务明细的提报。");
            });
        }

        void confirmReload() {
            new AlertDialog.Builder(app)
                    .setTitle("重新读取服务端资料？")
                    .setMessage("当前未保存修改将被服务端已保存资料替换。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("重新读取", (ignored, which) -> reload())
                    .show();
        }

        /**
         * Re-reads the proposal with a plain GET that has no body, key or version, and replaces
         * the local state with the result.
         */
        void reload() {
            if (model == null || busy) return;
            progress(true, "正在读取最新结果…");
            app.siteProposalRequest("GET", PROPOSALS + "/" + text(model, "id"), null,
                    null, null, (response, failure) -> {
                        if (!owner.equals(app.account())) return;
                        JSONObject current = body(response);
                        if (failure != null || current == null) {
                            progress(false, failure == null ? "无法读取提报。" : failure);
                            return;
                        }
                        accept(current);
                        uncertain = false;
                        success("已刷新服务端结果。");
                    });
        }

        /**
         * Makes the server copy the new baseline: doc becomes a fresh copy, the saved body and raw
         * coordinate text are reset, and cleanDocument is updated so dirty() starts from false.
         */
        void accept(JSONObject data) {
            model = data;
            try {
                doc = SiteProposalDocument.copy(SiteProposalDocument.displayedDocument(data));
            } catch (JSONException e) {
                throw new IllegalArgumentException("服务端场地资料格式无效", e);
            }
            savedInput = "";
            coordinateInput.clear();
            cleanDocument = doc.toString();
        }

        /**
         * Only editable proposals can be dirty. Coordinate errors are checked on their own,
         * because invalid text never reaches doc and so would not show up in the document
         * comparison.
         */
        boolean dirty() {
            return editable() && (pendingPhoto != null || uncertain || !cleanDocument.equals(doc.toString())
                    || coordinateFields.stream().anyMatch(field -> field.getError() != null));
        }

        /**
         * True only for the same account, after show() has built the panel, while that panel is
         * attached.
         */
        boolean visible() {
            return owner.equals(app.account()) && panel != null && panel.isAttachedToWindow();
        }

        void refresh() {
            if (visible()) show();
        }

        /**
         * Sets the busy state and message together and redraws; while busy, show() draws the
         * message in the muted color.
         */
        void progress(boolean working, String text) {
            busy = working;
            message = text;
            messageColor = Ui.RED;
            refresh();
        }

        /**
         * Also clears busy, so each success ends the running request state.
         */
        void success(String text) {
            busy = false;
            message = text;
            messageColor = Ui.GREEN;
            refresh();
        }

        /**
         * Updates the status line in place instead of rebuilding, so the text and focus in the
         * input fields stay untouched; the message is also stored for the next rebuild.
         */
        void notice(String text) {
            message = text;
            messageColor = Ui.RED;
            if (visible() && status != null) {
                status.setTextColor(messageColor);
                status.setText(text);
            }
        }

        /**
         * Binds one text field to target[key]: the stored value fills it, and each edit writes the
         * full text back at once.
         */
        void field(LinearLayout container, JSONObject target, String key, String label, int maximum,
                   boolean multiline) {
            ui.gap(container, 6);
            ui.add(container, ui.heading(label, 14));
            EditText input = ui.field(label, (multiline ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0)
                    | InputType.TYPE_CLASS_TEXT);
            // The length filter also applies to text set in code, so a longer stored value appears
            // cut off on screen, and doc holds the cut text only once the field is edited.
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maximum)});
            input.setText(text(target, key));
            // Fields are read-only when the proposal cannot be edited or a request is running.
            input.setEnabled(editable() && !busy);
            input.setSingleLine(!multiline);
            // The watcher is attached after setText, so filling the field does not write back into
            // the target.
            watch(input, value -> SiteProposalScreens.put(target, key, value));
            ui.add(container, input);
        }

        /**
         * Binds a numeric field whose raw text is kept apart from the number stored in the
         * document, so invalid input can be shown and flagged without being saved.
         */
        void coordinate(LinearLayout container, JSONObject target, String key, String label, int limit) {
            ui.add(container, ui.heading(label, 14));
            EditText input = ui.field(label,
                    InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                            | InputType.TYPE_NUMBER_FLAG_SIGNED);
            // Text typed earlier wins over the stored number, so an invalid entry survives the
            // rebuild.
            input.setText(coordinateInput.getOrDefault(key, text(target, key)));
            input.setEnabled(editable() && !busy);
            input.setSingleLine(true);
            coordinateFields.add(input);
            // An empty field removes the key. A finite number within ±limit is stored as a number.
            // Anything else sets an error and leaves the earlier number in doc. With limit 90,
            // "-45.5" is stored, while "91" or "NaN" is flagged.
            Consumer<String> sync = value -> {
                coordinateInput.put(key, value);
                String trimmed = value.trim();
                if (trimmed.isEmpty()) {
                    target.remove(key);
                    input.setError(null);
                    return;
                }
                try {
                    double number = Double.parseDouble(trimmed);
                    if (!Double.isFinite(number) || Math.abs(number) > limit) {
                        throw new NumberFormatException();
                    }
                    SiteProposalScreens.put(target, key, number);
                    input.setError(null);
                } catch (NumberFormatException ignored) {
                    input.setError("请填写 -" + limit + " 到 " + limit + " 的数字");
                }
            };
            // Runs once on the initial text so a restored invalid entry shows its error again
            // right after the rebuild.
            sync.accept(input.getText().toString());
            watch(input, sync);
            ui.add(container, input);
        }

        /**
         * Focuses the first coordinate field that has an error and returns false; save and submit
         * both stop on it.
         */
        boolean coordinatesValid() {
            for (EditText input : coordinateFields) {
                if (input.getError() != null) {
                    input.requestFocus();
                    notice("请先修正经纬度，再保存。");
                    return false;
                }
            }
            return true;
        }

        void choice(LinearLayout container, String label, String current, String[] values,
                    Consumer<String> consumer) {
            // An empty current value shows the "please choose" prompt in the label.
            String text = label + "：" + (current.isEmpty() ? "请选择" : current);
            ui.add(container, ui.button(text, false, editable() && !busy ? () ->
                    new AlertDialog.Builder(app)
                            .setTitle(label)
                            .setItems(values, (ignored, which) -> {
                                consumer.accept(values[which]);
                                refresh();
                            }).setNegativeButton("取消", null).show() : null));
        }
    }

    private void problem(LinearLayout panel, String message) {
        ui.add(panel, ui.notice(message, Ui.RED, Ui.RED_BG));
    }

    /**
     * Unwraps the "data" object of a response and returns null when either is missing.
     */
    private static JSONObject body(JSONObject response) {
        JSONObject data = response == null ? null : response.optJSONObject("data");
        // PortalApi keeps the ETag at the top level; SiteProposalDocument.version reads it here.
        if (data != null && response.has("etag")) {
            try {
                data.put("etag", response.getString("etag"));
            } catch (JSONException e) {
                // Converts a JSONException into an unchecked exception.
                throw new IllegalStateException(e);
            }
        }
        return data;
    }

    /**
     * Shared lookups: text() and array() delegate to SiteProposalDocument, and array() and put()
     * rethrow JSONException unchecked so that lambdas can call them.
     */
    private static String text(JSONObject item, String key) {
        return SiteProposalDocument.text(item, key);
    }

    private static JSONArray array(JSONObject item, String key) {
        try {
            return SiteProposalDocument.array(item, key);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static void put(JSONObject item, String key, Object value) {
        try {
            item.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Only onTextChanged is used; it passes the whole current text on every change, not just the
     * changed range.
     */
    private static void watch(EditText input, Consumer<String> consumer) {
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence value, int start, int before, int count) {
                consumer.accept(value.toString());
            }

            @Override
            public void afterTextChanged(Editable value) {
            }
        });
    }

    /**
     * Builds a name path such as "A / B / C" by following parent_id up to three names. An empty
     * code gives "please choose", OTHER gives "other", and a code missing from the options, or
     * options not yet loaded, gives a label that shows the raw code.
     */
    private String categoryName(String code) {
        if (code.isEmpty()) return "请选择";
        if ("OTHER".equals(code)) return "其它";
        if (sceneOptions != null) for (int i = 0; i < sceneOptions.length(); i++) {
            JSONObject option = sceneOptions.optJSONObject(i);
            if (!code.equals(text(option, "code"))) continue;
            List<String> path = new ArrayList<>();
            // The three-name cap also ends the walk if parent links form a loop.
            while (option != null && path.size() < 3) {
                path.add(0, text(option, "name"));
                String parentId = text(option, "parent_id");
                option = null;
                // There is no break, so when several options share a parent id, the last one wins.
                for (int j = 0; j < sceneOptions.length(); j++) {
                    if (parentId.equals(text(sceneOptions.optJSONObject(j), "id"))) {
                        option = sceneOptions.optJSONObject(j);
                    }
                }
            }
            return String.join(" / ", path);
        }
        return "任务指定分类（" + code + "）";
    }
    /**
     * Counts levels from an option up to its root: a root gives 1 and a grandchild gives 3. A
     * parent_id that matches no option gives 0, and the walk stops once the count reaches 4, so
     * deeper options also return 4.
     */
    private int categoryDepth(JSONObject option) {
        int count = 1;
        String parentId = text(option, "parent_id");
        while (!parentId.isEmpty() && count <= 3) {
            JSONObject parent = null;
            for (int i = 0; i < sceneOptions.length(); i++) {
                JSONObject item = sceneOptions.optJSONObject(i);
                if (parentId.equals(text(item, "id"))) {
                    parent = item;
                    break;
                }
            }
            if (parent == null) return 0;
            parentId = text(parent, "parent_id");
            count++;
        }
        return count;
    }

    /**
     * Maps the five known proposal and review states to labels; any other value, including empty,
     * gets the "state to be confirmed" label.
     */
    private static String state(String value) {
        switch (value) {
            case "DRAFT":
                return "草稿";
            case "PENDING":
                return "待审核";
            case "APPROVED":
                return "已通过";
            case "REJECTED":
                return "已拒绝";
            case "CHANGES_REQUESTED":
                return "退回补充";
            default:
                return "状态待确认";
        }
    }

    /**
     * Parses an ISO date-time with an offset and shows it in Asia/Shanghai time to the minute;
     * empty or unparsable input gives "not provided".
     */
    private static String time(String value) {
        try {
            return OffsetDateTime.parse(value).atZoneSameInstant(ZoneId.of("Asia/Shanghai"))
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
        } catch (Exception ignored) {
            return "未提供";
        }
    }

    /**
     * Negative input means the value is missing. Seconds are dropped, so 5,400,000 ms shows as 1
     * hour 30 minutes.
     */
    private static String duration(long milliseconds) {
        if (milliseconds < 0) return "未提供";
        return (milliseconds / 3_600_000) + " 小时 " + (milliseconds / 60_000 % 60) + " 分";
    }

    /**
     * A picked photo: its URI, the JSON object whose "photos" array should receive the id, and the
     * upload idempotency key. The two-argument constructor makes a new key, and retries reuse the
     * record and so reuse the key.
     */
    private record PendingPhoto(Uri uri, JSONObject target, String key) {
        PendingPhoto(Uri uri, JSONObject target) {
            this(uri, target, UUID.randomUUID().toString());
        }
    }
}

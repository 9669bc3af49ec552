/*
 * Builds the app's secondary screens: upload lists and upload details, the device model catalogue
 * and the device connection pages, team custody lists, the profile, settings and help pages, and a
 * leader workbench for account requests. Each screen fills the column of a Page using shared
 * helpers such as add, row, kv, card, heading and icon, then hands it to Host.openSecondary. Data
 * comes through Host.get and Host.post callbacks, which carry either a JSON body or an error
 * string. Paged lists go through list and load, which append 25-row pages and offer a load-more
 * button driven by meta.total_pages. Device pages read and drive the connection and Bluetooth
 * provisioning objects that the host supplies, listen to them only while their views are attached,
 * and rebuild their views from each snapshot.
 */
package cn.ixnofen.android;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the activity, the host and one Ui helper. Callers reach this class through devices, mine,
 * workbench and bindingConnection. Every other method is private and moves between screens or
 * builds views for them.
 */
final class SecondaryScreens {
    /**
     * Icons that icon() draws as strokes on a 24-unit grid. Each constant has its own drawing case
     * there; a constant without a case falls to the default case and draws nothing.
     */
    private enum Symbol { SEARCH, ARROW, CLIPBOARD, PERSON, DEVICE, SETTINGS, INFO }

    /**
     * Receives the trimmed text of a search bar. search() uses it to reload its results list, and
     * TeamCustodyList passes its reload method.
     */
    private interface SearchAction { void search(String query); }
    /**
     * Receives the index of the tapped tab in a choices bar. It is called after every tab has been
     * restyled, and it is called again even when the tapped tab was already selected.
     */
    private interface ChoiceAction { void choose(int index); }
    /**
     * Adds the views for one JSON row. content is the same items column for every page of a list,
     * so a renderer can use its child count to tell whether a row is the first one shown.
     */
    private interface RowRenderer { void show(LinearLayout content, JSONObject object); }
    /**
     * Result of a host request. Callers treat a non-null error as failure and otherwise read body,
     * which can still lack the fields they expect, so each caller checks for data itself.
     */
    interface Callback { void done(JSONObject body, String error); }

    /**
     * Services the screens need from the hosting activity: identity and navigation, the shared
     * connection and provisioning objects, and get and post calls by API path. The five-argument
     * post also takes an idempotency key and an If-Match value. renderRequest passes both;
     * openRequestForm passes null for ifMatch.
     */
    interface Host {
        JSONObject identity();
        String assignmentId();
        void openCollectors();
        EgoUsbConnection egoUsbConnection();
        EgoBleProvisioning egoBleProvisioning();
        void discoverEgoBluetooth(android.view.View feedbackAnchor);
        void getPhoneWifiOptions(android.view.View feedbackAnchor, java.util.function.Consumer<java.util.List<String>> done);
        void openSecondary(String title, android.view.View view);
        void get(String path, Callback callback);
        void post(String path, JSONObject body, Callback callback);
        void post(String path, JSONObject body, String idempotencyKey, String ifMatch, Callback callback);
        void logout();
        void refreshScreen();
    }

    /**
     * Short aliases for the Ui palette, used throughout this class.
     */
    private static final int PRIMARY = Ui.BRAND;
    private static final int TEXT = Ui.INK;
    private static final int MUTED = Ui.MUTED;
    private static final int BORDER = Ui.LINE;
    private static final int SURFACE = Ui.CANVAS;
    private static final int TONE = Ui.TINT;
    private static final int ERROR = Ui.RED;
    /**
     * API list paths. list and load add page and limit to them, queried adds q, and
     * TeamCustodyList adds state, q, page and limit to CUSTODIES.
     */
    private static final String REQUESTS = "/v1/partner/requests";
    private static final String ACCOUNTS = "/v1/partner/team/accounts";
    private static final String SUBMISSIONS = "/v1/partner/me/execution-recordings";
    private static final String CUSTODIES = "/v1/partner/team/custodies";
    private static final String DEVICE_MODELS = "/v1/collection-client/device-models";
    /**
     * Rows requested per page by load and by TeamCustodyList.loadPage.
     */
    private static final int PAGE_SIZE = 25;
    /**
     * Used by time() after the value has been converted to Asia/Shanghai.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter
        .ofPattern("yyyy-MM-dd HH:mm:ss", Locale.CHINA);

    private final MainActivity activity;
    private final Host host;
    private final Ui ui;
    /**
     * Filters of the personal upload list. They live on this object rather than on a page, so a
     * project, date or quality filter chosen earlier still applies when the list is opened again.
     * The keyword is reset on reopening, because each opening starts with an empty search.
     */
    private OutcomeFilters uploadFilters = OutcomeFilters.EMPTY;

    SecondaryScreens(MainActivity activity, Host host) {
        this.activity = activity;
        this.host = host;
        // One Ui helper per instance, built on the activity, supplies the view styles and the dp
        // conversion for every screen.
        ui = new Ui(activity);
    }

    /**
     * Shows the personal upload list or, for leaders only, the team upload list. A non-leader who
     * asks for the team list gets no screen at all.
     */
    private void openUploads(boolean team) {
        if (team && !isLeader()) return;
        Page page = new Page();
        text(page.content, team
            ? "\u5f53\u524d\u56e2\u961f\u6388\u6743\u8303\u56f4\u5185\u7684\u63d0\u4ea4"
            : "\u672c\u8d26\u53f7\u63d0\u4ea4\u7684\u5f55\u5236\uff0c\u5b9e\u9645\u91c7\u96c6\u5458\u4e0e\u4e0a\u4f20\u4eba\u5206\u522b\u8bb0\u5f55",
            MUTED);
        // The filter bar sits above the search box and is attached only for the personal list.
        LinearLayout filterBar = column();
        if (!team) add(page.content, filterBar, 8);
        // OutcomeFilters.PATH is this list. The search bar's text is the filters' keyword: a search
        // sets it, the dialog opens with it and puts its own in the bar, and the line under the
        // button describes the filters the list was loaded with.
        JSONArray options = identity().optJSONArray("project_options");
        // project_options is preferred and project_details is the fallback. The same array goes to
        // the filter dialog and to description().
        JSONArray projects = options == null ? identity().optJSONArray("project_details") : options;
        // Line under the filter button. The path function below sets it each time the personal
        // list loads, so it always describes the filters of the last load.
        TextView active = label("", 14, MUTED);
        // The team list uses a plain q query. The personal list asks OutcomeFilters for its whole
        // path, so the project, date and quality filters travel with every search.
        EditText input = search(
            page.content,
            "\u641c\u7d22\u4efb\u52a1\u3001\u5f55\u5236\u540d\u79f0\u6216\u539f\u59cb\u5f55\u5236 ID",
            team ? queried("/v1/partner/team/execution-recordings") : query -> {
                // Keeps every filter except the keyword, which becomes the trimmed search text.
                // Because this happens inside the path function, the first automatic load with an
                // empty query also clears any keyword left over from an earlier visit.
                uploadFilters = new OutcomeFilters(uploadFilters.projectId(), query,
                    uploadFilters.from(), uploadFilters.through(), uploadFilters.qualityState());
                active.setText(uploadFilters.description(projects));
                return uploadFilters.path();
            },
            "\u6682\u65e0\u4e0a\u4f20\u8bb0\u5f55",
            (content, row) -> {
                // Wraps the card and its quality line in one column per row, so the line stays
                // under its own card.
                LinearLayout records = column();
                recordCard(
                    records,
                    first(
                        row,
                        "\u4e0a\u4f20\u8bb0\u5f55",
                        "recording_name",
                        "task_item_name",
                        "task_name"
                    ),
                    first(row, "\u8bbe\u5907\u672a\u8bb0\u5f55", "asset_code", "device_name", "device_key"),
                    time(row, "submitted_at") + " \u00B7 "
                        + duration(row, "original_duration_ms"),
                    "\u539F\u59CB\u5F55\u5236 ID " + str(row, "segment_id"),
                    submissionState(str(row, "state")),
                    "VERIFIED".equals(str(row, "state")),
                    () -> openUpload(row, team)
                );
                text(records, "\u673a\u5668\u8d28\u68c0 \u00B7 "
                    + qualityState(str(row, "raw_quality_state")), MUTED);
                // content is the shared items column, so a zero child count means the first row
                // across all loaded pages. That row gets no top margin; later rows get 12.
                add(content, records, content.getChildCount() == 0 ? 0 : 12);
            }
        );
        if (!team) {
            // A choice in the dialog stores the new filters first, then copies their keyword into
            // the bar and fires a search action.
            add(filterBar, button("\u7b5b\u9009", false, () -> uploadFilters.show(activity, projects, filters -> {
                uploadFilters = filters;
                input.setText(filters.query());
                // This goes through the editor listener set in searchBar. The listener hides the
                // keyboard and reloads through the path function above, the same way the search
                // button does.
                input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            })), 0);
            add(filterBar, active, 4);
        }
        open(team ? "\u56e2\u961f\u4e0a\u4f20" : "\u6211\u7684\u4e0a\u4f20", page);
    }

    /**
     * Opens a fresh detail page for a row of either upload list.
     */
    private void openUpload(JSONObject item, boolean team) { openUpload(item, team, null); }

    /** A retry passes the page already shown, and the detail loads again into it. */
    private void openUpload(JSONObject item, boolean team, Page shown) {
        // segmentId drives both the personal detail path and the identity check on the response.
        RecordingIdentity identity = new RecordingIdentity(str(item, "segment_id"));
        String segmentId = identity.segmentId();
        Page page = shown == null ? new Page() : shown;
        page.content.removeAllViews();
        // Without a segment ID there is no path to request, so the page explains the problem and
        // opens without any network call.
        if (segmentId.isEmpty()) {
            message(
                page.content,
                "\u5f55\u5236\u8be6\u60c5\u6682\u4e0d\u53ef\u7528",
                "\u672a\u53d6\u5f97\u6709\u6548\u7684\u539f\u59cb\u5f55\u5236 ID\uff0c\u8bf7\u5237\u65b0\u5217\u8868\u540e\u91cd\u8bd5\u3002"
            );
            open("\u4e0a\u4f20\u8be6\u60c5", page);
            return;
        }
        // A submission ID is sent only when it is a canonical UUID. Otherwise the detail is
        // requested by segment alone, and any submission in the reply is accepted.
        String requestedSubmissionId = uuid(str(item, "submission_id"));
        // base is kept apart from path because the clip grant requests further down are built on
        // it, without the submission_id query.
        String base = team
            ? "/v1/partner/team/execution-recordings/" + segmentId
            : identity.detailPath();
        String path = base;
        if (!requestedSubmissionId.isEmpty()) {
            path = withQuery(path, "submission_id", requestedSubmissionId);
        }
        // Placeholder spinner, removed when the reply arrives.
        add(page.content, new ProgressBar(activity), 12);
        host.get(path, (body, error) -> {
            // A reply for a page that has been closed is dropped instead of filling views nobody
            // sees.
            if (!page.content.isAttachedToWindow()) return;
            page.content.removeAllViews();
            JSONObject data = body == null ? null : body.optJSONObject("data");
            if (error != null || data == null) {
                // The retry passes this page, so the detail reloads in place without pushing
                // another screen.
                failure(page.content, "\u65e0\u6cd5\u8bfb\u53d6\u4e0a\u4f20\u8be6\u60c5", error, () -> openUpload(item, team, page));
                return;
            }
            // Rejects a reply for another recording, and, when a submission was requested, a reply
            // for another submission. Comparing through uuid() turns a malformed submission_id in
            // the reply into an empty string, which never equals a requested ID, so it counts as a
            // mismatch.
            if (!identity.matches(str(data, "segment_id"))
                || !(requestedSubmissionId.isEmpty()
                    || requestedSubmissionId.equals(uuid(str(data, "submission_id"))))) {
                message(
                    page.content,
                    "\u5f55\u5236\u8be6\u60c5\u6682\u4e0d\u53ef\u7528",
                    "\u8fd4\u56de\u7684\u5f55\u5236\u8eab\u4efd\u4e0e\u6240\u9009\u4e0a\u4f20\u8bb0\u5f55\u4e0d\u4e00\u81f4\uff0c\u8bf7\u5237\u65b0\u540e\u91cd\u8bd5\u3002"
                );
                return;
            }
            title(
                page.content,
                first(data, "\u91c7\u96c6\u5f55\u5236", "recording_name", "task_item_name", "task_name")
            );
            kv(
                page.content,
                "\u4e0a\u4f20\u72b6\u6001",
                submissionState(str(data, "state"))
            );
            kv(
                page.content,
                "\u673a\u5668\u8d28\u68c0",
                qualityState(str(data, "raw_quality_state"))
            );
            // The reason row appears only when the reply has one.
            String quality = str(data, "raw_quality_reason");
            if (!quality.isEmpty()) {
                kv(page.content, "\u95ee\u9898\u8bf4\u660e", quality);
            }
            kv(page.content, "\u9879\u76ee", first(data, "\u2014", "project_name"));
            kv(page.content, "\u91c7\u96c6\u4efb\u52a1", ExecutionItem.name(data));
            kv(page.content, "\u8bbe\u5907", first(
                data,
                "\u2014",
                "asset_code",
                "device_name",
                "device_key"
            ));
            kv(
                page.content,
                "\u5b9e\u9645\u91c7\u96c6\u5458",
                first(data, "\u91c7\u96c6\u4eba\u5f85\u6838\u5b9e", "collector_name")
            );
            kv(
                page.content,
                "\u4e0a\u4f20\u4eba",
                first(data, "\u2014", "uploader_name")
            );
            kv(
                page.content,
                "\u539f\u59cb\u65f6\u957f",
                OutcomePresentation.duration(data, "original_duration_ms")
            );
            kv(page.content, "\u63d0\u4ea4\u65f6\u95f4", time(data, "submitted_at"));
            kv(
                page.content,
                "\u63a5\u6536\u5b8c\u6210\u65f6\u95f4",
                OutcomePresentation.receivedAt(data)
            );
            // Tapping either ID row copies its value to the clipboard and shows a toast.
            row(
                page.content,
                "\u539f\u59cb\u5f55\u5236 ID",
                segmentId,
                () -> copy("\u539f\u59cb\u5f55\u5236 ID", segmentId)
            );
            String submissionId = str(data, "submission_id");
            if (!submissionId.isEmpty()) {
                row(
                    page.content,
                    "\u4e0a\u4f20\u8bb0\u5f55\u7f16\u53f7",
                    submissionId,
                    () -> copy("\u4e0a\u4f20\u8bb0\u5f55\u7f16\u53f7", submissionId)
                );
            }
            // Each outcome the detail carries opens the preview of its original footage. Grants
            // are read under this recording's path; an ETag other than the detail's, or a refusal
            // that says so, means the result changed since the detail was read.
            List<JSONObject> outcomes = new ArrayList<>();
            // Entries of outcomes that are not objects are skipped, so the ordinals below come
            // only from real objects.
            JSONArray clips = data.optJSONArray("outcomes");
            for (int k = 0; clips != null && k < clips.length(); k++) {
                if (clips.optJSONObject(k) != null) outcomes.add(clips.optJSONObject(k));
            }
            // Builds the grant path from base and the clip, adding one object_id parameter per
            // object in the given order. The reply is reduced to done's second argument: a
            // successful reply whose etag differs from the detail's, or an error starting with
            // RESULT_CHANGED, becomes exactly RESULT_CHANGED. Any other error passes through, and
            // a matching etag gives null. In the expression, && binds before || and the
            // conditional is applied last.
            OutcomeClipPlayer.PlanLoader plans = (clip, objectIds, done) -> {
                String grant = base + "/outcomes/" + clip + "/original-preview";
                for (String objectId : objectIds) grant = withQuery(grant, "object_id", objectId);
                // The detail's etag is read from the top level of the detail response, not from
                // data.
                host.get(grant, (reply, problem) -> done.done(reply, problem == null
                    && !str(reply, "etag").equals(str(body, "etag"))
                    || problem != null && problem.startsWith(OutcomeClipPlayer.RESULT_CHANGED) ? OutcomeClipPlayer.RESULT_CHANGED : problem));
            };
            // Each outcome gets a preview row. The player receives the whole list together with
            // the tapped ordinal, which optInt reads as 0 when it is missing.
            for (JSONObject outcome : outcomes) {
                int ordinal = outcome.optInt("ordinal");
                row(page.content, "\u4e0d\u5408\u683c\u7247\u6bb5 " + ordinal, "\u9884\u89c8\u539f\u7247",
                    () -> OutcomeClipPlayer.show(activity, outcomes, ordinal, plans));
            }
            message(
                page.content,
                "\u8be6\u7ec6\u8d28\u68c0\u8bf7\u5230\u7f51\u9875\u56e2\u961f\u540e\u53f0\u67e5\u770b",
                team
                    ? "\u6253\u5f00\u300c\u56e2\u961f\u5f55\u5236\u4e0e\u8d28\u68c0\u300d\uff0c\u53ef\u67e5\u770b\u5b8c\u6574\u68c0\u67e5\u9879\u548c\u95ee\u9898\u7247\u6bb5\u3002"
                    : "\u6253\u5f00\u300c\u6211\u7684\u5f55\u5236\u4e0e\u8d28\u68c0\u300d\uff0c\u53ef\u67e5\u770b\u5b8c\u6574\u68c0\u67e5\u9879\u548c\u95ee\u9898\u7247\u6bb5\u3002"
            );
        });
        // A retry reuses the page already on screen, so only the first call opens it.
        if (shown == null) open("\u4e0a\u4f20\u8be6\u60c5", page);
    }

    /**
     * Maps the upload state to its label. An unknown state, or an empty one from a row without a
     * state, gets the default label. Only VERIFIED also turns the list card's chip green;
     * openUploads decides that.
     */
    private static String submissionState(String state) {
        switch (state) {
            case "VERIFIED":
                return "\u4e0a\u4f20\u5b8c\u6210";
            case "FAILED":
                return "\u4e0a\u4f20\u5931\u8d25";
            case "EXPIRED":
                return "\u63d0\u4ea4\u5df2\u8fc7\u671f";
            case "ABORTED":
                return "\u63d0\u4ea4\u5df2\u7ec8\u6b62";
            case "VERIFYING":
                return "\u6b63\u5728\u786e\u8ba4\u4e0a\u4f20\u7ed3\u679c";
            case "UPLOADING":
                return "\u4e0a\u4f20\u4e2d";
            case "DUPLICATE":
                return "\u91cd\u590d\u63d0\u4ea4";
            default:
                return "\u4e0a\u4f20\u72b6\u6001\u5f85\u786e\u8ba4";
        }
    }

    private static String qualityState(String value) {
        return ExecutionItem.qualityLabel(value);
    }

    /**
     * Device tab content: the connected device, if there is one, above the model catalogue.
     */
    View devices(Runnable refresh) {
        Page page = new Page();
        showConnectionModels(page.content);
        return page.root;
    }

    /**
     * Fills root with a live section for the connected device, then a heading and the server's
     * model list, split into two groups.
     */
    private void showConnectionModels(LinearLayout root) {
        EgoUsbConnection hardware = host.egoUsbConnection();
        LinearLayout connected = column();
        add(root, connected, 0);
        // The listener runs once now and again for each connection snapshot while root is
        // attached. It rebuilds only the connected section, so the model list below is not
        // reloaded.
        observeEgoUsb(root, state -> {
            connected.removeAllViews();
            EgoUsbConnection.Connected device = state.connected();
            // With no device connected, the section stays empty and takes no space.
            if (device == null) return;
            heading(connected, "\u5f53\u524d\u8bbe\u5907", 17, TEXT);
            add(
                connected,
                ui.listAction(
                    device.name(),
                    device.serial(),
                    this::openEgoConnection
                ),
                10
            );
            add(
                connected,
                ui.chip(
                    "\u5df2\u8fde\u63a5",
                    Ui.GREEN,
                    Ui.GREEN_BG
                ),
                6
            );
            ui.gap(connected, 18);
        });
        LinearLayout header = ui.row();
        ui.flexible(header, ui.heading("\u8bbe\u5907\u578b\u53f7", 18));
        add(root, header, 0);
        LinearLayout list = column();
        add(root, list, 8);
        // Two group columns collect supported and unsupported models. The renderer attaches both
        // to the list on the first row, so supported models always come first, whatever order the
        // server sends.
        LinearLayout supported = column();
        LinearLayout unsupported = column();
        list(list, DEVICE_MODELS, "\u6682\u65e0\u53ef\u7528\u8bbe\u5907\u578b\u53f7", (content, row) -> {
            if (content.getChildCount() == 0) {
                add(content, supported, 0);
                add(content, unsupported, 0);
            }
            String model = str(row, "model_code");
            // isSupported also receives hardware.isAvailable(), so a model's group can depend on
            // that as well as on its code.
            boolean activeSupported = DeviceEntryPresentation.isSupported(
                model,
                hardware.isAvailable()
            );
            LinearLayout target = activeSupported ? supported : unsupported;
            // Each group gets its heading together with its first card, so an empty group shows
            // nothing.
            if (target.getChildCount() == 0) {
                heading(
                    target,
                    activeSupported ? "\u5df2\u5f00\u653e\u624b\u673a\u8fde\u63a5" : "\u6682\u672a\u5f00\u653e\u624b\u673a\u8fde\u63a5",
                    14,
                    activeSupported ? Ui.GREEN : Ui.AMBER
                );
            }
            LinearLayout modelCard = deviceModelCard(
                model,
                first(row, "\u91c7\u96c6\u8bbe\u5907", "name", "model_code"),
                activeSupported
            );
            modelCard.setOnClickListener(clicked -> {
                if (activeSupported) {
                    openEgoConnection(model);
                    return;
                }
                // fromCode returning null selects the message for a model with no known entry; a
                // known model gets the other message.
                new AlertDialog.Builder(activity)
                    .setTitle("\u6682\u672a\u5f00\u653e\u624b\u673a\u8fde\u63a5")
                    .setMessage(
                        SelvalixEgoModel.fromCode(model) == null
                            ? "\u6b64\u578b\u53f7\u6682\u4e0d\u652f\u6301\u624b\u673a\u8fde\u63a5\u3002\u53ef\u72ec\u7acb\u5f55\u5236\uff0c\u5e76\u901a\u8fc7\u684c\u9762\u7aef\u4e0a\u4f20\u3002"
                            : "\u5f53\u524d\u7248\u672c\u672a\u96c6\u6210\u8be5\u8bbe\u5907\u8fde\u63a5\u7ec4\u4ef6\u3002"
                    )
                    .setPositiveButton("\u77e5\u9053\u4e86", null)
                    .show();
            });
            add(target, modelCard, 10);
        }, () -> {
            supported.removeAllViews();
            unsupported.removeAllViews();
            ViewParent supportedParent = supported.getParent();
            if (supportedParent instanceof ViewGroup) {
                ((ViewGroup) supportedParent).removeView(supported);
            }
            ViewParent unsupportedParent = unsupported.getParent();
            if (unsupportedParent instanceof ViewGroup) {
                ((ViewGroup) unsupportedParent).removeView(unsupported);
            }
        });
    }

    /**
     * Card for one model: thumbnail, title, an optional name line, a state chip, and an arrow or
     * info icon. The title is the model code, or the name when the code is empty. The name line
     * appears only when it differs from a non-empty code.
     */
    private LinearLayout deviceModelCard(String model, String name, boolean supported) {
        LinearLayout card = ui.row();
        card.setPadding(dp(14), dp(14), dp(14), dp(14));
        ui.ripple(
            card,
            supported ? Ui.WHITE : -1295,
            12,
            supported ? BORDER : -1586286
        );
        card.addView(
            deviceThumbnail(model),
            new LinearLayout.LayoutParams(dp(68), dp(68))
        );
        ui.gap(card, 12);
        LinearLayout details = column();
        add(details, ui.heading(model.isEmpty() ? name : model, 16), 0);
        if (!model.isEmpty() && !model.equals(name)) {
            add(details, label(name, 13, MUTED), 4);
        }
        // Three chip texts: one for a missing code, one for supported and one for unsupported. A
        // missing code takes precedence even when supported is true, while the chip colors still
        // follow supported.
        String state = model.isEmpty()
            ? "\u578b\u53f7\u5f85\u786e\u8ba4"
            : supported ? "\u5df2\u5f00\u653e" : "\u6682\u672a\u5f00\u653e";
        TextView chip = ui.chip(
            state,
            supported ? Ui.GREEN : Ui.AMBER,
            supported ? Ui.GREEN_BG : -860233
        );
        LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        chipParams.topMargin = dp(7);
        details.addView(chip, chipParams);
        ui.flexible(card, details);
        card.addView(
            icon(supported ? Symbol.ARROW : Symbol.INFO, supported ? PRIMARY : Ui.AMBER),
            new LinearLayout.LayoutParams(dp(20), dp(20))
        );
        card.setFocusable(true);
        // Gives accessibility services the name, model and state together, since the child views
        // are not read one by one here.
        card.setContentDescription(
            name + "\uff0c" + model + "\uff0c" + state
        );
        return card;
    }

    /**
     * Opens the connection page for whichever model is connected. With nothing connected, it opens
     * with an empty model code.
     */
    private void openEgoConnection() {
        openEgoConnection("");
    }

    /**
     * Switching to another model while a device is connected needs confirmation, because the
     * current device must be disconnected first. In every other case the page opens directly.
     */
    private void openEgoConnection(String selectedModelCode) {
        EgoUsbConnection hardware = host.egoUsbConnection();
        EgoUsbConnection.Connected connected = hardware.snapshot().connected();
        if (connected != null
            && !selectedModelCode.isEmpty()
            && !selectedModelCode.equals(connected.modelCode())) {
            new AlertDialog.Builder(activity)
                .setTitle("\u66f4\u6362\u8fde\u63a5\u8bbe\u5907")
                .setMessage("\u7ee7\u7eed\u540e\u5c06\u65ad\u5f00\u5f53\u524d\u8bbe\u5907\uff0c\u518d\u8fde\u63a5\u6240\u9009\u578b\u53f7\u3002")
                .setNegativeButton("\u53d6\u6d88", null)
                .setPositiveButton("\u7ee7\u7eed\u8fde\u63a5", (dialog, which) -> {
                    // Checked again on confirm, because the connection may have started another
                    // operation while the dialog was open.
                    if (host.egoUsbConnection().snapshot().operation()
                        != EgoUsbConnection.Operation.IDLE) {
                        toast("\u8bbe\u5907\u6b63\u5728\u64cd\u4f5c\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
                        return;
                    }
                    // Resets provisioning, then disconnects, then builds the new page, in the same
                    // order confirmHardwareDisconnect uses.
                    host.egoBleProvisioning().reset();
                    host.egoUsbConnection().disconnect();
                    openHardwareConnection(selectedModelCode);
                })
                .show();
            return;
        }
        // Example: with model A connected and nothing selected, the page opens for A. When A is
        // selected, or nothing is connected, the selection is used as given.
        openHardwareConnection(
            selectedModelCode.isEmpty() && connected != null
                ? connected.modelCode()
                : selectedModelCode
        );
    }

    /**
     * The title reflects the connection at the moment of opening. Afterwards,
     * EgoConnectionPage.render keeps it current through activity.updateDevicePageTitle.
     */
    private void openHardwareConnection(String modelCode) {
        Page page = new Page();
        new EgoConnectionPage(page.content, null, modelCode, "");
        open(
            host.egoUsbConnection().snapshot().connected() == null
                ? "\u8fde\u63a5\u8bbe\u5907"
                : "\u8bbe\u5907\u8be6\u60c5",
            page
        );
    }

    /**
     * Embeddable connection view for choosing a device to bind. confirm receives the connected
     * device once its model matches modelCode and, when expectedSerial is non-empty, its serial
     * matches too. The device page title is left alone in this mode.
     */
    View bindingConnection(
        String modelCode,
        String expectedSerial,
        java.util.function.Consumer<EgoUsbConnection.Connected> confirm
    ) {
        LinearLayout root = column();
        new EgoConnectionPage(root, confirm, modelCode, expectedSerial);
        return root;
    }

    /**
     * Progress text for provisioning stages that render() has no case for. Any stage not listed
     * here gets the generic text.
     */
    private static String bluetoothProgress(EgoBleProvisioning.Stage stage) {
        switch (stage) {
            case SEARCHING: return "\u6b63\u5728\u641c\u7d22\u84dd\u7259\u8bbe\u5907\u2026";
            case OPENING: return "\u6b63\u5728\u8fde\u63a5\u84dd\u7259\u2026";
            case SCANNING_WIFI: return "\u6b63\u5728\u641c\u7d22 Wi-Fi\u2026";
            case CONFIGURING: return "\u6b63\u5728\u914d\u7f6e Wi-Fi\u2026";
            case READING_ADDRESS: return "\u6b63\u5728\u83b7\u53d6\u8bbe\u5907\u5730\u5740\u2026";
            default: return "\u6b63\u5728\u8fde\u63a5\u8bbe\u5907\u2026";
        }
    }

    /**
     * Asks for an IPv4 address, prefilled with lastAddress, and passes a valid one to connect. The
     * dialog is returned so the page can dismiss it when it is closed.
     */
    private AlertDialog openEgoIpConnection(
        String lastAddress,
        java.util.function.Consumer<String> connect
    ) {
        LinearLayout form = column();
        form.setPadding(dp(24), 0, dp(24), dp(12));
        EditText input = field(form, "\u8bbe\u5907 IP \u5730\u5740", 64, false);
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT
            | android.text.InputType.TYPE_TEXT_VARIATION_URI);
        input.setSingleLine(true);
        input.setHint("192.168.1.50");
        input.setText(lastAddress);
        // Puts the cursor after the remembered address so it can be edited straight away.
        input.setSelection(lastAddress.length());
        // The positive button gets a null listener here and a replacement after show(). The
        // replacement does not dismiss the dialog by itself, so an invalid address keeps the
        // dialog open with an error on the field.
        AlertDialog manual = new AlertDialog.Builder(activity)
            .setTitle("\u6309 IP \u8fde\u63a5")
            .setView(form)
            .setNegativeButton("\u53d6\u6d88", null)
            .setPositiveButton("\u8fde\u63a5", null)
            .show();
        manual.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(clicked -> {
            String address = input.getText().toString().trim();
            if (!isIpv4Address(address)) {
                input.setError("\u8bf7\u8f93\u5165\u6709\u6548\u7684 IPv4 \u5730\u5740");
                input.requestFocus();
                return;
            }
            manual.dismiss();
            // The dialog is dismissed before connect runs.
            connect.accept(address);
        });
        return manual;
    }

    private static boolean isIpv4Address(String value) {
        // The -1 limit keeps trailing empty parts, so 1.2.3.4. splits into five parts and fails.
        String[] parts = value.split("\\.", -1);
        if (parts.length != 4) return false;
        for (String part : parts) {
            // Each part must be a decimal from 0 to 255 without leading zeros. 01 fails the
            // pattern, 256 passes the pattern but fails the range check, and the three-digit cap
            // keeps parseInt from overflowing.
            if (!part.matches("0|[1-9][0-9]{0,2}")
                || Integer.parseInt(part) > 255) return false;
        }
        return true;
    }

    /**
     * Feeds snapshots of the shared connection to listener for as long as owner is attached.
     */
    private void observeEgoUsb(
        View owner,
        java.util.function.Consumer<EgoUsbConnection.Snapshot> listener
    ) {
        EgoUsbConnection hardware = host.egoUsbConnection();
        // The first snapshot is delivered at once, so the caller's views are filled before the
        // first attach.
        listener.accept(hardware.snapshot());
        // The listener is registered only while owner is attached. Once the page is closed it is
        // cleared and receives no further snapshots.
        owner.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {
                hardware.setListener(listener);
            }

            @Override public void onViewDetachedFromWindow(View view) {
                hardware.clearListener(listener);
            }
        });
    }

    /**
     * Drives one connection screen, either standalone (confirm is null) or for choosing a device
     * to bind. While controls is attached it listens to the connection and to Bluetooth
     * provisioning, and it rebuilds controls from both snapshots on every change. The open dialog,
     * the typed IP address and the Wi-Fi form are fields, so they survive those rebuilds.
     */
    private final class EgoConnectionPage {
        private final EgoUsbConnection ego = host.egoUsbConnection();
        private final EgoBleProvisioning bluetooth = host.egoBleProvisioning();
        /**
         * Both listeners are fields so the same objects can be passed to clearListener on detach.
         */
        private final java.util.function.Consumer<EgoUsbConnection.Snapshot> onConnection =
            this::connectionChanged;
        private final java.util.function.Consumer<EgoBleProvisioning.Snapshot> onBluetooth =
            state -> render();
        private final LinearLayout controls;
        private final java.util.function.Consumer<EgoUsbConnection.Connected> confirm;
        private final String modelCode;
        private final String expectedSerial;
        /**
         * Whichever dialog this page opened last. It is dismissed on detach.
         */
        private AlertDialog dialog;
        /**
         * Last address that passed validation, offered again the next time the IP dialog opens.
         */
        private String manualAddress = "";
        /**
         * Kept across rebuilds so the picked network and the typed password survive each snapshot.
         * It is discarded, with its password cleared, when the device selection goes away or a
         * device connects.
         */
        private WifiForm wifiForm;
        /**
         * Stops connectionChanged from calling selectModel again if selectModel reports its change
         * to the listener before returning.
         */
        private boolean selectingModel;

        EgoConnectionPage(
            LinearLayout controls,
            java.util.function.Consumer<EgoUsbConnection.Connected> confirm,
            String modelCode,
            String expectedSerial
        ) {
            this.controls = controls;
            this.confirm = confirm;
            this.modelCode = modelCode;
            this.expectedSerial = expectedSerial;
            // Nothing is listened to until the view is attached; render() on attach draws the
            // first state.
            controls.addOnAttachStateChangeListener(
                new View.OnAttachStateChangeListener() {
                    @Override public void onViewAttachedToWindow(View view) {
                        bluetooth.setListener(onBluetooth);
                        ego.setListener(onConnection);
                        render();
                    }

                    // Leaving the page dismisses its dialog, drops the Wi-Fi form and its
                    // password, and resets provisioning.
                    @Override public void onViewDetachedFromWindow(View view) {
                        bluetooth.clearListener(onBluetooth);
                        ego.clearListener(onConnection);
                        if (dialog != null) dialog.dismiss();
                        discardWifiForm();
                        bluetooth.reset();
                    }
                }
            );
        }

        /**
         * When nothing is connected and no operation runs, points the connection at this page's
         * model if a different one is selected, then redraws. Example: a page for model B while
         * the connection still has A selected calls selectModel(B) once.
         */
        private void connectionChanged(EgoUsbConnection.Snapshot state) {
            if (!selectingModel
                && state.connected() == null
                && state.operation() == EgoUsbConnection.Operation.IDLE
                && !modelCode.equals(ego.selectedModelCode())) {
                selectingModel = true;
                ego.selectModel(modelCode);
                selectingModel = false;
            }
            render();
        }

        private void render() {
            // Nothing is drawn while detached; attaching calls render again.
            if (!controls.isAttachedToWindow()) return;
            EgoUsbConnection.Snapshot state = ego.snapshot();
            EgoBleProvisioning.Snapshot deviceFlow = bluetooth.snapshot();
            controls.removeAllViews();
            // A form for a device that is no longer selected, and any form once a device is
            // connected, is dropped along with its password.
            if (deviceFlow.selectedId().isEmpty()
                || state.connected() != null) discardWifiForm();
            // Only the standalone page owns the device page title; in binding mode the embedding
            // screen keeps its own.
            if (confirm == null) {
                activity.updateDevicePageTitle(
                    state.connected() != null
                        ? "\u8bbe\u5907\u8be6\u60c5"
                        : deviceFlow.stage() == EgoBleProvisioning.Stage.WIFI
                            ? "\u8bbe\u5907\u8054\u7f51"
                            : "\u8fde\u63a5\u8bbe\u5907"
                );
            }
            // A connected device replaces the whole search and provisioning view.
            if (state.connected() != null) {
                renderConnected(state);
                return;
            }
            // An unknown code gives null, which shows a generic title and no name line.
            SelvalixEgoModel selectedModel = SelvalixEgoModel.fromCode(modelCode);
            LinearLayout header = ui.row();
            header.addView(
                deviceThumbnail(modelCode),
                new LinearLayout.LayoutParams(dp(56), dp(56))
            );
            ui.gap(header, 12);
            LinearLayout title = column();
            add(title, ui.heading(
                selectedModel == null ? "\u91c7\u96c6\u8bbe\u5907" : selectedModel.code,
                16
            ), 0);
            if (selectedModel != null) {
                add(title, label(selectedModel.name, 13, MUTED), 4);
            }
            ui.flexible(header, title);
            header.addView(
                ui.iconButton(
                    Ui.Icon.HELP,
                    "\u8fde\u63a5\u5e2e\u52a9",
                    () -> new AlertDialog.Builder(activity)
                        .setTitle("\u8fde\u63a5\u5e2e\u52a9")
                        .setMessage(
                            "\u84dd\u7259\u7528\u4e8e\u53d1\u73b0\u8bbe\u5907\u548c\u914d\u7f6e Wi-Fi\uff0c\u5b9e\u65f6\u753b\u9762\u901a\u8fc7\u7f51\u7edc\u4f20\u8f93\u3002\u8bbe\u5907\u5df2\u8054\u7f51\u65f6\uff0c\u53ef\u4f7f\u7528"
                                + "\u66f4\u591a\u8fde\u63a5\u65b9\u5f0f\u4e2d\u7684\u6309 IP \u8fde\u63a5\u3002"
                        )
                        .setPositiveButton("\u77e5\u9053\u4e86", null)
                        .show(),
                    MUTED
                ),
                new LinearLayout.LayoutParams(dp(48), dp(48))
            );
            add(controls, header, 0);
            // The checks run in order: no connection component, an operation in progress, no
            // Bluetooth component, then the provisioning stage. The first two return early. The
            // third check and the stage cases fall through to the further-options check at the
            // end.
            if (!ego.isAvailable()) {
                renderNotice("\u5f53\u524d\u7248\u672c\u672a\u96c6\u6210\u8be5\u8bbe\u5907\u8fde\u63a5\u7ec4\u4ef6\u3002");
                return;
            } else if (state.operation() != EgoUsbConnection.Operation.IDLE) {
                renderProgress("\u6b63\u5728\u8fde\u63a5\u2026");
                return;
            } else if (!bluetooth.isAvailable()) {
                renderNotice(
                    "\u5f53\u524d\u7248\u672c\u672a\u96c6\u6210\u84dd\u7259\u914d\u7f51\u7ec4\u4ef6\uff0c\u53ef\u6309 IP \u8fde\u63a5\u5df2\u8054\u7f51\u7684\u8bbe\u5907\u3002"
                );
                // The connection's own message, if any, follows the fixed notice; renderNotice
                // skips an empty one.
                renderNotice(state.message());
            } else {
                switch (deviceFlow.stage()) {
                    case IDLE:
                        // Provisioning's message takes precedence over the connection's when both
                        // exist.
                        renderNotice(
                            deviceFlow.message().isEmpty()
                                ? state.message()
                                : deviceFlow.message()
                        );
                        // The header text depends on whether any candidates have been found yet.
                        if (deviceFlow.devices().isEmpty()) {
                            heading(controls, "\u8fde\u63a5\u4f60\u7684\u8bbe\u5907", 20, TEXT);
                            add(controls, label("\u5f00\u542f\u8bbe\u5907\u4e0e\u624b\u673a\u84dd\u7259", 13, MUTED), 6);
                        } else {
                            heading(controls, "\u9644\u8fd1\u8bbe\u5907", 17, TEXT);
                        }
                        for (EgoBleProvisioning.Candidate candidate : deviceFlow.devices()) {
                            renderBluetoothDevice(candidate);
                        }
                        // The button is primary only before the first result. The search runs
                        // through the host, which receives controls as the anchor for its
                        // feedback.
                        add(
                            controls,
                            ui.button(
                                deviceFlow.devices().isEmpty()
                                    ? "\u641c\u7d22\u8bbe\u5907"
                                    : "\u91cd\u65b0\u641c\u7d22",
                                deviceFlow.devices().isEmpty(),
                                () -> host.discoverEgoBluetooth(controls)
                            ),
                            16
                        );
                        break;
                    case SEARCHING:
                        renderProgress("\u6b63\u5728\u641c\u7d22\u2026");
                        add(
                            controls,
                            ui.button("\u505c\u6b62\u641c\u7d22", false, bluetooth::reset),
                            16
                        );
                        break;
                    case WIFI:
                        renderWifi(deviceFlow);
                        break;
                    case READY:
                        // Here READY means idle with no device, since both other cases returned
                        // earlier. An empty connection message shows progress. A non-empty one is
                        // shown together with a retry that calls connectByIp with the address
                        // provisioning holds.
                        if (state.message().isEmpty()) {
                            renderProgress("\u6b63\u5728\u8fde\u63a5\u2026");
                        } else {
                            renderNotice(state.message());
                            add(
                                controls,
                                ui.button(
                                    "\u91cd\u8bd5\u8fde\u63a5",
                                    true,
                                    () -> ego.connectByIp(deviceFlow.address())
                                ),
                                14
                            );
                        }
                        break;
                    default:
                        // Each remaining stage shows provisioning's message if it has one,
                        // otherwise bluetoothProgress's text for that stage.
                        renderProgress(
                            deviceFlow.message().isEmpty()
                                ? bluetoothProgress(deviceFlow.stage())
                                : deviceFlow.message()
                        );
                        break;
                }
            }
            // The further-options button appears when Bluetooth is unavailable, in the idle stage,
            // or in READY with a connection message.
            if (!bluetooth.isAvailable()
                || (deviceFlow.stage() == EgoBleProvisioning.Stage.IDLE
                    || (deviceFlow.stage() == EgoBleProvisioning.Stage.READY
                        && !state.message().isEmpty()))) {
                add(
                    controls,
                    ui.button(
                        "\u66f4\u591a\u8fde\u63a5\u65b9\u5f0f",
                        false,
                        () -> {
                            // The chooser and then the IP dialog are stored in dialog in turn, so
                            // detaching dismisses whichever one is open.
                            dialog = new AlertDialog.Builder(activity)
                                .setTitle("\u66f4\u591a\u8fde\u63a5\u65b9\u5f0f")
                                .setItems(
                                    new String[]{"\u6309 IP \u8fde\u63a5"},
                                    (picked, which) -> {
                                        // Choosing an IP connection abandons any Bluetooth flow
                                        // first, dropping the Wi-Fi form and its password.
                                        discardWifiForm();
                                        bluetooth.reset();
                                        dialog = openEgoIpConnection(
                                            manualAddress,
                                            address -> {
                                                // The address is stored only after it has passed
                                                // validation in the dialog.
                                                manualAddress = address;
                                                ego.connectByIp(address);
                                            }
                                        );
                                    }
                                )
                                .setNegativeButton("\u53d6\u6d88", null)
                                .show();
                        }
                    ),
                    18
                );
            }
        }

        /**
         * Shows the connected device's identity and details. The actions below them depend on
         * whether the page is standalone or choosing a device to bind, and most are enabled only
         * while no operation is running.
         */
        private void renderConnected(EgoUsbConnection.Snapshot state) {
            EgoUsbConnection.Connected connected = state.connected();
            boolean idle = state.operation() == EgoUsbConnection.Operation.IDLE;
            LinearLayout identity = ui.row();
            identity.setPadding(dp(12), dp(10), dp(12), dp(10));
            identity.setBackground(ui.shape(SURFACE, 14, 0));
            identity.addView(
                deviceThumbnail(connected.modelCode()),
                new LinearLayout.LayoutParams(dp(72), dp(60))
            );
            ui.gap(identity, 12);
            LinearLayout text = column();
            add(text, ui.heading(connected.name(), 17), 0);
            TextView chip = ui.chip(
                "\u5DF2\u8FDE\u63A5",
                Ui.GREEN,
                Ui.GREEN_BG
            );
            LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            );
            chipParams.topMargin = dp(5);
            text.addView(chip, chipParams);
            ui.flexible(identity, text);
            add(controls, identity, 0);
            // Standalone page only: preview and settings get a null action while an operation is
            // running.
            if (confirm == null) {
                add(
                    controls,
                    ui.listAction(
                        "\u5b9e\u65f6\u753b\u9762",
                        "\u67e5\u770b\u5f53\u524d\u6444\u50cf\u5934\u753b\u9762",
                        idle ? () -> activity.openDevicePreview(connected) : null
                    ),
                    14
                );
                add(
                    controls,
                    ui.listAction(
                        "\u8bbe\u5907\u8bbe\u7f6e",
                        "\u7f51\u7edc\u8fde\u63a5\u4e0e\u8bbe\u5907\u4fe1\u606f",
                        idle ? () -> openHardwareSettings(connected) : null
                    ),
                    10
                );
            }
            LinearLayout details = ui.card();
            kv(details, "\u8bbe\u5907\u578b\u53f7", connected.modelCode());
            kv(details, "\u5e8f\u5217\u53f7", connected.serial());
            kv(details, "\u56fa\u4ef6\u7248\u672c", connected.firmware().isEmpty()
                ? "\u672a\u83b7\u53d6" : connected.firmware());
            // The network rows appear only for a device with an IP address.
            if (!connected.address().isEmpty()) {
                kv(details, "\u8fde\u63a5\u65b9\u5f0f", "\u7f51\u7edc");
                kv(details, "\u8bbe\u5907 IP", connected.address());
            }
            add(controls, details, 12);
            // The standalone page ends here; binding mode continues below.
            if (confirm == null) {
                if (!idle) renderProgress("\u6b63\u5728\u5904\u7406\u8bbe\u5907\u64cd\u4f5c\u2026");
                add(
                    controls,
                    ui.button(
                        idle ? "\u65ad\u5f00\u8bbe\u5907\u8fde\u63a5" : "\u8bf7\u7a0d\u5019",
                        false,
                        idle ? () -> confirmHardwareDisconnect(connected) : null
                    ),
                    14
                );
                return;
            }
            // Binding mode shows the connection message, then a mismatch notice, then the three
            // actions.
            renderNotice(state.message());
            // Example: binding model A with no expected serial accepts any connected A. With
            // expected serial S, an A with another serial shows the reconnect notice and disables
            // both the use and preview actions.
            boolean correctModel = modelCode.equals(connected.modelCode());
            boolean correctSerial = expectedSerial.isEmpty()
                || expectedSerial.equals(connected.serial());
            if (!correctModel) {
                renderNotice(
                    "\u672c\u6b21\u9009\u62e9\u7684\u578b\u53f7\u4e3a "
                        + modelCode + "\uff0c\u8bf7\u65ad\u5f00\u5f53\u524d\u8bbe\u5907\u5e76\u8fde\u63a5\u6240\u9009\u578b\u53f7\u3002"
                );
            } else if (!correctSerial) {
                renderNotice(
                    "\u8bf7\u65ad\u5f00\u5f53\u524d\u8bbe\u5907\uff0c\u91cd\u65b0\u8fde\u63a5\u5e8f\u5217\u53f7\u4e3a "
                        + expectedSerial + " \u7684\u8bbe\u5907\u3002"
                );
            }
            // Using or previewing the device needs an idle connection with the right model and
            // serial.
            boolean eligible = idle && correctModel && correctSerial;
            add(
                controls,
                ui.button(
                    "\u4f7f\u7528\u6b64\u8bbe\u5907",
                    true,
                    eligible ? () -> confirm.accept(connected) : null
                ),
                12
            );
            add(
                controls,
                ui.button(
                    "\u9884\u89c8\u5e76\u68c0\u67e5\u6444\u50cf\u5934",
                    false,
                    eligible
                        ? () -> activity.openConnectionPreview(connected)
                        : null
                ),
                12
            );
            // Disconnecting here asks for no confirmation and resets provisioning first, as the
            // standalone path does after its dialog.
            add(
                controls,
                ui.button(
                    state.operation() == EgoUsbConnection.Operation.DISCONNECTING
                        ? "\u6b63\u5728\u65ad\u5f00\u2026"
                        : "\u65ad\u5f00\u8fde\u63a5",
                    false,
                    idle ? () -> {
                        bluetooth.reset();
                        ego.disconnect();
                    } : null
                ),
                12
            );
        }

        /**
         * One tappable row per Bluetooth candidate. Tapping passes the candidate's id to select,
         * and the page redraws when provisioning reports its next snapshot.
         */
        private void renderBluetoothDevice(EgoBleProvisioning.Candidate candidate) {
            LinearLayout row = ui.row();
            row.setMinimumHeight(dp(56));
            row.setPadding(dp(14), dp(8), dp(12), dp(8));
            ui.ripple(row, Ui.WHITE, 12, BORDER);
            ui.flexible(row, ui.heading(candidate.name(), 15));
            row.addView(
                icon(Symbol.ARROW, MUTED),
                new LinearLayout.LayoutParams(dp(20), dp(20))
            );
            row.setContentDescription(candidate.name());
            row.setFocusable(true);
            row.setOnClickListener(clicked -> bluetooth.select(candidate.id()));
            add(controls, row, 8);
        }

        /**
         * Shows provisioning's message, an optional retry for reading the device address, and the
         * Wi-Fi form for the selected device.
         */
        private void renderWifi(EgoBleProvisioning.Snapshot flow) {
            renderNotice(flow.message());
            if (flow.canRetryAddress()) {
                add(controls, ui.button(
                    "\u91cd\u8bd5\u8fde\u63a5",
                    true,
                    () -> {
                        // The retry clears any typed password before asking provisioning to read
                        // the address again.
                        if (wifiForm != null) {
                            wifiForm.password.getText().clear();
                        }
                        bluetooth.retryAddress();
                    }
                ), 12);
            }
            // A new form is created only when the selected device changes, so redraws, retries and
            // rescans keep what was typed.
            if (wifiForm == null || !flow.selectedId().equals(wifiForm.deviceId)) {
                discardWifiForm();
                wifiForm = new WifiForm(flow.selectedId());
            }
            wifiForm.update(flow);
            // removeAllViews in render detached this content, so the same form view can be added
            // again on every redraw.
            add(controls, wifiForm.content, 12);
        }

        /**
         * Wi-Fi form for one Bluetooth-selected device. The user either picks a network from a
         * list or types a name, then enters a password. save() checks both and hands them to
         * provisioning.
         */
        private final class WifiForm {
            final String deviceId;
            final LinearLayout content = column();
            final LinearLayout manualFields = column();
            final Button pick;
            final EditText network;
            final EditText password;
            final Button save = ui.button("\u8FDE\u63A5", true);
            /**
             * available is rebuilt by update(). phone holds networks read from the phone, and
             * picked is the name chosen from the list, which is empty until then.
             */
            List<String> available = Collections.emptyList();
            List<String> phone = Collections.emptyList();
            String picked = "";

            WifiForm(String deviceId) {
                this.deviceId = deviceId;
                add(content, label("Wi-Fi", 13, MUTED), 0);
                pick = ui.button("\u9009\u62e9 Wi-Fi", false, this::showNetworks);
                pick.setMaxLines(2);
                ui.ripple(pick, Ui.WHITE, 12, BORDER);
                pick.setTextColor(TEXT);
                pick.setGravity(android.view.Gravity.START | android.view.Gravity.CENTER_VERTICAL);
                add(content, pick, 12);
                network = field(manualFields, "Wi-Fi", 64, false);
                network.setSingleLine(true);
                // State saving is off for both fields, so the view system does not restore the
                // network name or the password.
                network.setSaveEnabled(false);
                manualFields.setVisibility(View.GONE);
                add(content, manualFields, 0);
                password = field(content, "\u5bc6\u7801", 64, false);
                password.setSingleLine(true);
                password.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                    | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
                password.setTransformationMethod(android.text.method.PasswordTransformationMethod.getInstance());
                password.setImeOptions(android.view.inputmethod.EditorInfo.IME_ACTION_DONE
                    | android.view.inputmethod.EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
                password.setSaveEnabled(false);
                // Autofill is off for the password field as well.
                password.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
                add(content, label("\u4fdd\u6301\u624b\u673a\u4e0e\u8bbe\u5907\u7f51\u7edc\u4e92\u901a", 12, MUTED), 8);
                Button otherNetworks = ui.button(
                    "\u5176\u4ed6\u7f51\u7edc",
                    false,
                    this::showOtherNetworks
                );
                ui.ripple(otherNetworks, Color.TRANSPARENT, 12, Color.TRANSPARENT);
                otherNetworks.setTextSize(13);
                add(content, otherNetworks, 8);
                add(content, save, 12);
                save.setOnClickListener(clicked -> save());
            }

            /**
             * The options are the device's scan results, then the phone's networks, then the
             * picked name, with duplicates dropped and first-seen order kept. Example: device [A,
             * B], phone [B, C] and picked D give A, B, C, D.
             */
            void update(EgoBleProvisioning.Snapshot flow) {
                Set<String> options = new LinkedHashSet<>(flow.networks());
                options.addAll(phone);
                if (!picked.isEmpty()) options.add(picked);
                available = new ArrayList<>(options);
                // The picker is hidden while the typed-name field is showing, and it is disabled
                // when there are no options.
                pick.setVisibility(manualFields.getVisibility() == View.VISIBLE
                    ? View.GONE : View.VISIBLE);
                pick.setEnabled(!available.isEmpty());
                pick.setText(
                    picked.isEmpty()
                        ? available.isEmpty()
                        ? "\u6682\u65e0\u53ef\u7528\u7f51\u7edc"
                        : "\u9009\u62e9 Wi-Fi"
                        : picked
                );
            }

            /**
             * Switches to typing a name, starting from the picked name if there is one.
             */
            private void showManualNetwork() {
                manualFields.setVisibility(View.VISIBLE);
                pick.setVisibility(View.GONE);
                network.setText(picked);
                network.requestFocus();
                network.setSelection(network.length());
            }

            private void showOtherNetworks() {
                dialog = new AlertDialog.Builder(activity)
                    .setTitle("\u5176\u4ed6\u7f51\u7edc")
                    .setItems(
                        new String[]{
                            "\u8f93\u5165\u7f51\u7edc\u540d\u79f0",
                            "\u4ece\u624b\u673a\u8bfb\u53d6",
                            "\u91cd\u65b0\u641c\u7d22"
                        },
                        (chooser, which) -> {
                            // Item 0 switches to typing a name, item 1 reads the phone's networks,
                            // and any other item rescans from the device.
                            if (which == 0) {
                                showManualNetwork();
                            } else if (which == 1) {
                                usePhoneNetworks();
                            } else {
                                bluetooth.scanWifi();
                            }
                        }
                    )
                    .setNegativeButton("\u53d6\u6d88", null)
                    .show();
            }

            /**
             * The dialog uses a copy of available taken when it opens, so a later update cannot
             * shift the indexes the click relies on.
             */
            private void showNetworks() {
                String[] options = available.toArray(new String[0]);
                dialog = new AlertDialog.Builder(activity)
                    .setTitle("\u9009\u62e9 Wi-Fi \u7f51\u7edc")
                    .setItems(options, (chooser, which) -> {
                        picked = options[which];
                        pick.setText(picked);
                        pick.setContentDescription("\u9009\u62e9 Wi-Fi \u7f51\u7edc\uff0c"
                            + picked);
                        pick.setVisibility(View.VISIBLE);
                        manualFields.setVisibility(View.GONE);
                        // Choosing a network clears the password, so one typed for a different
                        // network is not sent with it.
                        password.getText().clear();
                        password.requestFocus();
                    })
                    .setNegativeButton("\u53d6\u6d88", null)
                    .show();
            }

            /**
             * Merges the phone's networks into the options and, when some arrive while the flow is
             * still in its Wi-Fi stage, opens the list straight away.
             */
            private void usePhoneNetworks() {
                host.getPhoneWifiOptions(controls, networks -> {
                    // The reply may arrive after this form was replaced or the page closed; it is
                    // then ignored.
                    if (wifiForm != this || !controls.isAttachedToWindow()) return;
                    phone = networks;
                    update(bluetooth.snapshot());
                    if (!networks.isEmpty()
                        && bluetooth.snapshot().stage() == EgoBleProvisioning.Stage.WIFI) {
                        showNetworks();
                    }
                });
            }

            /**
             * Validates the network name and password, clears the password field, and starts
             * configuration.
             */
            private void save() {
                // isShown also needs every ancestor to be visible, so the typed name is used only
                // while that field is actually on screen; otherwise the picked name is used.
                String name = manualFields.isShown()
                    ? network.getText().toString()
                    : picked;
                // The name must be 1 to 63 UTF-8 bytes: 21 three-byte characters pass at 63 bytes,
                // and 22 fail at 66. A missing or oversized name sends the user to the typed field
                // when it is open or there are no options, and otherwise reopens the list.
                if (name.isEmpty() || name.getBytes(StandardCharsets.UTF_8).length > 63) {
                    if (manualFields.isShown() || available.isEmpty()) {
                        if (!manualFields.isShown()) showManualNetwork();
                        network.setError("\u8bf7\u8f93\u5165\u6709\u6548\u7684 Wi-Fi \u7f51\u7edc\u540d\u79f0");
                        network.requestFocus();
                    } else {
                        showNetworks();
                    }
                    return;
                }
                String secret = password.getText().toString();
                // The password may be empty but may not exceed 63 UTF-8 bytes.
                if (secret.getBytes(StandardCharsets.UTF_8).length > 63) {
                    password.setError("Wi-Fi \u5bc6\u7801\u6700\u591a 63 \u5b57\u8282");
                    return;
                }
                // The field is cleared before configure is called, so the password remains only in
                // secret.
                password.getText().clear();
                android.view.inputmethod.InputMethodManager keyboard = activity.getSystemService(
                    android.view.inputmethod.InputMethodManager.class
                );
                if (keyboard != null) {
                    keyboard.hideSoftInputFromWindow(content.getWindowToken(), 0);
                }
                bluetooth.configure(name, secret);
            }
        }

        /**
         * Empty text adds nothing, so callers pass messages without checking them first.
         */
        private void renderNotice(String text) {
            if (!text.isEmpty()) add(controls, ui.notice(text, MUTED, SURFACE), 12);
        }

        /**
         * The spinner is hidden from accessibility services, and the status text is a polite live
         * region, so the progress text is announced instead.
         */
        private void renderProgress(String text) {
            LinearLayout loading = ui.row();
            loading.setPadding(dp(12), dp(12), dp(12), dp(12));
            loading.setBackground(ui.shape(TONE, 12, 0));
            ProgressBar spinner = new ProgressBar(activity);
            spinner.setIndeterminateTintList(
                android.content.res.ColorStateList.valueOf(PRIMARY)
            );
            spinner.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            loading.addView(spinner, new LinearLayout.LayoutParams(dp(18), dp(18)));
            ui.gap(loading, 10);
            TextView status = label(text, 14, PRIMARY);
            status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            ui.flexible(loading, status);
            add(controls, loading, 12);
        }

        /**
         * Clears the password before dropping the form, and does nothing when there is no form.
         */
        private void discardWifiForm() {
            if (wifiForm == null) return;
            wifiForm.password.getText().clear();
            wifiForm = null;
        }
    }

    /**
     * Leaders only. Opens the team-wide custody list grouped by model.
     */
    private void openTeamDevices() {
        if (!isLeader()) return;
        Page page = new Page();
        new TeamCustodyList(page.content, "", null);
        open("\u56e2\u961f\u4fdd\u7ba1", page);
    }

    /**
     * Asks before disconnecting. On confirm it acts only if the same device, by serial and model,
     * is still connected and idle; otherwise it shows a toast.
     */
    private void confirmHardwareDisconnect(EgoUsbConnection.Connected connected) {
        new AlertDialog.Builder(activity)
            .setTitle("\u65ad\u5f00\u8bbe\u5907\u8fde\u63a5\uff1f")
            .setMessage(
                "\u65ad\u5f00\u540e\u65e0\u6cd5\u67e5\u770b\u5b9e\u65f6\u753b\u9762\u3002\u8bbe\u5907\u4e0a\u7684\u4efb\u52a1\u4fe1\u606f\u4fdd\u7559\uff0c"
                    + "\u5f55\u5236\u4ecd\u7531\u8bbe\u5907\u5b9e\u4f53\u6309\u952e\u63a7\u5236\u3002"
            )
            .setNegativeButton("\u4fdd\u6301\u8fde\u63a5", null)
            .setPositiveButton("\u786e\u8ba4\u65ad\u5f00", (dialog, which) -> {
                EgoUsbConnection.Snapshot current = host.egoUsbConnection().snapshot();
                if (sameDevice(connected, current.connected())
                    && current.operation() == EgoUsbConnection.Operation.IDLE) {
                    host.egoBleProvisioning().reset();
                    host.egoUsbConnection().disconnect();
                } else {
                    toast("\u8bbe\u5907\u72b6\u6001\u5df2\u53d8\u5316\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
                }
            })
            .show();
    }

    /**
     * Two devices match when both exist and their serials and model codes are equal. A null on
     * either side never matches.
     */
    private boolean sameDevice(
        EgoUsbConnection.Connected expected,
        EgoUsbConnection.Connected actual
    ) {
        return expected != null
            && actual != null
            && expected.serial().equals(actual.serial())
            && expected.modelCode().equals(actual.modelCode());
    }

    /**
     * Settings for one connected device, redrawn on each connection snapshot while the page is
     * attached.
     */
    private void openHardwareSettings(EgoUsbConnection.Connected expected) {
        Page page = new Page();
        observeEgoUsb(page.content, state -> {
            page.content.removeAllViews();
            // A different device, or none, replaces the settings with a reconnect prompt. The
            // observer keeps running, so the settings come back if the same device connects again
            // while the page is open.
            if (!sameDevice(expected, state.connected())) {
                message(page.content, "\u8bbe\u5907\u672a\u8fde\u63a5", "\u8bf7\u91cd\u65b0\u8fde\u63a5\u540c\u4e00\u53f0\u8bbe\u5907");
                add(
                    page.content,
                    button(
                        "\u91cd\u65b0\u8fde\u63a5",
                        true,
                        () -> openEgoConnection(expected.modelCode())
                    ),
                    12
                );
                return;
            }
            EgoUsbConnection.Connected connected = state.connected();
            heading(page.content, "\u7f51\u7edc\u8fde\u63a5", 17, TEXT);
            if (!connected.address().isEmpty()) {
                kv(page.content, "\u8bbe\u5907 IP", connected.address());
            }
            // Re-provisioning first asks the connection whether this serial can be reconfigured,
            // then confirms, and then reconnects through the connection page.
            row(page.content, "Wi-Fi \u7f51\u7edc", "\u91cd\u65b0\u914d\u7f51", () ->
                host.egoUsbConnection().checkCaptureDevice(
                    expected.serial(),
                    result -> {
                        // The check's reply may arrive after the page has closed.
                        if (!page.content.isAttachedToWindow()) return;
                        if (result.status()
                            != EgoUsbConnection.BindingStatus.READY) {
                            new AlertDialog.Builder(activity)
                                .setTitle("\u6682\u65f6\u65e0\u6cd5\u914d\u7f51")
                                .setMessage(result.message())
                                .setPositiveButton("\u77e5\u9053\u4e86", null)
                                .show();
                            return;
                        }
                        new AlertDialog.Builder(activity)
                            .setTitle("\u91cd\u65b0\u914d\u7f6e Wi-Fi")
                            .setMessage("\u91cd\u65b0\u914d\u7f51\u4f1a\u4e2d\u65ad\u5f53\u524d\u8fde\u63a5\uff0c\u8bbe\u5907\u4e0a\u7684\u4efb\u52a1\u4fe1\u606f\u4fdd\u7559\u3002")
                            .setNegativeButton("\u53d6\u6d88", null)
                            .setPositiveButton("\u7ee7\u7eed\u914d\u7f51", (dialog, which) -> {
                                // The device and its idle state are checked again at confirm time,
                                // because the dialog may have stayed open while things changed.
                                EgoUsbConnection.Snapshot current =
                                    host.egoUsbConnection().snapshot();
                                if (sameDevice(expected, current.connected())
                                    && current.operation()
                                        == EgoUsbConnection.Operation.IDLE) {
                                    host.egoBleProvisioning().reset();
                                    host.egoUsbConnection().disconnect();
                                    openHardwareConnection(expected.modelCode());
                                } else {
                                    toast("\u8bbe\u5907\u72b6\u6001\u5df2\u53d8\u5316\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
                                }
                            })
                            .show();
                    }
                )
            );
            heading(page.content, "\u8bbe\u5907\u4fe1\u606f", 17, TEXT);
            kv(page.content, "\u8bbe\u5907\u578b\u53f7", connected.modelCode());
            kv(page.content, "\u5e8f\u5217\u53f7", connected.serial());
            kv(page.content, "\u56fa\u4ef6\u7248\u672c", connected.firmware().isEmpty()
                ? "\u672a\u83b7\u53d6" : connected.firmware());
            text(page.content, "\u56fa\u4ef6\u5347\u7ea7\u6682\u672a\u5f00\u653e", MUTED);
        });
        open("\u8bbe\u5907\u8bbe\u7f6e", page);
    }

    /**
     * Uses the model's picture when DeviceModelImages has one; a resource of 0 means there is
     * none, and the drawn device icon takes its place.
     */
    private View deviceThumbnail(String model) {
        int drawable = DeviceModelImages.resource(model);
        if (drawable == 0) {
            View fallback = icon(Symbol.DEVICE, PRIMARY, 28);
            fallback.setBackground(ui.shape(TONE, 12, 0));
            return fallback;
        }
        ImageView image = new ImageView(activity);
        image.setImageResource(drawable);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setPadding(dp(4), dp(4), dp(4), dp(4));
        image.setBackground(ui.shape(SURFACE, 12, 0));
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return image;
    }

    /**
     * Team custody list. It fetches every page of current custodies for the search, then shows
     * either model cards or, when modelKey is set, the serial list of one model.
     */
    private final class TeamCustodyList {
        private final LinearLayout results = column();
        private final String modelKey;
        /**
         * Current search text, reused by the refresh button and by the retry after a failure.
         */
        private String query = "";
        /**
         * Incremented by each reload; a reply whose number differs from it is stale.
         */
        private int generation;

        /**
         * A selectedModel means a per-model serial list with a model header; without one the list
         * is team-wide. The first load starts immediately with an empty query.
         */
        TeamCustodyList(LinearLayout content, String modelKey, JSONObject selectedModel) {
            this.modelKey = modelKey;
            if (selectedModel != null) {
                LinearLayout identity = ui.row();
                identity.addView(
                    deviceThumbnail(str(selectedModel, "model_code")),
                    new LinearLayout.LayoutParams(dp(56), dp(56))
                );
                ui.gap(identity, 12);
                LinearLayout text = column();
                add(
                    text,
                    ui.heading(
                        first(selectedModel, "\u578b\u53f7\u672a\u63d0\u4f9b", "model_code", "model_name"),
                        16
                    ),
                    0
                );
                add(
                    text,
                    label(first(selectedModel, "", "model_name"), 13, MUTED),
                    4
                );
                ui.flexible(identity, text);
                add(content, identity, 0);
                heading(content, "\u8bbe\u5907\u5e8f\u5217\u53f7", 17, TEXT);
            } else {
                heading(content, teamName(), 17, TEXT);
            }
            searchBar(content, "\u641c\u7d22\u8bbe\u5907\u540d\u79f0\u3001\u7f16\u53f7\u6216\u5e8f\u5217\u53f7", this::reload);
            add(content, results, 12);
            add(content, button("\u5237\u65b0", false, () -> reload(query)), 12);
            reload("");
        }

        /**
         * Each reload increments generation, and replies carrying an older number are ignored, so
         * a slow earlier search cannot overwrite a newer one.
         */
        private void reload(String search) {
            query = search;
            int current = ++generation;
            results.removeAllViews();
            add(results, new ProgressBar(activity), 12);
            // Starts at page 1 with fresh accumulators shared by the whole chain of pages.
            loadPage(1, new ArrayList<>(), new HashSet<>(), current);
        }

        private void loadPage(
            int page,
            List<JSONObject> collected,
            Set<String> seen,
            int current
        ) {
            String currentPath = query.isEmpty()
                ? CUSTODIES + "?state=current"
                : withQuery(CUSTODIES + "?state=current", "q", query);
            currentPath = withQuery(currentPath, "page", String.valueOf(page));
            currentPath = withQuery(currentPath, "limit", String.valueOf(PAGE_SIZE));
            host.get(currentPath, (body, error) -> {
                // A reply from an older search or reload is dropped, and that chain stops there.
                if (current != generation) return;
                // A failure on any page discards the rows collected so far and offers a full
                // reload with the same query.
                if (error != null || body == null || body.optJSONArray("data") == null) {
                    results.removeAllViews();
                    failure(results, "\u6682\u65f6\u65e0\u6cd5\u52a0\u8f7d", error, () -> reload(query));
                    return;
                }
                JSONArray data = body.optJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    JSONObject item = data.optJSONObject(i);
                    if (item == null) continue;
                    // Rows are deduplicated by the first non-empty of asset_id, device_id and id.
                    // Rows with none of them are always kept. Example: a row with asset_id X on
                    // page 1 and again on page 2 is kept once.
                    String custodyId = first(item, "", "asset_id", "device_id", "id");
                    if (custodyId.isEmpty() || seen.add(custodyId)) collected.add(item);
                }
                JSONObject meta = body.optJSONObject("meta");
                // With total_pages in meta, paging continues while page is below it; a
                // non-numeric value falls back to page and stops. Without it, a full page means
                // more may follow: 25 rows fetch page 2, 24 rows stop.
                boolean hasMore = meta == null || !meta.has("total_pages")
                    ? data.length() == PAGE_SIZE
                    : page < meta.optInt("total_pages", page);
                if (hasMore) {
                    loadPage(page + 1, collected, seen, current);
                } else {
                    // Nothing is drawn until the last page has arrived, so the spinner from reload
                    // stays up during the whole chain.
                    show(collected);
                }
            });
        }

        /**
         * Replaces the spinner with the grouped result of all pages.
         */
        private void show(List<JSONObject> items) {
            results.removeAllViews();
            Map<String, List<JSONObject>> models = DeviceEntryPresentation.groupByModel(items);
            // Per-model mode lists the serials of one group from groupByModel, each opening its
            // custody detail.
            if (!modelKey.isEmpty()) {
                List<JSONObject> activeDevices = models.get(modelKey);
                if (activeDevices == null || activeDevices.isEmpty()) {
                    emptyState(results, Symbol.DEVICE, "\u6682\u65e0\u4fdd\u7ba1\u4e2d\u7684\u8bbe\u5907", "\u53ef\u4ee5\u8c03\u6574\u641c\u7d22\u6761\u4ef6\u6216\u5237\u65b0");
                    return;
                }
                add(results, label("\u4fdd\u7ba1\u4e2d " + activeDevices.size() + " \u53F0", 13, MUTED), 0);
                for (JSONObject device : activeDevices) {
                    LinearLayout row = ui.listAction(
                        DeviceEntryPresentation.serial(device),
                        "\u8d44\u4ea7\u7f16\u53f7 " + first(device, "\u672a\u63d0\u4f9b", "asset_code", "device_key"),
                        () -> openCustodyDevice(device)
                    );
                    add(results, row, 10);
                }
                return;
            }
            if (items.isEmpty()) {
                emptyState(results, Symbol.DEVICE, "\u6682\u65e0\u56e2\u961f\u4fdd\u7ba1\u8bbe\u5907", "\u53ef\u4ee5\u8c03\u6574\u641c\u7d22\u6761\u4ef6\u6216\u5237\u65b0");
                return;
            }
            for (Map.Entry<String, List<JSONObject>> entry : models.entrySet()) {
                // The first device of each group supplies the model code and name for its card.
                JSONObject model = entry.getValue().get(0);
                String code = str(model, "model_code");
                boolean supported = DeviceEntryPresentation.isSupported(
                    code,
                    host.egoUsbConnection().isAvailable()
                );
                LinearLayout card = deviceModelCard(
                    code,
                    first(model, "\u578b\u53f7\u672a\u63d0\u4f9b", "model_name", "model_code"),
                    supported
                );
                LinearLayout column = column();
                add(column, card, 0);
                add(column, label(
                    "\u4fdd\u7ba1\u4e2d " + entry.getValue().size()
                        + " \u53F0 \u00B7 \u67E5\u770B\u5E8F\u5217\u53F7\u6E05\u5355",
                    13,
                    MUTED
                ), 6);
                // Opens a nested list for this group's key. It runs its own search and fetches
                // every page again instead of reusing these rows.
                card.setOnClickListener(opened -> {
                    Page page = new Page();
                    new TeamCustodyList(page.content, entry.getKey(), model);
                    SecondaryScreens.this.open("\u4fdd\u7ba1\u4e2d\u7684\u8bbe\u5907", page);
                });
                add(results, column, 12);
            }
        }
    }

    /**
     * Read-only custody detail built from the list row, without another request.
     */
    private void openCustodyDevice(JSONObject item) {
        Page page = new Page();
        title(page.content, DeviceEntryPresentation.serial(item));
        kv(
            page.content,
            "\u8bbe\u5907\u578b\u53f7",
            first(item, "\u672a\u63d0\u4f9b", "model_code", "model_name")
        );
        kv(
            page.content,
            "\u8d44\u4ea7\u7f16\u53f7",
            first(item, "\u672a\u63d0\u4f9b", "asset_code", "device_key")
        );
        kv(
            page.content,
            "\u4fdd\u7ba1\u56e2\u961f",
            first(item, teamName(), "team_name")
        );
        kv(page.content, "\u4fdd\u7ba1\u72b6\u6001", custodyState(item));
        kv(page.content, "\u5f00\u59cb\u4fdd\u7ba1", time(item, "issued_at"));
        // The end row and the project row appear only when the row has those fields.
        if (!str(item, "returned_at").isEmpty()) {
            kv(page.content, "\u4fdd\u7ba1\u7ed3\u675f", time(item, "returned_at"));
        }
        if (!str(item, "project_name").isEmpty()) {
            kv(page.content, "\u5173\u8054\u9879\u76ee", str(item, "project_name"));
        }
        open("\u8bbe\u5907\u4fdd\u7ba1\u8be6\u60c5", page);
    }

    /**
     * A returned_at value takes precedence. Otherwise an asset_id without a holding_id picks the
     * middle label, and any other row gets the last one.
     */
    private static String custodyState(JSONObject item) {
        if (!str(item, "returned_at").isEmpty()) {
            return "\u4fdd\u7ba1\u5df2\u7ed3\u675f";
        }
        return !str(item, "asset_id").isEmpty() && str(item, "holding_id").isEmpty()
            ? "\u4fdd\u7ba1\u72b6\u6001\u5f85\u786e\u8ba4"
            : "\u56e2\u961f\u4fdd\u7ba1";
    }

    /**
     * Profile header, team row and the personal actions for the account tab.
     */
    View mine() {
        Page page = new Page();
        String name = accountName();
        LinearLayout profile = ui.row();
        // accountName is never empty, because its fallback is a non-empty literal, so
        // codePointAt(0) always finds a character. toChars keeps a character outside the Basic
        // Multilingual Plane whole instead of taking half of a surrogate pair.
        TextView avatar = label(new String(Character.toChars(name.codePointAt(0))), 24, PRIMARY);
        avatar.setGravity(Gravity.CENTER);
        avatar.setBackground(ui.shape(-2692865, 28, 0));
        avatar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        profile.addView(avatar, new LinearLayout.LayoutParams(dp(56), dp(56)));
        ui.gap(profile, 12);
        LinearLayout summary = column();
        add(summary, ui.heading(name, 22), 0);
        String role = roleName(first(identity(), "", "portal_role", "role"));
        String username = first(identity(), "", "login_name", "username");
        // Shows the login name followed by the role, or the role alone when there is no login
        // name.
        text(summary, username.isEmpty() ? role : username + " \u00B7 " + role, MUTED);
        ui.flexible(profile, summary);
        Button profileButton = button("资料", false, this::openProfile);
        profileButton.setContentDescription("查看个人资料");
        profile.addView(profileButton, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        add(page.content, profile, 4);

        LinearLayout team = card();
        row(team, Symbol.PERSON, teamName(), "当前团队", "", this::openProfile);
        add(page.content, team, 16);

        LinearLayout actions = column();
        row(
            actions,
            Symbol.CLIPBOARD,
            "\u6211\u7684\u4e0a\u4f20",
            "\u67e5\u770b\u672c\u8d26\u53f7\u63d0\u4ea4\u7684\u5f55\u5236\u548c\u5904\u7406\u72b6\u6001",
            "",
            () -> openUploads(false)
        );
        row(
            actions,
            Symbol.SETTINGS,
            "\u8bbe\u7f6e",
            "\u6743\u9650\u3001\u7a7a\u95f4\u4e0e\u5e94\u7528\u4fe1\u606f",
            "",
            this::openSettings
        );
        row(
            actions,
            Symbol.INFO,
            "\u4f7f\u7528\u5e2e\u52a9",
            "\u67e5\u770b\u91c7\u96c6\u548c\u4e0a\u4f20\u5e2e\u52a9",
            "",
            this::openHelp
        );
        add(page.content, actions, 8);
        return page.root;
    }

    /**
     * The host's identity may come wrapped in data or bare; body() handles both and gives an empty
     * object for null, so lookups fall back instead of failing.
     */
    private JSONObject identity() { return body(host.identity()); }
    private String accountName() {
        // Takes the first non-empty of these names, in this order, then the fallback.
        return first(identity(), "\u5f53\u524d\u6210\u5458", "display_name", "username", "login_name", "name");
    }
    private String teamName() { return first(identity(), "\u56e2\u961f\u540d\u79f0\u5f85\u786e\u8ba4", "team_name"); }
    /**
     * portal_role is read first; role is read only when portal_role is empty.
     */
    private boolean isLeader() { return "LEADER".equals(first(identity(), "", "portal_role", "role")); }

    /**
     * Read-only profile fields; the text below them explains that changes go through the team
     * leader.
     */
    private void openProfile() {
        Page page = new Page();
        kv(page.content, "\u59d3\u540d", accountName());
        kv(page.content, "\u767b\u5f55\u540d", first(
            identity(),
            "\u672a\u63d0\u4f9b",
            "login_name",
            "username"
        ));
        kv(page.content, "\u56e2\u961f", teamName());
        kv(page.content, "\u89d2\u8272", roleName(first(identity(), "", "portal_role", "role")));
        text(
            page.content,
            "\u5982\u9700\u4fee\u6539\u59d3\u540d\u6216\u5176\u4ed6\u8d44\u6599\uff0c\u8bf7\u8054\u7cfb\u56e2\u961f\u8d1f\u8d23\u4eba\u3002",
            MUTED
        );
        open("\u4e2a\u4eba\u8d44\u6599", page);
    }

    /**
     * General settings rows, then logout through the host.
     */
    private void openSettings() {
        Page page = new Page();
        section(page.content, "\u901a\u7528");
        row(
            page.content,
            Symbol.SETTINGS,
            "\u7cfb\u7edf\u6743\u9650",
            "\u901a\u77e5\u3001\u4f4d\u7f6e\u3001\u76f8\u673a\u4e0e\u9ea6\u514b\u98ce",
            "",
            this::openPermissions
        );
        row(
            page.content,
            Symbol.DEVICE,
            "\u6e05\u7406\u7a7a\u95f4",
            "\u5728\u7cfb\u7edf\u8bbe\u7f6e\u4e2d\u67e5\u770b\u5e94\u7528\u7f13\u5b58",
            "",
            this::openCleanup
        );
        row(
            page.content,
            Symbol.INFO,
            "\u5173\u4e8e EGO \u91c7\u96c6",
            version(),
            "",
            this::openAbout
        );
        add(page.content, button("\u9000\u51fa\u767b\u5f55", false, host::logout), 24);
        open("\u8bbe\u7F6E", page);
    }

    private void openPermissions() {
        Page page = new Page();
        permissionList(page.content);
        open("\u7cfb\u7edf\u6743\u9650", page);
    }

    /**
     * Rebuilds content in place, so the refresh button below can call it again on the same column
     * after the user returns from system settings.
     */
    private void permissionList(LinearLayout content) {
        content.removeAllViews();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(
            Context.NOTIFICATION_SERVICE
        );
        // A missing manager reads as not allowed.
        boolean notificationReady = notifications != null && notifications.areNotificationsEnabled();
        kv(content, "\u901a\u77e5\u6743\u9650", notificationReady ? "\u5df2\u5141\u8bb8" : "\u672a\u5141\u8bb8");
        boolean precise = allowed(Manifest.permission.ACCESS_FINE_LOCATION);
        boolean coarse = allowed(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Precise location takes precedence over approximate; with neither granted, the
        // not-allowed label is shown.
        kv(content, "\u4f4d\u7f6e", precise ? "\u5df2\u5141\u8bb8\u7cbe\u786e\u4f4d\u7f6e" : coarse ? "\u5df2\u5141\u8bb8\u5927\u81f4\u4f4d\u7f6e" : "\u672a\u5141\u8bb8");
        kv(content, "\u76f8\u673a", allowed(Manifest.permission.CAMERA) ? "\u5df2\u5141\u8bb8" : "\u672a\u5141\u8bb8");
        kv(content, "\u9ea6\u514b\u98ce", allowed(Manifest.permission.RECORD_AUDIO) ? "\u5df2\u5141\u8bb8" : "\u672a\u5141\u8bb8");
        // The nearby-devices row exists only on API 31 and later, and it counts as allowed only
        // when both the scan and connect permissions are granted.
        if (Build.VERSION.SDK_INT >= 31) {
            boolean nearby = allowed(Manifest.permission.BLUETOOTH_SCAN)
                && allowed(Manifest.permission.BLUETOOTH_CONNECT);
            kv(content, "\u9644\u8fd1\u8bbe\u5907", nearby ? "\u5df2\u5141\u8bb8" : "\u672a\u5141\u8bb8");
        }
        add(content, button("\u6253\u5f00\u7cfb\u7edf\u8bbe\u7f6e", true, this::openSystemSettings), 12);
        add(content, button("\u5237\u65b0\u6743\u9650\u72b6\u6001", false, () -> permissionList(content)), 8);
    }

    private boolean allowed(String permission) {
        return activity.checkSelfPermission(permission)
            == PackageManager.PERMISSION_GRANTED;
    }

    private void openSystemSettings() {
        Intent intent = new Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", activity.getPackageName(), null)
        );
        // ActivityNotFoundException is a RuntimeException, so a device without this settings
        // screen gets a toast instead of a crash.
        try {
            activity.startActivity(intent);
        } catch (RuntimeException error) {
            toast("\u8bf7\u5728\u624b\u673a\u8bbe\u7f6e\u4e2d\u6253\u5f00 EGO \u91c7\u96c6\u7684\u5e94\u7528\u4fe1\u606f");
        }
    }

    private void openCleanup() {
        Page page = new Page();
        message(
            page.content,
            "\u6e05\u7406\u7f13\u5b58",
            "\u5728\u7cfb\u7edf\u7684\u5e94\u7528\u4fe1\u606f\u4e2d\u9009\u62e9\u5b58\u50a8\uff0c"
                + "\u518d\u6e05\u9664\u7f13\u5b58\u3002\u8bf7\u4fdd\u7559\u5e94\u7528\u6570\u636e\uff0c"
                + "\u4ee5\u514d\u5f71\u54cd\u6b63\u5728\u8fdb\u884c\u7684\u63d0\u9192\u548c\u672a\u5b8c\u6210\u51c6\u5907\u3002"
        );
        add(page.content, button("\u6253\u5f00\u7cfb\u7edf\u8bbe\u7f6e", false, this::openSystemSettings), 12);
        open("\u6e05\u7406\u7a7a\u95f4", page);
    }

    /**
     * Version, then links to the permissions and help pages.
     */
    private void openAbout() {
        Page page = new Page();
        title(page.content, "EGO \u91c7\u96c6");
        kv(page.content, "\u5F53\u524D\u7248\u672C", version());
        text(
            page.content,
            "\u5982\u9700\u66f4\u65b0\u5e94\u7528\uff0c\u8bf7\u8054\u7cfb\u56e2\u961f\u8d1f\u8d23\u4eba\u83b7\u53d6\u5b89\u88c5\u5305\u3002",
            MUTED
        );
        row(page.content, "\u9690\u79c1\u4e0e\u6743\u9650", "\u67e5\u770b\u901a\u77e5\u3001\u4f4d\u7f6e\u548c\u97f3\u89c6\u9891\u6388\u6743", this::openPermissions);
        row(page.content, "\u4f7f\u7528\u5e2e\u52a9", "\u67e5\u770b\u91c7\u96c6\u548c\u4e0a\u4f20\u5e2e\u52a9", this::openHelp);
        open("\u5173\u4e8e EGO \u91c7\u96c6", page);
    }

    private void openHelp() {
        Page page = new Page();
        section(page.content, "\u73b0\u573a\u91c7\u96c6");
        text(
            page.content,
            "\u9009\u597d\u4efb\u52a1\u4e0e\u8bbe\u5907\uff0c\u5728\u73b0\u573a\u786e\u8ba4\u4f4d\u7f6e\u3002\u4f7f\u7528\u72ec\u7acb\u8bbe\u5907\u65f6\uff0c"
                + "\u53ef\u6309\u9700\u8bbe\u7f6e\u624b\u673a\u63d0\u9192\uff0c\u518d\u6309\u8bbe\u5907\u5f55\u5236\u952e\u3002"
                + "\u7ed3\u675f\u65f6\uff0c\u5148\u505c\u6b62\u8bbe\u5907\u5e76\u7b49\u6587\u4ef6\u4fdd\u5b58\uff1b"
                + "\u624b\u673a\u63d0\u9192\u4e0d\u63a7\u5236\u8bbe\u5907\u5f55\u5236\u3002",
            TEXT
        );
        section(page.content, "\u539f\u4ef6\u4e0a\u4f20");
        text(
            page.content,
            "\u5728\u684c\u9762\u5ba2\u6237\u7aef\u626b\u63cf\u8bbe\u5907\u91c7\u96c6\u76ee\u5f55\u5e76\u4e0a\u4f20\uff0c"
                + "\u624b\u673a\u53ef\u5728\u300c\u6211\u7684 \u2192 \u6211\u7684\u4e0a\u4f20\u300d"
                + "\u67e5\u770b\u672c\u8d26\u53f7\u63d0\u4ea4\u7684\u72b6\u6001\uff0c\u8be6\u7ec6\u8d28\u68c0"
                + "\u5728\u7f51\u9875\u56e2\u961f\u540e\u53f0\u300c\u6211\u7684\u5f55\u5236\u4e0e\u8d28\u68c0\u300d"
                + "\u67e5\u770b\u3002\u9047\u5230\u95ee\u9898\u53ef\u590d\u5236\u539f\u59cb\u5f55\u5236 ID\uff0c"
                + "\u8054\u7cfb\u56e2\u961f\u8d1f\u8d23\u4eba\u3002",
            TEXT
        );
        open("\u4f7f\u7528\u5e2e\u52a9", page);
    }

    /**
     * Returns the package's versionName, or a fixed label when the name is missing, empty or
     * cannot be read.
     */
    private String version() {
        try {
            String value = activity.getPackageManager().getPackageInfo(
                activity.getPackageName(),
                0
            ).versionName;
            if (value != null && !value.isEmpty()) return value;
        } catch (PackageManager.NameNotFoundException ignored) {
            // Fall back to the placeholder label below.
        }
        return "\u7248\u672c\u5F85\u786E\u8BA4";
    }

    /**
     * Leader workbench. Non-leaders get an explanatory card instead of the actions.
     */
    View workbench() {
        Page page = new Page();
        if (!isLeader()) {
            message(page.content, "\u6682\u65e0\u5de5\u4f5c\u53f0\u6743\u9650", "\u6b64\u9875\u9762\u4ec5\u4f9b\u5f53\u524d\u56e2\u961f\u8d1f\u8d23\u4eba\u4f7f\u7528\u3002");
            return page.root;
        }
        add(page.content, ui.heading(teamName(), 22), 4);
        text(page.content, accountName() + " \u00B7 \u56E2\u961F\u8D1F\u8D23\u4EBA", MUTED);
        LinearLayout actions = column();
        row(
            actions,
            Symbol.CLIPBOARD,
            "\u573a\u5730\u63d0\u62a5",
            "\u586b\u62a5\u573a\u5730\u3001\u573a\u666f\u4e0e SOP\uff0c\u67e5\u770b\u5ba1\u6838\u7ed3\u679c",
            "",
            activity::openSiteProposals
        );
        row(actions, Symbol.PERSON, "\u91c7\u96c6\u5458", "\u767b\u8bb0\u548c\u8865\u5145\u56e2\u961f\u91c7\u96c6\u5458\u6863\u6848", "", host::openCollectors);
        row(actions, Symbol.DEVICE, "\u56E2\u961F\u8BBE\u5907", "\u6309\u578B\u53F7\u67E5\u770B\u5F53\u524D\u4FDD\u7BA1\u7684\u8BBE\u5907", "", this::openTeamDevices);
        row(actions, Symbol.CLIPBOARD, "\u56E2\u961F\u4E0A\u4F20", "\u67E5\u770B\u56E2\u961F\u63D0\u4EA4\u548C\u5904\u7406\u72B6\u6001", "", () -> openUploads(true));
        row(actions, Symbol.PERSON, "\u56E2\u961F\u8D26\u53F7", "\u67E5\u770B\u56E2\u961F\u6210\u5458\u548C\u8D26\u53F7\u72B6\u6001", "", this::openMembers);
        row(actions, Symbol.CLIPBOARD, "\u7533\u8BF7\u4E2D\u5FC3", "\u67E5\u770B\u5F00\u901A\u548C\u8C03\u6574\u8D26\u53F7\u7684\u7533\u8BF7\u8FDB\u5EA6", "", this::openRequests);
        row(actions, Symbol.PERSON, "\u7533\u8BF7\u5F00\u901A\u8D26\u53F7", "\u4E3A\u65B0\u6210\u5458\u4FDD\u5B58\u7533\u8BF7\u5E76\u63D0\u4EA4\u5BA1\u6279", "", () -> openRequestForm(null));
        add(page.content, actions, 12);
        return page.root;
    }

    private void openMembers() {
        Page page = new Page();
        // Team accounts, searched by q, with each row showing its account state as a chip.
        search(page.content, "\u641C\u7D22\u59D3\u540D\u6216\u767B\u5F55\u540D", queried(ACCOUNTS), "\u6682\u65E0\u5339\u914D\u6210\u5458", (content, row) ->
            row(content, Symbol.PERSON, first(row, "\u6210\u5458", "display_name", "login_name"), first(row, "\u767B\u5F55\u540D\u672A\u63D0\u4F9B", "login_name"), accountState(str(row, "state")), () -> openMember(row)));
        open("\u56E2\u961F\u8D26\u53F7", page);
    }

    /**
     * Member detail; an adjustment request is offered only for members that can be changed.
     */
    private void openMember(JSONObject row) {
        Page page = new Page();
        title(page.content, first(row, "\u56E2\u961F\u8D26\u53F7", "display_name", "login_name"));
        kv(page.content, "\u767B\u5F55\u540D", first(row, "\u672A\u63D0\u4F9B", "login_name"));
        kv(page.content, "\u56E2\u961F", teamName());
        kv(page.content, "\u89D2\u8272", roleName(str(row, "portal_role")));
        kv(page.content, "\u8D26\u53F7\u72B6\u6001", accountState(str(row, "state")));
        // The upload row appears only when upload_enabled is present and not JSON null.
        if (!row.isNull("upload_enabled")) kv(page.content, "\u4E0A\u4F20\u6743\u9650", row.optBoolean("upload_enabled") ? "\u5DF2\u5141\u8BB8" : "\u672A\u5141\u8BB8");
        // An adjustment needs a state that can be flipped (ACTIVE or SUSPENDED), a positive
        // row_version for the request payload, and a canonical UUID id.
        if (("ACTIVE".equals(str(row, "state")) || "SUSPENDED".equals(str(row, "state")))
            && row.optLong("row_version") > 0 && !uuid(str(row, "id")).isEmpty()) {
            row(page.content, "\u7533\u8BF7\u8C03\u6574\u8D26\u53F7", "\u7533\u8BF7\u6682\u505C\u6216\u6062\u590D\u6B64\u6210\u5458\u7684\u8D26\u53F7", () -> openRequestForm(row));
        }
        open("\u8D26\u53F7\u8BE6\u60C5", page);
    }

    /**
     * Request center with two tabs, each listing one request type.
     */
    private void openRequests() {
        Page page = new Page();
        LinearLayout content = column();
        // Tab 0 lists ACCOUNT_CREATE and tab 1 lists ACCOUNT_CHANGE. Each tap clears and reloads,
        // even on the tab already shown.
        choices(page.content, new String[]{"\u5F00\u901A\u8D26\u53F7", "\u8C03\u6574\u8D26\u53F7"}, 0, index -> {
            content.removeAllViews();
            showRequests(content, index == 0 ? "ACCOUNT_CREATE" : "ACCOUNT_CHANGE");
        });
        add(page.content, content, 12);
        // The first tab is selected in choices, so its list is loaded here to match.
        showRequests(content, "ACCOUNT_CREATE");
        open("\u7533\u8BF7\u4E2D\u5FC3", page);
    }

    private void showRequests(LinearLayout content, String type) {
        // Lists requests of one type with an empty header runnable; each row shows approval state
        // and creation time, and opens the detail.
        list(content, REQUESTS + "?request_type=" + type, "\u6682\u65E0\u8D26\u53F7\u7533\u8BF7", (rows, item) ->
            row(rows, first(item, "\u8D26\u53F7\u7533\u8BF7", "title"), approvalState(str(item, "approval_state")) + "\u3000" + time(item, "created_at"), () -> loadRequest(item)), () -> {});
    }

    /**
     * Fetches one request by its UUID and renders it. An ID that is not a UUID shows a message
     * without any request.
     */
    private void loadRequest(JSONObject item) {
        String id = uuid(str(item, "id"));
        Page page = new Page();
        if (id.isEmpty()) message(page.content, "\u7533\u8BF7\u8BE6\u60C5\u6682\u4E0D\u53EF\u7528", "\u672A\u53D6\u5F97\u7533\u8BF7\u7F16\u53F7\u3002");
        else {
            ProgressBar loading = new ProgressBar(activity);
            add(page.content, loading, 12);
            host.get(REQUESTS + "/" + id, (body, error) -> {
                page.content.removeAllViews();
                // A failed load offers no retry; the user goes back and opens the request again.
                if (error == null) renderRequest(page.content, body(body));
                else failure(page.content, "\u65E0\u6CD5\u83B7\u53D6\u7533\u8BF7\u8BE6\u60C5", error, null);
            });
        }
        open("\u7533\u8BF7\u8BE6\u60C5", page);
    }

    /**
     * Renders a request and, for the applicant's own draft, a submit button with its own failure
     * area. A successful submit calls this again with the server's copy.
     */
    private void renderRequest(LinearLayout content, JSONObject request) {
        content.removeAllViews();
        title(content, first(request, "\u8D26\u53F7\u7533\u8BF7", "title"));
        String status = str(request, "approval_state");
        kv(content, "\u5BA1\u6279\u72B6\u6001", approvalState(status));
        // str handles a missing execution object by giving an empty status, which hides the
        // progress row.
        String execution = str(request.optJSONObject("execution"), "execution_status");
        if ("APPROVED".equals(status) && !execution.isEmpty()) {
            String state;
            switch (execution) {
                // The progress row appears only for approved requests that have an execution
                // status; unknown statuses get the default label.
                case "PENDING": state = "\u7B49\u5F85\u529E\u7406"; break;
                case "RUNNING": state = "\u529E\u7406\u4E2D"; break;
                case "SUCCEEDED": state = "\u529E\u7406\u5B8C\u6210"; break;
                case "FAILED": state = "\u529E\u7406\u5931\u8D25"; break;
                case "CANCELLED": state = "\u529E\u7406\u5DF2\u53D6\u6D88"; break;
                default: state = "\u5C1A\u672A\u529E\u7406"; break;
            }
            kv(content, "\u529E\u7406\u72B6\u6001", state);
        }
        kv(content, "\u521B\u5EFA\u65F6\u95F4", time(request, "created_at"));
        // The payload comes from current_revision.payload. Missing levels give null, and str then
        // gives empty strings, so those rows are skipped.
        JSONObject payload = request.optJSONObject("current_revision") == null ? null : request.optJSONObject("current_revision").optJSONObject("payload");
        if (!str(payload, "reason").isEmpty()) kv(content, "\u7533\u8BF7\u8BF4\u660E", str(payload, "reason"));
        if (!str(payload, "display_name").isEmpty()) kv(content, "\u6210\u5458\u59D3\u540D", str(payload, "display_name"));
        if (!str(payload, "username").isEmpty()) kv(content, "\u62DF\u7528\u8D26\u53F7", str(payload, "username"));
        String id = uuid(str(request, "id"));
        long version = request.optLong("row_version");
        // Only a draft with a positive row_version and a UUID id, whose applicant_account_id
        // equals the signed-in account_id, can be submitted from here.
        if (!"DRAFT".equals(status) || version <= 0 || id.isEmpty() || str(identity(), "account_id").isEmpty() || !str(identity(), "account_id").equals(str(request, "applicant_account_id"))) return;
        // One idempotency key per rendering: a retry after a failed submit reuses it, and any new
        // rendering creates another.
        String key = UUID.randomUUID().toString();
        String message = "ACCOUNT_CHANGE".equals(str(request, "request_type"))
            ? "\u63D0\u4EA4\u540E\u5C06\u7531\u7BA1\u7406\u4EBA\u5458\u5BA1\u6838\uff0C\u8D26\u53F7\u72B6\u6001\u5C1A\u672A\u8C03\u6574\u3002"
            : "\u63D0\u4EA4\u540E\u5C06\u7531\u7BA1\u7406\u4EBA\u5458\u5BA1\u6838\uff0C\u8D26\u53F7\u5C1A\u672A\u5F00\u901A\u3002";
        Button submit = button("\u63D0\u4EA4\u5BA1\u6279", true, null);
        LinearLayout notice = column();
        submit.setOnClickListener(view -> new AlertDialog.Builder(activity).setTitle("\u63D0\u4EA4\u5BA1\u6279\uff1F").setMessage(message).setNegativeButton("\u53D6\u6D88", null).setPositiveButton("\u63D0\u4EA4", (dialog, which) -> {
            submit.setEnabled(false);
            // If-Match carries the row version in quotes, so version 7 is sent as "7". On success
            // the response replaces the page; on failure the button is enabled again and the
            // notice shows the error.
            host.post(REQUESTS + "/" + id + ":submit", new JSONObject(), key, "\"" + version + "\"", (body, error) -> { if (error == null) renderRequest(content, body(body)); else { submit.setEnabled(true); notice.removeAllViews(); failure(notice, "\u6682\u672A\u786E\u8BA4\u63D0\u4EA4\u7ED3\u679C", error, null); } });
        }).show());
        add(content, submit, 16);
        // One failure message at a time: each failed submit replaces the last.
        add(content, notice, 0);
    }

    /**
     * Form for a new account request (target null) or for suspending or restoring target. A
     * successful save turns the page into the request's detail.
     */
    private void openRequestForm(JSONObject target) {
        Page page = new Page();
        boolean change = target != null;
        JSONArray options = identity().optJSONArray("project_options");
        JSONArray projects = options == null ? identity().optJSONArray("project_details") : options;
        // Requests need a project, so without any project the form is not shown.
        if (count(projects) == 0) {
            message(
                page.content,
                "\u6682\u65E0\u53EF\u7528\u9879\u76EE",
                "\u8D26\u53F7\u7533\u8BF7\u9700\u9009\u62E9\u5F53\u524D\u56E2\u961F\u6709\u6743\u8BBF\u95EE\u7684\u9879\u76EE\u3002"
            );
            open(change ? "\u8C03\u6574\u8D26\u53F7" : "\u5F00\u901A\u8D26\u53F7", page);
            return;
        }
        // Single-element arrays let the click listeners change the choice. With exactly one
        // project it is preselected; otherwise nothing is.
        JSONObject[] selected = new JSONObject[]{projects.length() == 1 ? projects.optJSONObject(0) : null};
        int[] selectedIndex = new int[]{selected[0] == null ? -1 : 0};
        Button project = button(first(selected[0], "\u9009\u62E9\u9879\u76EE", "name"), false, null);
        project.setOnClickListener(view -> {
            String[] labels = new String[projects.length()];
            for (int i = 0; i < labels.length; i++) labels[i] = first(projects.optJSONObject(i), "\u9879\u76EE", "name", "id");
            new AlertDialog.Builder(activity).setTitle("\u9009\u62E9\u9879\u76EE").setSingleChoiceItems(labels, selectedIndex[0], (dialog, choice) -> {
                selected[0] = projects.optJSONObject(choice);
                selectedIndex[0] = choice;
                project.setText(labels[choice]);
                dialog.dismiss();
            }).setNegativeButton("\u53D6\u6D88", null).show();
        });
        section(page.content, "\u7533\u8BF7\u9879\u76EE");
        add(page.content, project, 8);
        EditText display = change ? null : field(page.content, "\u6210\u5458\u59D3\u540D", 200, false);
        EditText username = change ? null : field(page.content, "\u62DF\u7528\u8D26\u53F7", 64, false);
        if (change) {
            kv(page.content, "\u6210\u5458", first(target, "\u6210\u5458", "display_name", "login_name"));
            kv(page.content, "\u7533\u8BF7\u540E\u7684\u72B6\u6001", "ACTIVE".equals(str(target, "state")) ? "\u6682\u505C\u4F7F\u7528" : "\u6062\u590D\u4F7F\u7528");
        }
        EditText reason = field(page.content, "\u7533\u8BF7\u8BF4\u660E", 4000, true);
        TextView status = label("", 14, ERROR);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        add(page.content, status, 8);
        String[] draft = new String[2];
        Button save = button("\u4FDD\u5B58\u7533\u8BF7\u8349\u7A3F", true, null);
        // Checks run in order: project, reason, name, then login name. The first failure marks its
        // field and stops.
        save.setOnClickListener(view -> {
            String message = reason.getText().toString().trim();
            String account = username == null ? "" : username.getText().toString().trim();
            String name = display == null ? "" : display.getText().toString().trim();
            // A project whose id is not a UUID counts as not chosen.
            if (uuid(str(selected[0], "id")).isEmpty()) {
                status.setText("\u8BF7\u5148\u9009\u62E9\u7533\u8BF7\u9879\u76EE\u3002");
                return;
            }
            // Counts code points, not chars: three Chinese characters pass, while "ab" fails.
            if (message.codePointCount(0, message.length()) < 3) {
                reason.setError("\u8BF7\u81F3\u5C11\u586B\u5199 3 \u4E2A\u5B57");
                return;
            }
            if (!change && name.isEmpty()) {
                display.setError("\u8BF7\u8F93\u5165\u6210\u5458\u59D3\u540D");
                return;
            }
            // The login name is either 3 to 64 characters of lowercase letters, digits, dot,
            // underscore or hyphen, starting with a letter or digit, or 2 to 3 characters from
            // U+4E00 to U+9FFF. Example: "abc" and "a.b" pass, ".ab" and "ab" fail.
            if (!change && !account.matches("(?:[a-z0-9][a-z0-9._-]{2,63}|[\u4e00-\u9fff]{2,3})")) {
                username.setError("\u8BF7\u8F93\u5165 3\u201364 \u4F4D\u5C0F\u5199\u5B57\u6BCD\u3001\u6570\u5B57\u6216 ._-\uff0C\u6216\u8F93\u5165 2\u20133 \u4E2A\u6C49\u5B57");
                return;
            }
            JSONObject body;
            try {
                JSONObject payload = new JSONObject().put("reason", message);
                // A change request flips the member's state, ACTIVE to SUSPENDED and anything else
                // to ACTIVE, and carries the row_version it was based on.
                if (change) {
                    payload.put("account_id", str(target, "id")).put("target_row_version", target.optLong("row_version")).put("requested_state", "ACTIVE".equals(str(target, "state")) ? "SUSPENDED" : "ACTIVE");
                } else {
                    payload.put("display_name", name).put("username", account).put("portal_role", "CONTRIBUTOR");
                }
                body = new JSONObject()
                    .put("project_id", str(selected[0], "id"))
                    .put("request_type", change ? "ACCOUNT_CHANGE" : "ACCOUNT_CREATE")
                    .put("title", change ? "\u53D8\u66F4\u8D26\u53F7" : "\u5F00\u901A\u8D26\u53F7 " + account)
                    .put("payload", payload);
            } catch (JSONException exception) {
                status.setText("\u8BF7\u68C0\u67E5\u7533\u8BF7\u5185\u5BB9\u540E\u91CD\u8BD5\u3002");
                return;
            }
            String encoded = body.toString();
            // The key changes only when the body changes. Saving the same content again after an
            // unconfirmed failure sends the same key, while any edit gets a new one. The body is
            // built in the same order every time, so equal content gives an equal string.
            if (!encoded.equals(draft[0])) {
                draft[0] = encoded;
                draft[1] = UUID.randomUUID().toString();
            }
            save.setEnabled(false);
            status.setText("");
            // Draft creation sends no If-Match value.
            host.post(REQUESTS, body, draft[1], null, (response, error) -> {
                if (error != null) {
                    save.setEnabled(true);
                    status.setText("\u6682\u672A\u786E\u8BA4\u8349\u7A3F\u4FDD\u5B58\u7ED3\u679C\u3002\u53EF\u91CD\u8BD5\u4FDD\u5B58\uff0C\u6216\u8FD4\u56DE\u7533\u8BF7\u4E2D\u5FC3\u67E5\u770B\u3002");
                } else {
                    JSONObject requestBody = body(response);
                    // A reply without a UUID id leaves the form in place, since there is no
                    // request to show.
                    if (uuid(str(requestBody, "id")).isEmpty()) {
                        save.setEnabled(true);
                        status.setText("\u5C1A\u672A\u53D6\u5F97\u7533\u8BF7\u7F16\u53F7\uff0c\u8BF7\u8FD4\u56DE\u7533\u8BF7\u4E2D\u5FC3\u6838\u5BF9\u3002");
                    } else renderRequest(page.content, requestBody);
                }
            });
        });
        add(page.content, save, 12);
        open(change ? "\u8C03\u6574\u8D26\u53F7" : "\u5F00\u901A\u8D26\u53F7", page);
    }

    /**
     * Maps portal roles to labels; an unknown or empty role gets the default label.
     */
    private static String roleName(String role) {
        switch (role) {
            case "LEADER": return "\u56E2\u961F\u8D1F\u8D23\u4EBA";
            case "CONTRIBUTOR": return "\u91C7\u96C6\u6210\u5458";
            default: return "\u89D2\u8272\u5F85\u786E\u8BA4";
        }
    }

    /**
     * Maps account states to labels; an unknown or empty state gets the default label.
     */
    private static String accountState(String state) {
        switch (state) {
            case "PROVISIONING": return "\u5F00\u901A\u4E2D";
            case "ACTIVE": return "\u5DF2\u5F00\u901A";
            case "FAILED": return "\u5F00\u901A\u5931\u8D25";
            case "SUSPENDED": return "\u5DF2\u6682\u505C";
            case "REVOKED": return "\u5DF2\u64A4\u9500";
            default: return "\u8D26\u53F7\u72B6\u6001\u5F85\u786E\u8BA4";
        }
    }

    /**
     * Maps approval states to labels; an unknown or empty state gets the default label.
     */
    private static String approvalState(String state) {
        switch (state) {
            case "DRAFT": return "\u8349\u7A3F";
            case "SUBMITTED": return "\u5F85\u5BA1\u6279";
            case "APPROVED": return "\u5DF2\u6279\u51C6";
            case "REJECTED": return "\u672A\u901A\u8FC7";
            case "NEEDS_INFO": return "\u5F85\u8865\u5145\u8D44\u6599";
            case "WITHDRAWN": return "\u5DF2\u64A4\u56DE";
            default: return "\u5BA1\u6279\u72B6\u6001\u5F85\u786E\u8BA4";
        }
    }

    /**
     * Search bar over a paged results list. Each search relists from page 1 at path.apply(query),
     * and the bar's input is returned so callers can set its text.
     */
    private EditText search(
        LinearLayout content,
        String hint,
        java.util.function.UnaryOperator<String> path,
        String empty,
        RowRenderer renderer
    ) {
        LinearLayout results = column();
        SearchAction search = query -> list(results, path.apply(query), empty, renderer, () -> {});
        EditText input = searchBar(content, hint, search);
        add(content, results, 12);
        // The first load runs with an empty query.
        search.search("");
        return input;
    }

    /** A list path searched by q; an empty query gives the path as it is. */
    private static java.util.function.UnaryOperator<String> queried(String path) {
        return query -> query.isEmpty() ? path : withQuery(path, "q", query);
    }

    /**
     * Rounded search box with an icon, a 100-character input and a search button. Both the button
     * and the keyboard action run the same search.
     */
    private EditText searchBar(LinearLayout content, String hint, SearchAction search) {
        LinearLayout searchBox = ui.row();
        searchBox.setMinimumHeight(dp(56));
        searchBox.setPadding(dp(12), 0, 0, 0);
        searchBox.setBackground(ui.shape(
            -1182727,
            28,
            0
        ));
        searchBox.addView(
            icon(Symbol.SEARCH, MUTED),
            new LinearLayout.LayoutParams(dp(24), dp(24))
        );
        EditText input = new EditText(activity);
        input.setSingleLine();
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setHint(hint);
        input.setContentDescription(hint);
        input.setTextColor(TEXT);
        input.setHintTextColor(MUTED);
        input.setTextSize(16);
        input.setPadding(dp(12), 0, dp(12), 0);
        input.setMinHeight(dp(56));
        input.setBackgroundColor(Color.TRANSPARENT);
        input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(100)});
        ui.flexible(searchBox, input);
        // Hides the keyboard and searches with the trimmed text, so surrounding spaces never reach
        // the query.
        Runnable runSearch = () -> {
            InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
            if (imm != null) imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            search.search(input.getText().toString().trim());
        };
        Button submit = button("搜索", false, runSearch);
        ui.ripple(submit, Color.TRANSPARENT, 28, Color.TRANSPARENT);
        submit.setPadding(dp(8), dp(8), dp(12), dp(8));
        searchBox.addView(
            submit,
            new LinearLayout.LayoutParams(dp(60), ViewGroup.LayoutParams.WRAP_CONTENT)
        );
        // Any editor action runs the search, not only the search action, and returning true
        // consumes it.
        input.setOnEditorActionListener((view, actionId, event) -> {
            runSearch.run();
            return true;
        });
        add(content, searchBox, 12);
        return input;
    }

    /**
     * Paged list without a meta observer.
     */
    private void list(
        LinearLayout root,
        String path,
        String empty,
        RowRenderer renderer,
        Runnable header
    ) {
        list(root, path, empty, renderer, header, null);
    }

    /**
     * Clears root, runs header, then adds an items column for rows and a footer for the spinner,
     * errors and the load-more button, and loads page 1. meta, when given, sees page 1's meta.
     */
    private void list(
        LinearLayout root,
        String path,
        String empty,
        RowRenderer renderer,
        Runnable header,
        java.util.function.Consumer<JSONObject> meta
    ) {
        root.removeAllViews();
        header.run();
        LinearLayout items = column();
        add(root, items, 0);
        LinearLayout footer = column();
        add(root, footer, 8);
        load(items, footer, path, empty, renderer, 1, meta);
    }

    /**
     * Loads one page and appends its rows to items, which keeps earlier pages. The footer is
     * rebuilt for each page.
     */
    private void load(
        LinearLayout items,
        LinearLayout footer,
        String path,
        String empty,
        RowRenderer renderer,
        int page,
        java.util.function.Consumer<JSONObject> meta
    ) {
        footer.removeAllViews();
        ProgressBar loading = new ProgressBar(activity);
        LinearLayout.LayoutParams loadingParams = new LinearLayout.LayoutParams(dp(28), dp(28));
        loadingParams.gravity = Gravity.CENTER_HORIZONTAL;
        loadingParams.setMargins(0, dp(12), 0, dp(12));
        footer.addView(loading, loadingParams);
        // Example: REQUESTS + "?request_type=ACCOUNT_CREATE" on page 2 becomes that path with
        // &page=2&limit=25.
        String url = withQuery(withQuery(path, "page", String.valueOf(page)), "limit", String.valueOf(PAGE_SIZE));
        host.get(url, (body, error) -> {
            footer.removeAllViews();
            JSONObject pageMeta = body == null ? null : body.optJSONObject("meta");
            // The meta observer hears only page 1, and hears null when that page failed.
            if (page == 1 && meta != null) meta.accept(error == null ? pageMeta : null);
            if (error != null) {
                // A retry reloads the same page, so rows already shown stay and nothing is
                // duplicated.
                failure(footer, "\u6682\u65F6\u65E0\u6CD5\u52A0\u8F7D", error, () -> load(items, footer, path, empty, renderer, page, meta));
                return;
            }
            JSONArray data = body == null ? null : body.optJSONArray("data");
            if (data == null) {
                failure(footer, "\u6682\u65F6\u65E0\u6CD5\u8BFB\u53D6\u8BB0\u5F55", null, () -> load(items, footer, path, empty, renderer, page, meta));
                return;
            }
            int count = data.length();
            // The empty state appears only on page 1; an empty later page just adds nothing.
            if (page == 1 && count == 0) {
                emptyState(footer, Symbol.CLIPBOARD, empty, "\u53EF\u4EE5\u8C03\u6574\u641C\u7D22\u6761\u4EF6\u6216\u7A0D\u540E\u91CD\u8BD5");
                return;
            }
            for (int index = 0; index < count; index++) {
                JSONObject item = data.optJSONObject(index);
                if (item != null) renderer.show(items, item);
            }
            // More pages are offered only when meta exists and total_pages is above this page.
            // Without meta the list stops after one page.
            if (pageMeta != null) {
                int totalPages = pageMeta.optInt("total_pages", page);
                if (page < totalPages) {
                    add(footer, button("\u52A0\u8F7D\u66F4\u591A", false, () -> load(items, footer, path, empty, renderer, page + 1, meta)), 0);
                }
            }
        });
    }

    /**
     * Shows a failure card. An error containing 403, or the literal phrase checked here, gets the
     * no-permission text; anything else gets the network text. A retry button appears only when
     * retry is given.
     */
    private void failure(LinearLayout root, String title, String error, Runnable retry) {
        boolean permission = error != null && (error.contains("403") || error.contains("\u65E0\u6743\u9650"));
        message(root, title, permission ? "\u5F53\u524D\u8D26\u53F7\u65E0\u6743\u67E5\u770B\u6B64\u5185\u5BB9\u3002" : "\u8BF7\u68C0\u67E5\u7F51\u7EDC\uff0C\u7A0D\u540E\u518D\u8BD5\u3002");
        if (retry != null) add(root, button("\u91CD\u65B0\u52A0\u8F7D", false, retry), 8);
    }

    /**
     * Tab bar: one button and underline per value, with selected styled first. A tap restyles
     * every tab and then reports its index.
     */
    private void choices(LinearLayout root, String[] values, int selected, ChoiceAction choose) {
        LinearLayout bar = new LinearLayout(activity);
        Button[] buttons = new Button[values.length];
        View[] lines = new View[values.length];
        for (int index = 0; index < values.length; index++) {
            LinearLayout item = column();
            Button button = button(values[index], false, null);
            button.setPadding(dp(8), dp(8), dp(8), dp(8));
            ui.ripple(button, Color.TRANSPARENT, 0, Color.TRANSPARENT);
            buttons[index] = button;
            add(item, button, 0);
            View line = new View(activity);
            lines[index] = line;
            line.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(3)
            );
            lineParams.setMarginStart(dp(16));
            lineParams.setMarginEnd(dp(16));
            item.addView(line, lineParams);
            ui.flexible(bar, item);
            style(button, line, index == selected);
            // Captures the loop index so each listener reports its own tab.
            int current = index;
            button.setOnClickListener(view -> {
                for (int tab = 0; tab < buttons.length; tab++) {
                    style(buttons[tab], lines[tab], tab == current);
                }
                choose.choose(current);
            });
        }
        add(root, bar, 0);
        ui.divider(root);
    }

    /**
     * Selected tabs get the brand color and a visible underline; the others get the muted color
     * and a transparent one.
     */
    private void style(Button button, View line, boolean active) {
        button.setSelected(active);
        button.setTextColor(active ? PRIMARY : MUTED);
        line.setBackground(ui.shape(active ? PRIMARY : Color.TRANSPARENT, 2, 0));
    }

    /**
     * Labelled input. max caps its length in chars, and multiline gives it a taller minimum
     * height.
     */
    private EditText field(LinearLayout root, String name, int max, boolean multiline) {
        TextView label = label(name, 14, TEXT);
        add(root, label, 12);
        EditText input = new EditText(activity);
        // A generated id lets setLabelFor tie the label to this input for accessibility services.
        input.setId(View.generateViewId());
        label.setLabelFor(input.getId());
        input.setTextColor(TEXT);
        input.setTextSize(16);
        input.setInputType(multiline
            ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
            : InputType.TYPE_CLASS_TEXT);
        input.setMinHeight(dp(multiline ? 88 : 56));
        input.setPadding(dp(12), dp(8), dp(12), dp(8));
        input.setBackground(ui.shape(Ui.WHITE, 8, BORDER));
        input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(max)});
        add(root, input, 4);
        return input;
    }

    /**
     * Every screen opens through the host with its Page's root view.
     */
    private void open(String title, Page page) { host.openSecondary(title, page.root); }
    private void message(LinearLayout root, String title, String body) {
        LinearLayout card = card();
        heading(card, title, 16, TEXT);
        text(card, body, MUTED);
        add(root, card, 12);
    }

    /**
     * Centered icon, title and hint, used where a list has no rows.
     */
    private void emptyState(LinearLayout root, Symbol symbol, String title, String body) {
        LinearLayout empty = column();
        empty.setGravity(Gravity.CENTER_HORIZONTAL);
        empty.setPadding(dp(16), dp(36), dp(16), dp(36));
        empty.addView(
            icon(symbol, PRIMARY, 48),
            new LinearLayout.LayoutParams(dp(48), dp(48))
        );
        TextView heading = ui.heading(title, 16);
        heading.setGravity(Gravity.CENTER);
        add(empty, heading, 12);
        TextView detail = label(body, 14, MUTED);
        detail.setGravity(Gravity.CENTER);
        add(empty, detail, 6);
        add(root, empty, 4);
    }

    /**
     * Tappable record card: title with a state chip, subtitle, time with an arrow, and an optional
     * id line. highlighted turns the chip green.
     */
    private void recordCard(
        LinearLayout root,
        String title,
        String subtitle,
        String time,
        String id,
        String state,
        boolean highlighted,
        Runnable click
    ) {
        LinearLayout card = ui.card();
        ui.ripple(card, Ui.WHITE, 12, BORDER);
        LinearLayout top = ui.row();
        ui.flexible(top, ui.heading(title, 16));
        ui.gap(top, 8);
        top.addView(ui.chip(
            state,
            highlighted ? Ui.GREEN : MUTED,
            highlighted ? Ui.GREEN_BG : SURFACE
        ));
        add(card, top, 0);
        text(card, subtitle, MUTED);
        LinearLayout meta = ui.row();
        TextView metaText = label(time, 14, MUTED);
        ui.flexible(meta, metaText);
        meta.addView(icon(Symbol.ARROW, MUTED), new LinearLayout.LayoutParams(dp(20), dp(20)));
        add(card, meta, 8);
        if (!id.isEmpty()) add(card, label(id, 12, MUTED), 8);
        card.setFocusable(true);
        card.setContentDescription(
            title + "\uff0c" + state + "\uff0c" + subtitle + "\uff0c" + time
        );
        card.setOnClickListener(view -> click.run());
        // The first card in root gets no top margin; later ones get 8.
        add(root, card, root.getChildCount() == 0 ? 0 : 8);
    }
    /**
     * Row without an icon or status chip.
     */
    private void row(LinearLayout root, String title, String subtitle, Runnable action) {
        row(root, null, title, subtitle, "", action);
    }

    /**
     * Row with an optional symbol drawn on a tinted round background.
     */
    private void row(
        LinearLayout root,
        Symbol symbol,
        String title,
        String subtitle,
        String status,
        Runnable action
    ) {
        View leading = symbol == null ? null : icon(symbol, PRIMARY);
        if (leading != null) leading.setBackground(ui.shape(TONE, 24, 0));
        iconRow(root, leading, title, subtitle, status, action);
    }

    /**
     * Tappable list row. A divider goes between two consecutive rows, but not between a row and a
     * heading or other view before it.
     */
    private void iconRow(
        LinearLayout root,
        View leading,
        String title,
        String subtitle,
        String status,
        Runnable action
    ) {
        LinearLayout card = ui.row();
        card.setMinimumHeight(dp(72));
        card.setPadding(0, dp(10), 0, dp(10));
        ui.ripple(card, Color.TRANSPARENT, 0, Color.TRANSPARENT);
        if (leading != null) {
            card.addView(leading, new LinearLayout.LayoutParams(dp(48), dp(48)));
            ui.gap(card, 12);
        }
        LinearLayout content = column();
        TextView titleView = label(title, 16, TEXT);
        titleView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        add(content, titleView, 0);
        if (!subtitle.isEmpty()) add(content, label(subtitle, 14, MUTED), 2);
        ui.flexible(card, content);
        ui.gap(card, 8);
        if (!status.isEmpty()) card.addView(ui.chip(status, MUTED, SURFACE));
        card.addView(icon(Symbol.ARROW, MUTED), new LinearLayout.LayoutParams(dp(20), dp(20)));
        card.setFocusable(true);
        card.setContentDescription(title + (subtitle.isEmpty() ? "" : "\uff0c" + subtitle)
            + (status.isEmpty() ? "" : "\uff0c" + status));
        card.setOnClickListener(view -> action.run());
        // The class object works as a marker tag, so the next row can recognize this one as a row.
        card.setTag(SecondaryScreens.class);
        int previous = root.getChildCount() - 1;
        // Example: two rows added one after the other get a divider between them, while a row
        // added after a heading does not.
        if (previous >= 0 && root.getChildAt(previous).getTag() == SecondaryScreens.class) {
            ui.divider(root);
        }
        add(root, card, 0);
    }
    /**
     * Label and value block; the value text can be selected and copied.
     */
    private void kv(LinearLayout root, String key, String value) {
        LinearLayout card = column();
        card.setPadding(dp(12), dp(8), dp(12), dp(8));
        card.setBackground(ui.shape(SURFACE, 8, 0));
        text(card, key, MUTED);
        TextView detail = label(value, 16, TEXT);
        detail.setTextIsSelectable(true);
        add(card, detail, 2);
        add(root, card, 6);
    }
    private void section(LinearLayout root, String text) { heading(root, text, 15, PRIMARY); }
    private void title(LinearLayout root, String text) { heading(root, text, 24, TEXT); }

    /**
     * Bold text, also marked as a heading for accessibility services on API 28 and later.
     */
    private void heading(LinearLayout root, String value, int size, int color) {
        TextView view = label(value, size, color);
        view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        if (Build.VERSION.SDK_INT >= 28) view.setAccessibilityHeading(true);
        add(root, view, 12);
    }

    private View icon(Symbol symbol, int color) { return icon(symbol, color, 24); }

    /**
     * Draws symbol as strokes in a square no larger than maxDp, centered in the view. The 24-unit
     * drawings are scaled to that square.
     */
    private View icon(Symbol symbol, int color, int maxDp) {
        return new View(activity) {
            private final Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
            private final Path path = new Path();
            {
                setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                stroke.setColor(color);
                stroke.setStyle(Paint.Style.STROKE);
                stroke.setStrokeWidth(1.7f);
                stroke.setStrokeCap(Paint.Cap.ROUND);
                stroke.setStrokeJoin(Paint.Join.ROUND);
            }
            @Override protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                // Example: a 48 by 48 dp view with maxDp 24 draws a 24 dp icon, offset by 12 dp on
                // each side.
                float size = Math.min(Math.min(getWidth(), getHeight()), dp(maxDp));
                canvas.save();
                canvas.translate((getWidth() - size) / 2f, (getHeight() - size) / 2f);
                float scale = size / 24f;
                canvas.scale(scale, scale);
                switch (symbol) {
                    case SEARCH:
                        canvas.drawCircle(10.5f, 10.5f, 5.5f, stroke);
                        canvas.drawLine(15f, 15f, 20f, 20f, stroke);
                        break;
                    case ARROW:
                        line(canvas, 9f, 6f, 15f, 12f, 9f, 18f);
                        break;
                    case CLIPBOARD:
                        canvas.drawRoundRect(5f, 5f, 19f, 22f, 2f, 2f, stroke);
                        canvas.drawRoundRect(9f, 2f, 15f, 7f, 2f, 2f, stroke);
                        canvas.drawLine(8f, 11f, 16f, 11f, stroke);
                        canvas.drawLine(8f, 15f, 16f, 15f, stroke);
                        break;
                    case PERSON:
                        canvas.drawCircle(12f, 7f, 3.5f, stroke);
                        canvas.drawArc(4f, 12f, 20f, 26f, 180f, 180f, false, stroke);
                        break;
                    case DEVICE:
                        canvas.drawRoundRect(4f, 7f, 20f, 19f, 2f, 2f, stroke);
                        canvas.drawCircle(12f, 13f, 3f, stroke);
                        line(canvas, 8f, 7f, 9f, 4f, 15f, 4f, 16f, 7f);
                        break;
                    case SETTINGS:
                        canvas.drawLine(5f, 5f, 5f, 11f, stroke);
                        canvas.drawCircle(5f, 13f, 2f, stroke);
                        canvas.drawLine(5f, 15f, 5f, 20f, stroke);
                        canvas.drawLine(12f, 4f, 12f, 7f, stroke);
                        canvas.drawCircle(12f, 9f, 2f, stroke);
                        canvas.drawLine(12f, 11f, 12f, 20f, stroke);
                        canvas.drawLine(19f, 4f, 19f, 13f, stroke);
                        canvas.drawCircle(19f, 15f, 2f, stroke);
                        canvas.drawLine(19f, 17f, 19f, 20f, stroke);
                        break;
                    case INFO:
                        canvas.drawCircle(12f, 12f, 8.5f, stroke);
                        canvas.drawPoint(12f, 8f, stroke);
                        canvas.drawLine(12f, 11f, 12f, 16f, stroke);
                        break;
                    default:
                        break;
                }
                canvas.restore();
            }

            // Draws an open polyline through coordinate pairs, reusing one Path.
            private void line(Canvas canvas, float... values) {
                path.rewind();
                path.moveTo(values[0], values[1]);
                for (int i = 2; i < values.length; i += 2) path.lineTo(values[i], values[i + 1]);
                canvas.drawPath(path, stroke);
            }
        };
    }
    private void text(LinearLayout root, String value, int color) { add(root, label(value, 14, color), 4); }
    private TextView label(String value, int size, int color) {
        return ui.text(value, size, color);
    }
    /**
     * A null action becomes a no-op, so every button made here has a listener.
     */
    private Button button(String value, boolean primary, Runnable action) {
        return ui.button(value, primary, action == null ? () -> {} : action);
    }
    /**
     * Copies value and confirms with a toast. Nothing happens, not even the toast, when there is
     * no clipboard service.
     */
    private void copy(String description, String value) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(description, value));
            toast("\u5DF2\u590D\u5236" + description);
        }
    }
    private void toast(String message) { Toast.makeText(activity, message, Toast.LENGTH_SHORT).show(); }

    /**
     * Rounded surface card with padding, used for grouped content.
     */
    private LinearLayout card() {
        LinearLayout card = column();
        card.setBackground(ui.shape(SURFACE, 16, 0));
        card.setPadding(dp(14), dp(6), dp(14), dp(14));
        return card;
    }

    private LinearLayout column() { return ui.column(); }
    /**
     * Every child fills the width and wraps its height, with top given in dp.
     */
    private void add(LinearLayout root, View view, int top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(top);
        root.addView(view, params);
    }
    private int dp(int value) { return ui.dp(value); }

    /**
     * content and root are the same view; content is filled, and root is handed to open.
     */
    private final class Page {
        final LinearLayout content = column();
        final View root = content;
    }

    /**
     * Unwraps a data envelope when there is one, otherwise returns the object itself; null gives
     * an empty object.
     */
    private static JSONObject body(JSONObject response) {
        if (response == null) return new JSONObject();
        JSONObject data = response.optJSONObject("data");
        return data == null ? response : data;
    }
    private static int count(JSONArray array) { return array == null ? 0 : array.length(); }
    /**
     * Missing fields, JSON null and a null item all give an empty string. optString turns numbers
     * and booleans into their text.
     */
    private static String str(JSONObject item, String name) { return item == null || item.isNull(name) ? "" : item.optString(name, ""); }
    /**
     * Returns the first non-empty field among names, in order, otherwise fallback.
     */
    private static String first(JSONObject item, String fallback, String... names) {
        for (String name : names) { String value = str(item, name); if (!value.isEmpty()) return value; }
        return fallback;
    }
    /**
     * Accepts only the 8-4-4-4-12 hex form, in either letter case, and returns anything else as an
     * empty string, so callers test isEmpty() to reject it.
     */
    private static String uuid(String value) { return value != null && value.matches("[0-9a-fA-F]{8}(?:-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}") ? value : ""; }
    /**
     * Appends with ? or &, depending on whether path already has a query. Only the value is
     * encoded: withQuery("/x?a=1", "q", "a b") gives "/x?a=1&q=a%20b".
     */
    private static String withQuery(String path, String name, String value) { return path + (path.contains("?") ? "&" : "?") + name + "=" + Uri.encode(value); }

    /**
     * Formats an epoch-milliseconds number or an offset date-time string in Asia/Shanghai. For
     * example, 00:00:00 at offset Z shows as 08:00:00. A missing value gets one label, and an
     * unparseable one gets another.
     */
    private static String time(JSONObject item, String name) {
        if (item == null || item.isNull(name)) return "\u672A\u8BB0\u5F55";
        Object value = item.opt(name);
        try {
            if (value instanceof Number) {
                return Instant.ofEpochMilli(((Number) value).longValue())
                    .atZone(ZoneId.of("Asia/Shanghai")).format(TIME_FORMAT);
            }
            return OffsetDateTime.parse(String.valueOf(value))
                .atZoneSameInstant(ZoneId.of("Asia/Shanghai")).format(TIME_FORMAT);
        } catch (RuntimeException ignored) {
            return "\u65F6\u95F4\u5F85\u786E\u8BA4";
        }
    }

    /**
     * Splits milliseconds into hours, minutes and seconds. Hours appear only from one hour up, and
     * minutes always appear. Example: 3723000 ms gives 1 hour 2 minutes 3 seconds, and 45000 ms
     * gives 0 minutes 45 seconds. A missing or negative value gets the not-recorded label.
     */
    private static String duration(JSONObject item, String name) {
        long millis = item == null ? -1 : item.optLong(name, -1);
        if (millis < 0) return "\u672A\u8BB0\u5F55";
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds / 60) % 60;
        long remainder = seconds % 60;
        return (hours >= 1 ? hours + " \u5C0F\u65F6 " : "") + minutes + " \u5206 " + remainder + " \u79D2";
    }
}

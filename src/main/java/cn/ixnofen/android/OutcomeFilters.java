/*
 * Holds the recording-list filters as an immutable record, turns them into a request path with
 * query parameters and a readable summary, and builds the dialog that edits them. `show` fills a
 * scrollable form from the current values. Only a valid "查询" produces a new record from the
 * widgets, "重置" hands back `EMPTY`, and "取消" calls nothing. An empty string or a null date means
 * "no filter" everywhere, so `EMPTY` yields the bare `PATH` and an empty description. Dates are
 * whole days taken at UTC+8, and the project choices come from a JSON array of objects with `id`
 * and `name`.
 */
package cn.ixnofen.android;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.net.Uri;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** Filters for the submitted-recording query, sent to the server as query parameters. */
record OutcomeFilters(String projectId, String query, LocalDate from, LocalDate through, String qualityState) {
  /**
   * String components must be non-null, because `path`, `description` and `show` call `isEmpty` or
   * `equals` on them. An absent filter is "" for strings and null for dates.
   */
  static final OutcomeFilters EMPTY = new OutcomeFilters("", "", null, null, "");

  static final String PATH = "/v1/partner/me/execution-recordings";

  /**
   * The same fixed offset is used for the day boundaries sent to the server and for "today" in the
   * date picker.
   */
  private static final ZoneOffset BEIJING = ZoneOffset.ofHours(8);
  /**
   * The empty value is the "no quality filter" entry, and it is listed first so a spinner with no
   * match falls back to it.
   */
  private static final Option ALL = new Option("", "全部");
  private static final List<Option> QUALITY = List.of(
    ALL,
    new Option("PASS", "通过"),
    new Option("FAIL", "未通过"),
    new Option("UNKNOWN", "暂无法判定"),
    new Option("NOT_RUN", "尚未质检"),
    new Option("WAITING", "等待质检条件"),
    new Option("QUEUED", "等待质检"),
    new Option("RUNNING", "质检中"),
    new Option("STOPPING", "正在停止"),
    new Option("CANCELLED", "已取消"),
    new Option("FAILED", "执行失败"),
    new Option("SUPERSEDED", "因升级结束的旧执行")
  );

  /**
   * Record `equals` compares all five components, so any non-empty string or non-null date makes
   * this false.
   */
  boolean isEmpty() {
    return equals(EMPTY);
  }

  String path() {
    // Parameters are added in a fixed order and only for filters that are set. For example, a
    // query of "a b" alone gives `PATH` followed by "?q=a%20b".
    Uri.Builder uri = Uri.parse(PATH).buildUpon();
    if (!projectId.isEmpty()) uri.appendQueryParameter("project_id", projectId);
    if (!query.isEmpty()) uri.appendQueryParameter("q", query);
    if (from != null) uri.appendQueryParameter("from_time", timestamp(from));
    // The end date is inclusive, so the upper bound is the start of the following day.
    if (through != null) uri.appendQueryParameter("until_time", timestamp(through.plusDays(1)));
    if (!qualityState.isEmpty()) uri.appendQueryParameter("quality_state", qualityState);
    return uri.build().toString();
  }

  /**
   * Labels of the filters that are set are joined with " · ", and the result is "" when nothing is
   * set. A project ID missing from `projects` reads "当前项目不可用", an open date end reads "不限", and an
   * unknown quality code reads "—".
   */
  String description(JSONArray projects) {
    List<String> parts = new ArrayList<>();
    if (!projectId.isEmpty()) parts.add("项目 " + label(projectOptions(projects), projectId, "当前项目不可用"));
    if (!query.isEmpty()) parts.add("关键词 " + query);
    if (from != null || through != null) parts.add("接收完成日期 " + (from == null ? "不限" : from) + " 至 " + (through == null ? "不限" : through));
    if (!qualityState.isEmpty()) parts.add("质检结果 " + label(QUALITY, qualityState, "—"));
    return String.join(" · ", parts);
  }

  /**
   * Every widget starts from this record's values, and `onFilters` receives either `EMPTY` or a
   * fully validated new record.
   */
  void show(MainActivity host, JSONArray projects, Consumer<OutcomeFilters> onFilters) {
    var ui = host.ui;
    LinearLayout content = ui.column();
    content.setPadding(ui.dp(24), ui.dp(8), ui.dp(24), ui.dp(12));

    // If `projectId` is not among the options, the spinner stays on "全部项目", so confirming without
    // a change clears the project filter.
    Spinner project = spinner(host, content, "项目", projectOptions(projects), projectId);
    addLabel(ui, content, "关键词");
    EditText text = ui.field("原始录制 ID、任务名称或客户端提交编号", 1);
    text.setSingleLine(true);
    text.setText(query);
    ui.add(content, text);
    addLabel(ui, content, "接收完成日期");
    // Each `DateField` keeps its own mutable date, which is read only when "查询" is pressed.
    DateField start = new DateField(host, content, "开始日期", from);
    DateField end = new DateField(host, content, "结束日期", through);
    Spinner quality = spinner(host, content, "质检结果", QUALITY, qualityState);

    ScrollView scroll = new ScrollView(host);
    scroll.addView(content);
    // Giving focus to the container keeps the keyword field from taking focus when the dialog
    // opens.
    content.setFocusableInTouchMode(true);
    content.requestFocus();
    // `getButton` only returns a button once the dialog is shown, which is why the real positive
    // listener is installed in the show listener. Reset and cancel keep the builder's default
    // dismissal.
    AlertDialog dialog = new AlertDialog.Builder(host)
      .setTitle("筛选录制")
      .setView(scroll)
      .setNegativeButton("取消", null)
      .setNeutralButton("重置", (d, which) -> onFilters.accept(EMPTY))
      .setPositiveButton("查询", null)
      .create();
    // The positive button is rebound so that invalid input keeps the dialog open.
    dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
      // The trimmed text is both validated and stored, so leading or trailing spaces never reach
      // the `q` parameter.
      String trimmed = text.getText().toString().trim();
      // Code points are counted instead of UTF-16 chars, so a surrogate-pair character counts
      // once. Exactly 100 passes and 101 is rejected.
      if (trimmed.codePointCount(0, trimmed.length()) > 100) {
        text.setError("关键词最多输入 100 个字符");
        text.requestFocus();
        return;
      }
      // The check only applies when both ends are set, and an end on the same day as the start is
      // allowed.
      if (start.value != null && end.value != null && end.value.isBefore(start.value)) {
        Toast.makeText(host, "结束日期不能早于开始日期", Toast.LENGTH_SHORT).show();
        return;
      }
      OutcomeFilters value = new OutcomeFilters(
        selected(project), trimmed, start.value, end.value, selected(quality));
      dialog.dismiss();
      onFilters.accept(value);
    }));
    dialog.show();
  }

  /**
   * The day is taken at midnight at +08:00 and formatted as "yyyy-MM-ddT00:00:00+08:00".
   */
  private static String timestamp(LocalDate day) {
    return day.atStartOfDay().atOffset(BEIJING).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
  }

  /**
   * The list always starts with the "" entry. Items that are not objects, or that lack a non-empty
   * `id`, are skipped, and a missing name becomes "未命名项目". Duplicate IDs are kept.
   */
  private static List<Option> projectOptions(JSONArray projects) {
    List<Option> values = new ArrayList<>();
    values.add(new Option("", "全部项目"));
    if (projects != null) {
      for (int i = 0; i < projects.length(); i++) {
        JSONObject project = projects.optJSONObject(i);
        if (project != null && !project.optString("id").isEmpty()) {
          values.add(new Option(project.optString("id"), project.optString("name", "未命名项目")));
        }
      }
    }
    return values;
  }

  /**
   * The first option with an equal value wins. The fallback is returned when none matches.
   */
  private static String label(List<Option> options, String value, String fallback) {
    for (Option option : options) if (option.value().equals(value)) return option.label();
    return fallback;
  }

  private static Spinner spinner(
    MainActivity host, LinearLayout parent, String label, List<Option> options, String selected
  ) {
    var ui = host.ui;
    addLabel(ui, parent, label);
    Spinner spinner = new Spinner(host, Spinner.MODE_DROPDOWN);
    spinner.setMinimumHeight(ui.dp(48));
    spinner.setContentDescription(label);
    // `ArrayAdapter` renders items through `toString`, which `Option` overrides to return its
    // label.
    ArrayAdapter<Option> adapter = new ArrayAdapter<>(host, android.R.layout.simple_spinner_item, options);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spinner.setAdapter(adapter);
    // When no option matches, the spinner's default first entry stays selected.
    for (int i = 0; i < options.size(); i++) {
      if (options.get(i).value().equals(selected)) {
        spinner.setSelection(i);
        break;
      }
    }
    ui.add(parent, spinner);
    return spinner;
  }

  private static String selected(Spinner spinner) {
    // Every adapter item here is an `Option`, and each list passed in has at least one entry, so a
    // selection exists.
    return ((Option) spinner.getSelectedItem()).value();
  }

  private static void addLabel(Ui ui, LinearLayout parent, String label) {
    ui.gap(parent, 8);
    ui.add(parent, ui.heading(label, 14));
  }

  private record Option(String value, String label) {
    @Override public String toString() { return label; }
  }

  /**
   * Provides one row with a button that opens a date picker and shows the label plus the chosen
   * date, and a "清除" button that empties it.
   */
  private static final class DateField {
    private final Button choose;
    private final Button clear;
    private final String label;
    private LocalDate value;

    DateField(MainActivity host, LinearLayout parent, String label, LocalDate initial) {
      this.label = label;
      var ui = host.ui;
      LinearLayout row = ui.row();
      choose = ui.button(label, false, () -> pick(host));
      clear = ui.button("清除", false, () -> set(null));
      clear.setContentDescription("清除" + label);
      ui.flexible(row, choose);
      ui.gap(row, 8);
      row.addView(clear);
      ui.add(parent, row);
      set(initial);
    }

    private void pick(MainActivity host) {
      // With no date set, the picker opens on today's date at UTC+8.
      LocalDate base = value == null ? LocalDate.now(BEIJING) : value;
      // `DatePickerDialog` months are zero-based, hence the -1 going in and +1 coming back.
      DatePickerDialog dialog = new DatePickerDialog(
        host,
        (picker, year, month, day) -> set(LocalDate.of(year, month + 1, day)),
        base.getYear(),
        base.getMonthValue() - 1,
        base.getDayOfMonth()
      );
      dialog.setTitle(label);
      dialog.show();
    }

    /**
     * All changes go through here so the value, the button text and the clear button stay in step.
     * Null shows the bare label and disables "清除".
     */
    private void set(LocalDate selected) {
      value = selected;
      choose.setText(selected == null ? label : label + " " + value);
      clear.setEnabled(value != null);
    }
  }
}

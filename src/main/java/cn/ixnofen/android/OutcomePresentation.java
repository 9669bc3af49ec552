/*
 * Turns fields of a task JSON object into display strings: a receive time to the minute in
 * Shanghai time, an hh:mm:ss duration from milliseconds, and a grouped integer count. Each reader
 * treats a null task, a missing key, a value of the wrong type, an unparsable time, or a negative
 * or non-finite number as unknown and shows "—".
 */
package cn.ixnofen.android;

import java.text.NumberFormat;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;

import org.json.JSONObject;

/** Formats task outcome fields for display, falling back to a dash for missing or invalid values. */
final class OutcomePresentation {
  /**
   * The zone converts the parsed offset time before formatting, so "…T00:30:00Z" is shown as "…
   * 08:30".
   */
  private static final DateTimeFormatter RECEIVED_MINUTE =
    DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm", Locale.ROOT).withZone(ZoneId.of("Asia/Shanghai"));
  private static final String UNKNOWN = "—";

  private OutcomePresentation() {
  }

  /**
   * `verified_at` must carry an offset, because `OffsetDateTime.parse` rejects strings without
   * one.
   */
  static String receivedAt(JSONObject task) {
    String verifiedAt = string(task, "verified_at");
    if (verifiedAt.isEmpty()) return UNKNOWN;
    try {
      return RECEIVED_MINUTE.format(OffsetDateTime.parse(verifiedAt));
    } catch (DateTimeParseException ignored) {
      return UNKNOWN;
    }
  }

  static String duration(JSONObject task, String key) {
    double milliseconds = nonnegativeNumber(task, key);
    if (Double.isNaN(milliseconds)) return UNKNOWN;
    // A positive value under one second shows "<00:00:01" instead of zero, while exactly 0 shows
    // "00:00:00".
    if (milliseconds > 0 && milliseconds < 1000) return "<00:00:01";
    // Fractions of a second are truncated and hours do not wrap, for example 90061000 ms becomes
    // 90061 s, shown as "25:01:01".
    long seconds = (long) (milliseconds / 1000);
    return String.format(Locale.ROOT, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
  }

  static String count(JSONObject task, String key) {
    double value = nonnegativeNumber(task, key);
    if (Double.isNaN(value)) return UNKNOWN;
    // The integer formatter rounds fractions and groups thousands, so 1234567 is shown as
    // "1,234,567".
    return NumberFormat.getIntegerInstance(Locale.SIMPLIFIED_CHINESE).format(value);
  }

  private static String string(JSONObject task, String key) {
    Object value = task == null ? null : task.opt(key);
    // Non-string values, numbers included, are treated as absent.
    return value instanceof String ? (String) value : "";
  }

  private static double nonnegativeNumber(JSONObject task, String key) {
    Object value = task == null ? null : task.opt(key);
    if (value instanceof Number) {
      double number = ((Number) value).doubleValue();
      // NaN serves as the "unknown" marker that the callers test for.
      if (Double.isFinite(number) && number >= 0) return number;
    }
    return Double.NaN;
  }
}

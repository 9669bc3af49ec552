/*
 * Stores one in-progress field recording timer and each account's finished records as JSON strings
 * in private SharedPreferences. A recording starts directly through start, or through
 * requestRecording, which keeps a pending entry until resolveRecording makes it active or drops
 * it. Only one active or pending entry may exist at a time. While a recording is active, reminder
 * stage, mute and location results update it in place. finish computes the elapsed time, puts the
 * record at the front of the account's list and clears the active entry. Every write is committed
 * synchronously and throws if the commit fails.
 */
package cn.ixnofen.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;

import java.time.Instant;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class FieldJournal {
	static final long LIMIT_MS = FieldTimerPolicy.LIMIT_MS; // 30 minutes.
	static final long WARNING_MS = FieldTimerPolicy.DEFAULT_WARNING_MS;
	static final String LOCATION_REQUEST = "capture_location_request";
	static final String LOCATION_TICKET = "capture_location_ticket";
	private final SharedPreferences store;
	/**
	 * Read once at construction; -1 means the boot count could not be read, which turns off the
	 * boot-count comparison in elapsed.
	 */
	private final int bootCount;
	FieldJournal(Context context) {
		store = context.getSharedPreferences("field.journal", Context.MODE_PRIVATE);
		int count = -1;
		try {
			count = Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
		} catch (SecurityException unavailable) {
			// Boot count is unreadable; keep -1.
		}
		bootCount = count;
	}
	JSONObject active() {
		try {
			// An empty "{}" means nothing is active. Corrupt JSON throws instead of returning
			// empty, so start cannot overwrite a damaged entry as if no recording existed.
			return new JSONObject(store.getString("active", "{}"));
		} catch (JSONException e) {
			throw new IllegalStateException("无法读取本机计时，请保留应用数据", e);
		}
	}
	JSONObject pendingRecording() {
		try {
			return new JSONObject(store.getString("pending_recording", "{}"));
		} catch (JSONException e) {
			throw new IllegalStateException("无法读取本机开录请求", e);
		}
	}
	static boolean ownedBy(JSONObject local, String accountId) {
		// False for an empty account id or a record without an id, so the empty "{}" active object
		// never counts as owned.
		return !accountId.isEmpty() && !local.optString("id").isEmpty()
				&& accountId.equals(local.optString("account_id"));
	}

	// The request stays pending until resolveRecording either activates or drops it.
	synchronized String requestRecording(JSONObject record, long start) {
		if (record.optString("account_id").isEmpty())
			throw new IllegalStateException("请先登录再开始录制");
		// A new request is refused while another recording is active or still pending, keeping at
		// most one of each.
		if (active().has("id") || pendingRecording().has("id"))
			throw new IllegalStateException("请先核对本次录制状态");
		try {
			JSONObject pending = new JSONObject(record.toString());
			String id = UUID.randomUUID().toString();
			// start is an elapsedRealtime value, so the wall start is pushed back by how long ago
			// that was. Example: wall 1,000,000, elapsedRealtime 50,000, start 40,000 gives
			// startWallMs 990,000.
			long startWallMs = System.currentTimeMillis() - (SystemClock.elapsedRealtime() - start);
			pending.put("id", id).put("start_at", Instant.ofEpochMilli(startWallMs).toString())
					.put("start_elapsed_ms", start).put("start_wall_ms", startWallMs).put("phone_recording", true);
			if (bootCount >= 0) {
				pending.put("start_boot_count", bootCount);
			}
			// Copies the timer settings into the record and clears any reminder progress.
			// Out-of-range settings throw IllegalArgumentException from the Settings constructor.
			freezeTimerSettings(pending);
			// Location fields copied from the caller's record are dropped, so the new recording
			// cannot inherit another capture's location.
			pending.remove(LOCATION_REQUEST);
			pending.remove(LOCATION_TICKET);
			write(store.edit().putString("pending_recording", pending.toString()));
			return id;
		} catch (JSONException e) {
			throw new IllegalStateException("无法保存开录请求", e);
		}
	}

	synchronized boolean resolveRecording(String id, boolean recording) {
		JSONObject pending = pendingRecording();
		// A stale or unknown id returns false and leaves storage untouched. True means the pending
		// entry was consumed, whether or not it became active.
		if (id.isEmpty() || !id.equals(pending.optString("id"))) {
			return false;
		}
		// Removing the pending entry and storing the active one share one commit, so neither
		// change is saved without the other.
		SharedPreferences.Editor editor = store.edit().remove("pending_recording");
		if (recording) {
			editor.putString("active", pending.toString());
		}
		write(editor);
		return true;
	}

	synchronized void muteReminder(String id) {
		JSONObject active = active();
		if (id.isEmpty() || !id.equals(active.optString("id"))) {
			return;
		}
		try {
			active.put("reminder_muted", true);
			write(store.edit().putString("active", active.toString()));
		} catch (JSONException e) {
			throw new IllegalStateException("无法保存提醒设置", e);
		}
	}

	JSONArray records(String accountId) {
		if (accountId.isEmpty()) {
			return new JSONArray();
		}
		try {
			// Kept per account under "records.<accountId>", newest first, because finish puts each
			// new record at the front.
			return new JSONArray(store.getString("records." + accountId, "[]"));
		} catch (JSONException e) {
			throw new IllegalStateException("无法读取本机现场记录，请保留应用数据", e);
		}
	}
	JSONObject draft(String accountId) {
		if (accountId.isEmpty()) {
			return new JSONObject();
		}
		try {
			return new JSONObject(store.getString("draft." + accountId, "{}"));
		} catch (JSONException e) {
			throw new IllegalStateException("无法读取本机准备草稿，请保留应用数据", e);
		}
	}
	void saveDraft(JSONObject source) {
		String accountId = source.optString("account_id");
		if (accountId.isEmpty()) {
			throw new IllegalStateException("需要登录后才能保存草稿");
		}
		try {
			// Parsing a string copy keeps freezeTimerSettings from changing the caller's object.
			JSONObject draft = new JSONObject(source.toString());
			freezeTimerSettings(draft);
			write(store.edit().putString("draft." + accountId, draft.toString()));
		} catch (JSONException e) {
			throw new IllegalStateException("无法保存本机准备草稿", e);
		}
	}

	synchronized JSONObject start(JSONObject source) {
		return start(source, null);
	}

	/**
	 * The optional locationRequest is copied and stamped with this capture's id and start time.
	 * isCapture and updateCaptureLocation later match on these fields.
	 */
	synchronized JSONObject start(JSONObject source, JSONObject locationRequest) {
		if (active().has("id") || pendingRecording().has("id"))
			throw new IllegalStateException("请先核对本机当前录制");
		try {
			JSONObject record = new JSONObject(source.toString());
			freezeTimerSettings(record);
			String id = UUID.randomUUID().toString();
			String startAt = Instant.now().toString();
			// No start_boot_count is added here, so elapsed uses the check that wall time and
			// monotonic time agree.
			record.put("id", id).put("start_at", startAt)
					.put("start_wall_ms", System.currentTimeMillis())
					.put("start_elapsed_ms", SystemClock.elapsedRealtime());
			record.remove(LOCATION_REQUEST);
			record.remove(LOCATION_TICKET);
			if (locationRequest != null) {
				JSONObject request = new JSONObject(locationRequest.toString());
				request.put("capture_id", id).put("captured_at", startAt);
				record.put(LOCATION_REQUEST, request);
			}
			write(store.edit().putString("active", record.toString()));
			return record;
		} catch (JSONException e) {
			throw new IllegalStateException("无法保存现场记录", e);
		}
	}

	JSONObject capture(String accountId, String captureId) {
		// Searches the active entry first, then the account's finished records. Only records that
		// carry a location request match; returns null when none does.
		JSONObject active = active();
		if (isCapture(active, accountId, captureId)) {
			return active;
		}
		JSONArray records = records(accountId);
		for (int i = 0; i < records.length(); i++) {
			JSONObject record = records.optJSONObject(i);
			if (isCapture(record, accountId, captureId)) {
				return record;
			}
		}
		return null;
	}

	synchronized boolean saveCaptureLocation(
			String accountId, String captureId, JSONObject location, String ticket) {
		// Returns false when no capture matches or when the location is refused. Only the entry
		// that matched is rewritten: either the active entry or the account's whole records array.
		JSONObject active = active();
		try {
			if (isCapture(active, accountId, captureId)) {
				if (!updateCaptureLocation(active, location, ticket)) {
					return false;
				}
				write(store.edit().putString("active", active.toString()));
				return true;
			}
			JSONArray records = records(accountId);
			for (int i = 0; i < records.length(); i++) {
				JSONObject record = records.optJSONObject(i);
				if (!isCapture(record, accountId, captureId)) {
					continue;
				}
				if (!updateCaptureLocation(record, location, ticket)) {
					return false;
				}
				write(store.edit().putString("records." + accountId, records.toString()));
				return true;
			}
			return false;
		} catch (JSONException e) {
			throw new IllegalStateException("无法保存本次采集定位", e);
		}
	}

	private static boolean isCapture(JSONObject record, String accountId, String captureId) {
		return record != null && !accountId.isEmpty() && accountId.equals(record.optString("account_id"))
				&& !captureId.isEmpty() && captureId.equals(record.optString("id"))
				&& record.optJSONObject(LOCATION_REQUEST) != null;
	}

	private static boolean updateCaptureLocation(
			JSONObject record, JSONObject location, String ticket) throws JSONException {
		// The incoming location must name this capture in capture_id.
		if (!record.optString("id").equals(location.optString("capture_id"))) {
			return false;
		}
		String existingTicket = record.optString(LOCATION_TICKET);
		if (!existingTicket.isEmpty()) {
			// Once ticketed, the location is kept; only the same ticket counts as saved.
			return existingTicket.equals(ticket);
		}
		record.put(LOCATION_REQUEST, location);
		// With an empty ticket the location is stored but not locked, so a later call can still
		// replace it.
		if (!ticket.isEmpty()) {
			record.put(LOCATION_TICKET, ticket);
		}
		return true;
	}
	// Stages only move forward; lower or repeated stages are ignored.
	synchronized void markReminderStage(String id, int stage) {
		JSONObject active = active();
		// optInt defaults to 0, so stage 0 is never stored. An id mismatch, including when nothing
		// is active, also returns.
		if (!id.equals(active.optString("id")) || stage <= active.optInt("last_reminder_stage")) {
			return;
		}
		try {
			active.put("last_reminder_stage", stage);
		} catch (JSONException e) {
			throw new IllegalStateException("无法保存本机提醒状态", e);
		}
		write(store.edit().putString("active", active.toString()));
	}
	synchronized void finish(String accountId, String endReason, boolean manualFallback) {
		finish(accountId, endReason, manualFallback, false);
	}

	synchronized void finish(
			String accountId, String endReason, boolean manualFallback, boolean deviceConfirmed) {
		JSONObject active = active();
		// Throws when nothing is active or the active recording belongs to another account.
		if (!active.has("id") || !accountId.equals(active.optString("account_id"))) {
			throw new IllegalStateException("无法确认本机计时归属");
		}
		JSONArray records = records(accountId);
		JSONArray next = new JSONArray();
		try {
			// The elapsed time is fixed at this moment. deviceConfirmed takes precedence over
			// manualFallback when both are true.
			active.put("elapsed_ms", elapsed(active)).put("end_at", Instant.now().toString())
					.put("confirmation", deviceConfirmed
							? "设备已确认停录并保存"
							: manualFallback ? "已人工确认停录" : "停录状态待核实")
					.put("end_reason", endReason);
			next.put(active);
			for (int i = 0; i < records.length(); i++) {
				next.put(records.get(i));
			}
		} catch (JSONException e) {
			throw new IllegalStateException("无法保存现场记录", e);
		}
		// Adding the record and removing the active entry share one commit, so a recording is
		// never both active and finished.
		write(store.edit().putString("records." + accountId, next.toString()).remove("active"));
	}
	void write(SharedPreferences.Editor editor) {
		// commit returns false when the write fails; throwing stops callers from acting as if the
		// data was saved.
		if (!editor.commit())
			throw new IllegalStateException("手机空间不足或数据无法写入，请重试");
	}

	static void configureTimer(
			JSONObject record, long durationMs, long warningMs, boolean soundEnabled, boolean vibrationEnabled) {
		// Validation happens in the Settings constructor, which throws IllegalArgumentException
		// for out-of-range values.
		FieldTimerPolicy.Settings settings = new FieldTimerPolicy.Settings(
				durationMs, warningMs, soundEnabled, vibrationEnabled);
		try {
			record.put("duration_ms", settings.durationMs())
					.put("warning_ms", settings.warningMs())
					.put("sound_enabled", settings.soundEnabled())
					.put("vibration_enabled", settings.vibrationEnabled());
		} catch (JSONException e) {
			throw new IllegalStateException("无法保存采集提醒设置", e);
		}
	}

	static FieldTimerPolicy.Settings timerSettings(JSONObject record) {
		// Missing fields fall back to the 30-minute limit, a 5-minute warning, and sound and
		// vibration on. Present but invalid values still throw.
		return new FieldTimerPolicy.Settings(
				record.optLong("duration_ms", FieldTimerPolicy.LIMIT_MS),
				record.optLong("warning_ms", FieldTimerPolicy.DEFAULT_WARNING_MS),
				record.optBoolean("sound_enabled", true),
				record.optBoolean("vibration_enabled", true));
	}

	static long duration(JSONObject record) {
		return timerSettings(record).durationMs();
	}

	static long warning(JSONObject record) {
		return timerSettings(record).warningMs();
	}

	static int reminderStage(JSONObject record, long elapsedMs) {
		return FieldTimerPolicy.reminderStage(elapsedMs, timerSettings(record));
	}

	private static void freezeTimerSettings(JSONObject record) {
		FieldTimerPolicy.Settings settings = timerSettings(record);
		configureTimer(record, settings.durationMs(), settings.warningMs(),
				settings.soundEnabled(), settings.vibrationEnabled());
		record.remove("last_reminder_stage");
		record.remove("reminder_muted");
	}

	long elapsed(JSONObject record) {
		// Records without a monotonic start count as 0 ms.
		if (!record.has("start_elapsed_ms")) return 0;
		// Wall time is clamped at 0 if the clock went backwards; the monotonic difference is only
		// clamped in the same-boot branch.
		long wall = Math.max(0, System.currentTimeMillis() - record.optLong("start_wall_ms"));
		long monotonic = SystemClock.elapsedRealtime() - record.optLong("start_elapsed_ms");
		int startBoot = record.optInt("start_boot_count", -1);
		// With both boot counts known, the monotonic clock is used on the same
		// boot; after a reboot the wall-clock duration is used.
		if (bootCount >= 0 && startBoot >= 0) {
			return startBoot == bootCount ? Math.max(0, monotonic) : wall;
		}
		// Without boot counts, trust the monotonic clock only when it agrees
		// with wall time to within 15 seconds.
		if (monotonic >= 0 && Math.abs(wall - monotonic) < 15_000) {
			return monotonic;
		}
		return wall;
	}
}

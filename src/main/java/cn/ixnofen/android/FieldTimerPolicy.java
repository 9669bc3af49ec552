/*
 * Sets the timer bounds and maps elapsed time to reminder stages. Stage 0 is before the warning
 * window, 1 is inside it, and 2 is at the limit, rising by one every five minutes after. Settings
 * rejects invalid durations and warnings.
 */
package cn.ixnofen.android;

/** Timer limits and reminder stages. */
final class FieldTimerPolicy {
	static final long LIMIT_MS = 30 * 60 * 1000L;
	static final long DEFAULT_WARNING_MS = 5 * 60 * 1000L;
	static final long REPEAT_MS = 5 * 60 * 1000L;

	private FieldTimerPolicy() {}

	static Settings defaults() {
		return new Settings(LIMIT_MS, DEFAULT_WARNING_MS, true, true);
	}

	static int reminderStage(long elapsedMs, Settings settings) {
		if (elapsedMs >= settings.durationMs()) {
			// Stage 2 at the limit, then one more per repeat interval, capped.
			return 2 + (int) Math.min(
					1000, (elapsedMs - settings.durationMs()) / REPEAT_MS);
		}
		// A warning of 0 skips stage 1 entirely.
		return settings.warningMs() > 0
				&& elapsedMs >= settings.durationMs() - settings.warningMs() ? 1 : 0;
	}

	record Settings(long durationMs, long warningMs, boolean soundEnabled, boolean vibrationEnabled) {
		Settings {
			if (durationMs <= 0 || durationMs > LIMIT_MS) {
				throw new IllegalArgumentException("提醒时长须大于 0，且不超过 30 分钟");
			}
			if (warningMs < 0 || warningMs >= durationMs) {
				throw new IllegalArgumentException("提前提醒须小于本次提醒时长，也可以关闭");
			}
		}
	}
}

/*
 * Maps voice prompt language codes 0 and 1 to constants; get scans the constants and returns null
 * for any other code, so callers must check the result before use.
 */
package com.selvalix.obsensor.types;

/**
 * @brief Voice reminder language enumeration definition
 */
public enum DeviceVoicePromptLanguage {
	OB_DEVICE_VOICE_PROMPT_LANGUAGE_CHINESE(0),
	OB_DEVICE_VOICE_PROMPT_LANGUAGE_ENGLISH(1);

	private final int mValue;

	DeviceVoicePromptLanguage(int value) {
		this.mValue = value;
	}

	public int value() {
		return mValue;
	}

	public static DeviceVoicePromptLanguage get(int value) {
		for (DeviceVoicePromptLanguage type : DeviceVoicePromptLanguage.values()) {
			if (type.value() == value) {
				return type;
			}
		}
		return null;

	}
}

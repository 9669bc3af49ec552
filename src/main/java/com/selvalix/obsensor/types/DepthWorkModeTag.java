/*
 * Tags a depth work mode as device-defined (0) or custom (1); get looks up a tag by code and
 * returns null when the code is neither 0 nor 1.
 */
package com.selvalix.obsensor.types;

/**
 * @brief The working mode type of the depth sensor
 */
public enum DepthWorkModeTag {
	OB_DEVICE_DEPTH_WORK_MODE (0),
	OB_CUSTOM_DEPTH_WORK_MODE(1);

	private final int mValue;

	DepthWorkModeTag(int value) {
		this.mValue = value;
	}

	public int value() {
		return mValue;
	}

	public static DepthWorkModeTag get(int value) {
		for (int i = 0; i < DepthWorkModeTag.values().length; i++) {
			if (DepthWorkModeTag.values()[i].value() == value) {
				return DepthWorkModeTag.values()[i];
			}
		}
		return null;
	}
}

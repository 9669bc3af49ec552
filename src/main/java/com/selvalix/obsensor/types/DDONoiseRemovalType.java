/*
 * Maps the two noise removal types to codes 0 and 1; get reverses the mapping and returns null for
 * any other code.
 */
package com.selvalix.obsensor.types;

/**
 * @brief DDO noise removal type
 */
public enum DDONoiseRemovalType {

	NR_LUT (0),
	NR_OVERALL(1);

	private final int mValue;

	DDONoiseRemovalType(int value) {
		this.mValue = value;
	}

	public int value() {
		return mValue;
	}

	public static DDONoiseRemovalType get(int value) {
		for (DDONoiseRemovalType type : DDONoiseRemovalType.values()) {
			if (type.value() == value) {
				return type;
			}
		}
		return null;
	}
}

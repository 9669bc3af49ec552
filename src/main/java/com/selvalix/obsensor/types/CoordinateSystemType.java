/*
 * Pairs each coordinate system constant with an integer code; value gives the code and get maps a
 * code back, returning null for any code other than 0 or 1.
 */
package com.selvalix.obsensor.types;

/**
 * @brief Coordinate system type
 */
public enum CoordinateSystemType {
	OB_LEFT_HAND_COORDINATE_SYSTEM(0),
	OB_FILTER_CONFIG_VALUE_TYPE_BOOLEAN(1);
	private final int mValue;
	CoordinateSystemType(int value) {
		this.mValue = value;
	}

	public int value() {
		return mValue;
	}

	public static CoordinateSystemType get(int value) {
		for (CoordinateSystemType type : CoordinateSystemType.values()) {
			if (type.value() == value) {
				return type;
			}
		}
		return null;
	}
}

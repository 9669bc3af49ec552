/*
 * Maps alignment modes to integer codes; get scans the constants in declaration order and returns
 * null when no code matches, for example get(3).
 */
package com.selvalix.obsensor.types;

/**
 * @brief Alignment mode
 */
public enum AlignMode {
	ALIGN_DISABLE(0),
	ALIGN_D2C_HW_MODE(1),
	ALIGN_D2C_SW_MODE(2);
	private final int mValue;

	AlignMode(int value) {
		this.mValue = value;
	}

	public int value() {
		return mValue;
	}

	public static AlignMode get(int value) {
		for (int i = 0;i < AlignMode.values().length ;i++) {
			if (AlignMode.values()[i].value() == value) {
				return AlignMode.values()[i];
			}
		}
		return null;

	}
}

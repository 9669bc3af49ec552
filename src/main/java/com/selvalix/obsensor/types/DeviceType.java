/*
 * Maps camera type codes to constants; -1 has its own unknown constant, while get returns null for
 * any code not declared, such as 3.
 */
package com.selvalix.obsensor.types;

/**
 * @brief Camera type enumeration
 */
public enum DeviceType {
	OB_UNKNOWN_DEVICE_TYPE(-1),
	OB_STRUCTURED_LIGHT_MONOCULAR_CAMERA(0),
	OB_STRUCTURED_LIGHT_BINOCULAR_CAMERA(1),
	OB_TOF_CAMERA(2);

	private final int mValue;

	DeviceType(int value) {
		this.mValue = value;
	}

	public int value() {
		return mValue;
	}

	public static DeviceType get(int value) {
		for (DeviceType deviceType : DeviceType.values()) {
			if(deviceType.mValue == value) {
				return deviceType;
			}
		}
		return null;
	}
}

/*
 * Maps installation side codes 0 to 2 to constants, with 0 as the unknown side; get returns null,
 * not the unknown constant, for codes outside that range.
 */
package com.selvalix.obsensor.types;

/**
 * @brief Device installation side
 */
public enum DeviceInstallationSide {
	OB_DEVICE_INSTALLATION_SIDE_UNKNOWN(0),
	OB_DEVICE_INSTALLATION_SIDE_LEFT(1),
	OB_DEVICE_INSTALLATION_SIDE_RIGHT(2);

	private final int mValue;

	DeviceInstallationSide(int value) {
		this.mValue = value;
	}

	public int value() {
		return mValue;
	}

	public static DeviceInstallationSide get(int value) {
		for (DeviceInstallationSide type : DeviceInstallationSide.values()) {
			if (type.value() == value) {
				return type;
			}
		}
		return null;
	}
}

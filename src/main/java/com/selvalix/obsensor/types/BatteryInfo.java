package com.selvalix.obsensor.types;

/**
 * @brief Device power supply status information.
 */
public final class BatteryInfo {
	private final long capacity;
	private final long voltage;
	private final boolean charging;
	private final int temperature;
	private final boolean hasBattery;

	/**
	 * Immutable holder: fields are final, set only here and stored as passed, with no range or
	 * unit check; a false hasBattery does not clear the others.
	 */
	public BatteryInfo(long capacity, long voltage, boolean charging, int temperature, boolean hasBattery) {
		this.capacity = capacity;
		this.voltage = voltage;
		this.charging = charging;
		this.temperature = temperature;
		this.hasBattery = hasBattery;
	}

	/** @brief Battery capacity. */
	public long getCapacity() {
		return capacity;
	}

	/** @brief Battery voltage. */
	public long getVoltage() {
		return voltage;
	}

	public boolean isCharging() {
		return charging;
	}

	/** @brief Battery temperature. */
	public int getTemperature() {
		return temperature;
	}

	/** @brief Whether the device has a battery. */
	public boolean hasBattery() {
		return hasBattery;
	}
}

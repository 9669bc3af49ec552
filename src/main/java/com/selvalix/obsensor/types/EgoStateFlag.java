/*
 * Gives each device state its own bit, bits 0 to 6 of a 64-bit mask; EgoStateReport.hasStateFlag
 * tests them, so mask 48 means Wi-Fi and BLE connected.
 */
package com.selvalix.obsensor.types;

/** @brief Device state flags reported by the device. */
public enum EgoStateFlag {
    EXTERNAL_POWER(1L << 0),
    AUDIO_MUTED(1L << 1),
    STORAGE_PRESENT(1L << 2),
    WIFI_CONFIG_MODE(1L << 3),
    WIFI_CONNECTED(1L << 4),
    BLE_CONNECTED(1L << 5),
    HOST_CONNECTED(1L << 6);

    private final long value;

    EgoStateFlag(long value) {
        this.value = value;
    }

    public long value() {
        return value;
    }
}

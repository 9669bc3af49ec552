/*
 * Gives each device error its own bit, bits 0 to 22 of a 64-bit mask, so several errors can be set
 * at once. EgoStateReport.hasErrorFlag tests a flag with a bitwise AND, so a mask of 40 (bits 3
 * and 5) reports CAMERA and SYNC.
 */
package com.selvalix.obsensor.types;

/** @brief Device error flags reported by the device. */
public enum EgoErrorFlag {
    UNKNOWN(1L << 0),
    INTERNAL(1L << 1),
    SELF_TEST(1L << 2),
    CAMERA(1L << 3),
    IMU(1L << 4),
    SYNC(1L << 5),
    MIC(1L << 6),
    STORAGE_NOT_FOUND(1L << 7),
    STORAGE_READ_ONLY(1L << 8),
    STORAGE_LOW_SPACE(1L << 9),
    STORAGE_FULL(1L << 10),
    STORAGE_WRITE(1L << 11),
    FILE_SAVE(1L << 12),
    POWER(1L << 13),
    OVER_TEMP_PROTECTION(1L << 14),
    WIFI_CONFIG(1L << 15),
    WIFI_DISCONNECTED(1L << 16),
    BLE_DISCONNECTED(1L << 17),
    FW_UPGRADE(1L << 18),
    RECORD_ABORTED(1L << 19),
    VENC(1L << 20),
    POWER_LOW(1L << 21),
    POWER_LOW_CRITICAL(1L << 22);

    private final long value;

    EgoErrorFlag(long value) {
        this.value = value;
    }

    public long value() {
        return value;
    }
}

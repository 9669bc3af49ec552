/*
 * Maps device work state codes 0 to 10 to constants, with -1 as UNKNOWN.
 */
package com.selvalix.obsensor.types;

/** @brief Device working state reported by the device. */
public enum EgoWorkState {
    UNKNOWN(-1),
    BOOTING(0),
    SELF_TESTING(1),
    READY(2),
    RECORD_COUNTDOWN(3),
    RECORDING(4),
    STOPPING_RECORD(5),
    SAVING(6),
    FW_UPGRADING(7),
    SHUTTING_DOWN(8),
    FAULT(9),
    RECORD_SAVED(10);

    private final int value;

    EgoWorkState(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    /**
     * Never returns null: any code outside -1 to 10, for example 11, yields UNKNOWN, as does -1
     * itself.
     */
    public static EgoWorkState fromValue(int value) {
        for (EgoWorkState state : values()) {
            if (state.value == value) {
                return state;
            }
        }
        return UNKNOWN;
    }
}

package com.selvalix.obsensor.types;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * @brief Snapshot of the device Bluetooth pairing status.
 */
public final class BluetoothPairingInfo {
    /**
     * Raw pairing-state codes for getPairingState; the constructor does not check the value
     * against them.
     */
    public static final int PAIRING_STATE_UNPAIRED = 0;
    public static final int PAIRING_STATE_VALID = 1;
    public static final int PAIRING_STATE_INVALID = 2;

    private final int mPairingState;
    private final long mPairingTimeS;
    private final List<String> mPairedDeviceNames;

    public BluetoothPairingInfo(int pairingState, long pairingTimeS, String[] pairedDeviceNames) {
        mPairingState = pairingState;
        mPairingTimeS = pairingTimeS;
        // Copies the caller's array, so later changes to it are not seen; null yields an empty
        // list.
        List<String> names = new ArrayList<>();
        if (pairedDeviceNames != null) {
            Collections.addAll(names, pairedDeviceNames);
        }
        // Read-only view; getPairedDeviceNames hands out this same list without another copy.
        mPairedDeviceNames = Collections.unmodifiableList(names);
    }

    /** @brief Pairing state (0=unpaired, 1=valid, 2=invalid). */
    public int getPairingState() {
        return mPairingState;
    }

    /** @brief Pairing time, in seconds. */
    public long getPairingTimeS() {
        return mPairingTimeS;
    }

    /** @brief Names of the paired devices. */
    public List<String> getPairedDeviceNames() {
        return mPairedDeviceNames;
    }

    /** @brief Number of paired devices. */
    public int getPairedDeviceCount() {
        return mPairedDeviceNames.size();
    }
}

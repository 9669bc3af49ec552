/*
 * Holds the raw key and status codes of one key event and decodes them on each call, so codes
 * unknown to DirectionKey or DirectionKeyStatus still survive through getRawKey and getRawStatus.
 */
package com.selvalix.obsensor.types;

/** @brief Direction/power key event reported by the device. */
public final class DirectionKeyEvent {
    private final int rawKey;
    private final int rawStatus;

    public DirectionKeyEvent(int rawKey, int rawStatus) {
        this.rawKey = rawKey;
        this.rawStatus = rawStatus;
    }

    public DirectionKey getKey() {
        return DirectionKey.fromValue(rawKey);
    }

    public int getRawKey() {
        return rawKey;
    }

    public DirectionKeyStatus getStatus() {
        return DirectionKeyStatus.fromValue(rawStatus);
    }

    public int getRawStatus() {
        return rawStatus;
    }
}

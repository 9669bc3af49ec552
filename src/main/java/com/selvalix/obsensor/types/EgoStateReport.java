/*
 * Holds one parsed device status message as immutable raw values. The work state is kept as its
 * raw code and decoded on each call, and the state and error masks are tested bit by bit against
 * EgoStateFlag and EgoErrorFlag.
 */
package com.selvalix.obsensor.types;

/** @brief Parsed status message reported by a device. */
public final class EgoStateReport {
    private final long protocolVersion;
    private final long sequence;
    private final int rawWorkState;
    private final long stateFlags;
    private final long errorFlags;
    private final long storageFreeBytes;
    private final long recordingDurationMs;
    private final boolean recordingDurationValid;

    public EgoStateReport(
            long protocolVersion,
            long sequence,
            int rawWorkState,
            long stateFlags,
            long errorFlags,
            long storageFreeBytes) {
        // Used when the message carries no recording duration: it stores 0 ms and marks the
        // duration invalid, so callers should check isRecordingDurationValid before reading
        // getRecordingDurationMs.
        this(
                protocolVersion,
                sequence,
                rawWorkState,
                stateFlags,
                errorFlags,
                storageFreeBytes,
                0L,
                false);
    }

    public EgoStateReport(
            long protocolVersion,
            long sequence,
            int rawWorkState,
            long stateFlags,
            long errorFlags,
            long storageFreeBytes,
            long recordingDurationMs,
            boolean recordingDurationValid) {
        this.protocolVersion = protocolVersion;
        this.sequence = sequence;
        this.rawWorkState = rawWorkState;
        this.stateFlags = stateFlags;
        this.errorFlags = errorFlags;
        this.storageFreeBytes = storageFreeBytes;
        this.recordingDurationMs = recordingDurationMs;
        this.recordingDurationValid = recordingDurationValid;
    }

    public long getProtocolVersion() {
        return protocolVersion;
    }

    public long getSequence() {
        return sequence;
    }

    /**
     * Codes not declared in EgoWorkState decode to UNKNOWN; getRawWorkState keeps the original
     * code.
     */
    public EgoWorkState getWorkState() {
        return EgoWorkState.fromValue(rawWorkState);
    }

    public int getRawWorkState() {
        return rawWorkState;
    }

    public long getStateFlags() {
        return stateFlags;
    }

    public long getErrorFlags() {
        return errorFlags;
    }

    public long getStorageFreeBytes() {
        return storageFreeBytes;
    }

    public long getRecordingDurationMs() {
        return recordingDurationMs;
    }

    public boolean isRecordingDurationValid() {
        return recordingDurationValid;
    }

    /**
     * A null flag yields false; otherwise the flag's single bit is ANDed with the mask, so
     * stateFlags 5 has EXTERNAL_POWER and STORAGE_PRESENT but not AUDIO_MUTED.
     */
    public boolean hasStateFlag(EgoStateFlag flag) {
        return flag != null && (stateFlags & flag.value()) != 0;
    }

    /**
     * Same test against the error mask, which may have several bits set at once; a null flag again
     * yields false.
     */
    public boolean hasErrorFlag(EgoErrorFlag flag) {
        return flag != null && (errorFlags & flag.value()) != 0;
    }
}

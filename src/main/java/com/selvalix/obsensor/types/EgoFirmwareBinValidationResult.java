/*
 * Carries the outcome of checking a firmware package: a validity flag, a message and two sizes,
 * all fixed at construction. The constructor stores its arguments as given without checks, so
 * errorMessage may be null and the sizes are whatever the caller computed.
 */
package com.selvalix.obsensor.types;

/** @brief Result of validating a firmware payload package. */
public final class EgoFirmwareBinValidationResult {
    private final boolean valid;
    private final String errorMessage;
    private final long payloadSize;
    private final long totalDownloadSize;

    public EgoFirmwareBinValidationResult(
            boolean valid,
            String errorMessage,
            long payloadSize,
            long totalDownloadSize) {
        this.valid = valid;
        this.errorMessage = errorMessage;
        this.payloadSize = payloadSize;
        this.totalDownloadSize = totalDownloadSize;
    }

    public boolean isValid() {
        return valid;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public long getPayloadSize() {
        return payloadSize;
    }

    public long getTotalDownloadSize() {
        return totalDownloadSize;
    }
}

/*
 * Exception for firmware log export failures that carries a Reason category with its message.
 * Callers can branch on the cause instead of parsing text.
 */
package com.selvalix.obsensor;

public final class FirmwareLogExportException extends OBException {

    private final Reason reason;

    public enum Reason {
        UNSUPPORTED,
        ALREADY_RUNNING,
        INVALID_OUTPUT_DIRECTORY,
        OUTPUT_CREATE_FAILED,
        FILE_OPEN_FAILED,
        FILE_WRITE_FAILED,
        SDK_ERROR,
        CANCELLED,
        DEVICE_CLOSED
    }

    public FirmwareLogExportException(Reason reason, String message) {
        super(message);
        this.reason = reason;
    }

    public Reason getReason() {
        return reason;
    }
}

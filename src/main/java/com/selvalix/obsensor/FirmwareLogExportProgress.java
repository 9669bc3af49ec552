package com.selvalix.obsensor;

/**
 * Immutable progress snapshot holding the current file name and the completed and total file
 * counts. getPercent derives a whole percentage from the two counts.
 */
public final class FirmwareLogExportProgress {

    private final String currentFileName;
    private final int completedFileCount;
    private final int totalFileCount;

    public FirmwareLogExportProgress(String currentFileName,
                               int completedFileCount,
                               int totalFileCount) {
        this.currentFileName = currentFileName;
        this.completedFileCount = completedFileCount;
        this.totalFileCount = totalFileCount;
    }

    public String getCurrentFileName() {
        return currentFileName;
    }

    public int getCompletedFileCount() {
        return completedFileCount;
    }

    public int getTotalFileCount() {
        return totalFileCount;
    }

    /**
     * Integer division truncates, so 2 of 3 files gives 66. A zero or negative total returns 0
     * rather than dividing by zero.
     */
    public int getPercent() {
        if (totalFileCount <= 0) {
            return 0;
        }
        return completedFileCount * 100 / totalFileCount;
    }
}

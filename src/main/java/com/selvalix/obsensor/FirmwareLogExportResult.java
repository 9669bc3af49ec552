package com.selvalix.obsensor;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Immutable outcome of an export, holding the output directory and the list of exported files.
 */
public final class FirmwareLogExportResult {

    private final File outputDirectory;
    private final List<File> exportedFiles;

    public FirmwareLogExportResult(File outputDirectory, List<File> exportedFiles) {
        this.outputDirectory = outputDirectory;
        // Copies the list and wraps it as unmodifiable, so later changes to the caller's list do
        // not show here and readers cannot modify it. Passing a null list throws
        // NullPointerException.
        this.exportedFiles =
                Collections.unmodifiableList(new ArrayList<>(exportedFiles));
    }

    public File getOutputDirectory() {
        return outputDirectory;
    }

    public List<File> getExportedFiles() {
        return exportedFiles;
    }
}

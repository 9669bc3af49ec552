/*
 * Holds the outcome of a finished recording: its state report plus the directory and part names,
 * each with a flag telling whether it was valid. All fields are fixed at construction.
 */
package com.selvalix.obsensor.types;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** @brief Parsed recording completion result message. */
public final class EgoRecordingResult {
    private final EgoStateReport state;
    private final String recordingDirectory;
    private final List<String> partNames;
    private final boolean directoryValid;
    private final boolean partListValid;

    public EgoRecordingResult(
            EgoStateReport state,
            String recordingDirectory,
            List<String> partNames,
            boolean directoryValid,
            boolean partListValid) {
        // State is the only required argument; null is rejected at once, so getState never returns
        // null.
        if (state == null) {
            throw new IllegalArgumentException("state must not be null");
        }
        this.state = state;
        // A null directory becomes the empty string and a null list an empty one, so neither
        // getter returns null.
        this.recordingDirectory = recordingDirectory == null ? "" : recordingDirectory;
        // The list is copied before it is wrapped, so later changes to the caller's list are not
        // seen and callers of getPartNames cannot modify it.
        this.partNames = Collections.unmodifiableList(
                new ArrayList<>(partNames == null ? Collections.<String>emptyList() : partNames));
        this.directoryValid = directoryValid;
        this.partListValid = partListValid;
    }

    public EgoStateReport getState() {
        return state;
    }

    public String getRecordingDirectory() {
        return recordingDirectory;
    }

    public List<String> getPartNames() {
        return partNames;
    }

    public boolean isDirectoryValid() {
        return directoryValid;
    }

    public boolean isPartListValid() {
        return partListValid;
    }
}

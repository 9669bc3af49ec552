package cn.ixnofen.android;

import java.util.Locale;

/** Recording identity normalised to a lowercase UUID, or empty when the input is not a UUID. */
record RecordingIdentity(String segmentId) {
    RecordingIdentity(String segmentId) {
        this.segmentId = uuid(segmentId);
    }

    String detailPath() {
        return segmentId.isEmpty() ? "" : OutcomeFilters.PATH + "/" + segmentId;
    }

    boolean matches(String other) {
        return !segmentId.isEmpty() && segmentId.equals(uuid(other));
    }

    /**
     * An empty identity matches nothing, so two non-UUID inputs never compare equal; case
     * differences between valid UUIDs still match.
     */
    private static String uuid(String value) {
        return value != null && value.matches("[0-9a-fA-F]{8}(?:-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}")
                ? value.toLowerCase(Locale.ROOT)
                : "";
    }
}

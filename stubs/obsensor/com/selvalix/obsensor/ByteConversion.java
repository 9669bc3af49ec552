// Stand-in for the camera SDK's ByteConversion: a struct read from raw device bytes, not the vendor's code.
package com.selvalix.obsensor;

public interface ByteConversion {
    /** The buffer the device's bytes are copied into. */
    byte[] getBytes();

    /** Decodes getBytes() into the object's fields; false when they cannot be decoded. */
    boolean parseBytes();
}

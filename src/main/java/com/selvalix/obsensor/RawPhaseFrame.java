/*
 * VideoFrame subtype built from a handle; only this package can construct one.
 */
package com.selvalix.obsensor;

public class RawPhaseFrame extends VideoFrame {
    /* package */RawPhaseFrame(long handle) {
        super(handle);
    }
}

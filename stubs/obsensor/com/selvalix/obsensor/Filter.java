// Stand-in for the camera SDK's Filter: a handle on a filter kept by the stand-in native library (obsensor_jni.c), not the vendor's code.
package com.selvalix.obsensor;

public class Filter {
    static {
        System.loadLibrary("OBSensor");
    }

    private final long handle;

    protected Filter(long handle) {
        this.handle = handle;
    }

    /** Throws when the filter was never made. */
    protected void throwInitializeException() {
        if (handle == 0) {
            throw new OBException("Filter is not initialized");
        }
    }

    /** Sets one named setting of the native filter; the library refuses names it does not know. */
    protected void setConfigValue(String name, double value) {
        nSetConfigValue(handle, name, value);
    }

    private static native void nSetConfigValue(long handle, String name, double value);
}

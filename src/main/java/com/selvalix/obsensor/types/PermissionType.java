/*
 * Maps access permission levels to integer codes, with 0xff standing for any access, and turns a
 * code back into its constant.
 */
package com.selvalix.obsensor.types;

public enum PermissionType {
    OB_PERMISSION_DENY(0),   // Access denied
    OB_PERMISSION_READ(1),   // Read-only access
    OB_PERMISSION_WRITE(2),  // Write-only access
    OB_PERMISSION_READ_WRITE(3), // Read-write access
    OB_PERMISSION_ANY(0xff), // Any access
    ;

    private final int mValue;

    PermissionType(int value) {
        mValue = value;
    }

    public int value() {
        return mValue;
    }

    /**
     * values() builds a new array on each call, and this loop calls it repeatedly. An exact match
     * is needed, so 255 gives OB_PERMISSION_ANY while an unlisted code such as 4 gives null.
     */
    public static PermissionType get(int value) {
        for (int i = 0; i < values().length; i++) {
            if (values()[i].value() == value) {
                return values()[i];
            }
        }
        return null;
    }
}

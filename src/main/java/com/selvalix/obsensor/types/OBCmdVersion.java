/*
 * Enumerates command protocol versions V0 to V3 plus two high sentinel codes, each constant
 * keeping a fixed integer code.
 */
package com.selvalix.obsensor.types;

public enum OBCmdVersion {
    CMD_VERSION_V0(0),
    CMD_VERSION_V1(1),
    CMD_VERSION_V2(2),
    CMD_VERSION_V3(3),

    OB_CMD_VERSION_NOVERSION(0xFFFE),

    OB_CMD_VERSION_INVALID(0xFFFF),
    ;

    private final int mValue;

    OBCmdVersion(int value) {
        mValue = value;
    }
}

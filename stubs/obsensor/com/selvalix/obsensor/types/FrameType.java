// Stand-in for the camera SDK's FrameType: the EGO's colour camera frame types, not the vendor's code.
package com.selvalix.obsensor.types;

public enum FrameType {
    COLOR_LEFT,
    COLOR_RIGHT,
    COLOR_SIDE_LEFT,
    COLOR_SIDE_RIGHT
}

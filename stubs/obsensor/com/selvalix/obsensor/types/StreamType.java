// Stand-in for the camera SDK's StreamType: the EGO's colour camera streams, not the vendor's code.
package com.selvalix.obsensor.types;

public enum StreamType {
    COLOR_LEFT,
    COLOR_RIGHT,
    COLOR_SIDE_LEFT,
    COLOR_SIDE_RIGHT
}

// Stand-in for the camera SDK's SensorType: the EGO's colour camera sensors, not the vendor's code.
package com.selvalix.obsensor.types;

public enum SensorType {
    COLOR_LEFT,
    COLOR_RIGHT,
    COLOR_SIDE_LEFT,
    COLOR_SIDE_RIGHT
}

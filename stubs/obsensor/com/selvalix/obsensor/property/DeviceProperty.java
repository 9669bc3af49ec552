// Stand-in for the camera SDK's DeviceProperty: the properties the app uses, not the vendor's code.
package com.selvalix.obsensor.property;

public enum DeviceProperty {
    /** Custom metadata, written as a JSON document. */
    OB_STRUCT_CUSTOM_METADATA_JSON,
    /** Whether the device's speaker takes audio from the host. */
    OB_PROP_DEVICE_AUDIO_OUTPUT_ENABLE_BOOL
}

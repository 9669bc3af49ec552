// Stand-in for the camera SDK's DeviceChangedCallback: device arrival and removal, not the vendor's code.
package com.selvalix.obsensor;

public interface DeviceChangedCallback {
    void onDeviceAttach(DeviceList attached);

    void onDeviceDetach(DeviceList removed);
}

// Stand-in for the camera SDK's DeviceList: devices found by a simulated query, not the vendor's code.
package com.selvalix.obsensor;

import java.util.List;

public class DeviceList implements AutoCloseable {
    private final List<Device> devices;

    DeviceList(List<Device> devices) {
        this.devices = devices;
    }

    public int getDeviceCount() {
        return devices.size();
    }

    public Device getDevice(int index) {
        return devices.get(index);
    }

    public int getVid(int index) {
        return devices.get(index).getInfo().getVid();
    }

    public int getPid(int index) {
        return devices.get(index).getInfo().getPid();
    }

    public String getConnectionType(int index) {
        return devices.get(index).getInfo().getConnectionType();
    }

    public String getDeviceSerialNumber(int index) {
        return devices.get(index).getInfo().getSerialNumber();
    }

    public String getUid(int index) {
        return devices.get(index).getInfo().getUid();
    }

    public String getIpAddress(int index) {
        return devices.get(index).ipAddress();
    }

    /** The list is Java memory, so there is nothing to free. */
    @Override
    public void close() {
    }
}

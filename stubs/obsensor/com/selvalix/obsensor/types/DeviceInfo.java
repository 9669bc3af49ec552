// Stand-in for the camera SDK's DeviceInfo: what a device reports about itself, not the vendor's code.
package com.selvalix.obsensor.types;

public class DeviceInfo {
    private final int vid;
    private final int pid;
    private final String connectionType;
    private final String serialNumber;
    private final String firmwareVersion;
    private final String uid;

    public DeviceInfo(int vid, int pid, String connectionType, String serialNumber,
                      String firmwareVersion, String uid) {
        this.vid = vid;
        this.pid = pid;
        this.connectionType = connectionType;
        this.serialNumber = serialNumber;
        this.firmwareVersion = firmwareVersion;
        this.uid = uid;
    }

    public int getVid() {
        return vid;
    }

    public int getPid() {
        return pid;
    }

    /** "Ethernet" for a device reached over the network. */
    public String getConnectionType() {
        return connectionType;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getUid() {
        return uid;
    }
}

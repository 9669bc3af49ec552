/*
 * Holds the name, vendor ID, product ID and serial number of one USB device in final fields, set
 * once by the constructor and read through getters.
 */
package com.selvalix.obsensor.types;

public class OBUsbDeviceInfo {
    private final String name;
    private final int vid;
    private final int pid;
    private final String serialNumber;

    /**
     * Nothing is checked here, so null strings and any ID values, negative included, are stored
     * exactly as given.
     */
    public OBUsbDeviceInfo(String name, int vid, int pid, String serialNumber) {
        this.name = name;
        this.vid = vid;
        this.pid = pid;
        this.serialNumber = serialNumber;
    }

    public String getName() {
        return name;
    }

    public int getVid() {
        return vid;
    }

    public int getPid() {
        return pid;
    }

    public String getSerialNumber() {
        return serialNumber;
    }
}

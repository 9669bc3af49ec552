// Stand-in for the camera SDK's OBContext: the way to the one simulated EGO, reached by IP; it opens no sockets, not the vendor's code.
package com.selvalix.obsensor;

import android.content.Context;

import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

public class OBContext implements AutoCloseable {
    private volatile boolean netDeviceEnumeration;

    /**
     * Reads the XML config at configPath; its EnumerateNetDevice element (true or false, false when
     * missing) says whether network devices are enumerated. The simulated camera never arrives or
     * leaves, so the callback is never called.
     */
    public OBContext(Context context, String configPath, DeviceChangedCallback callback) {
        try {
            NodeList setting = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new File(configPath)).getElementsByTagName("EnumerateNetDevice");
            netDeviceEnumeration = setting.getLength() > 0
                    && Boolean.parseBoolean(setting.item(0).getTextContent().trim());
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new OBException("Cannot read the SDK config " + configPath + ": " + e.getMessage());
        }
    }

    public void enableNetDeviceEnumeration(boolean enable) {
        netDeviceEnumeration = enable;
    }

    /** There are no USB devices; the simulated camera is listed when network enumeration is on. */
    public DeviceList queryDevices() {
        return new DeviceList(netDeviceEnumeration
                ? List.of(new Device(Device.cameraAddress(), Device.PORT))
                : List.of());
    }

    /**
     * The simulated camera when ip and port are its address (system property ego.camera.ip, port
     * 8090); null for any other address, as when nothing answers there.
     */
    public Device createNetDevice(String ip, int port) {
        return ip.equals(Device.cameraAddress()) && port == Device.PORT ? new Device(ip, port) : null;
    }

    /** Nothing is held for the context itself. */
    @Override
    public void close() {
    }
}

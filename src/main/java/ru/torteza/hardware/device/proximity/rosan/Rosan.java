/*
 * Describes a proximity reader device: it reports a DeviceInfo of type RosanProximityReader with a
 * fixed vendor and holds a settable MPPK directory path.
 */
package ru.torteza.hardware.device.proximity.rosan;

import ru.torteza.hardware.device.Device;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;

public class Rosan implements Device {

    /**
     * Starts as a fixed install directory; setMPPKPath replaces it without any check.
     */
    private String MPPKPath = "C:\\Program Files\\NCT\\MPPK";
    private final DeviceInfo info;

    public Rosan() {
        info = new DeviceInfo(DeviceType.RosanProximityReader);
        info.setVendor("Розан");
    }

    public String getMPPKPath() {
        return MPPKPath;
    }

    public void setMPPKPath(String MPPKPath) {
        this.MPPKPath = MPPKPath;
    }

    @Override
    public DeviceInfo getInfo() {
        return info;
    }

}

/*
 * Holds what ComepayApi.getType reads from the device: the trimmed name, plus software and
 * hardware versions, each formatted as "major.minor" from a pair of reply bytes. All three fields
 * are final and set only by the constructor.
 */
package ru.torteza.hardware.device.print.kkm.comepay;

/**
 * Тип устройства: наименование, версии программного и аппаратного обеспечения.
 */
public class ComepayType {

    private final String deviceName;
    private final String softwareVersion;
    private final String hardwareVersion;

    public ComepayType(String deviceName, String softwareVersion, String hardwareVersion) {
        this.deviceName = deviceName;
        this.softwareVersion = softwareVersion;
        this.hardwareVersion = hardwareVersion;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }
}

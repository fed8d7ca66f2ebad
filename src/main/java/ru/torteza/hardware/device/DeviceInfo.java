/*
 * Serializable record of one device. The type name and class code come from a DeviceType at
 * construction, and the remaining strings and the update flag are filled by setters. equals
 * compares every field, while hashCode uses only some of them. Objects that differ only in the
 * other fields can share a hash, but equal objects always hash alike.
 */
package ru.torteza.hardware.device;

import java.io.Serializable;
import java.util.Objects;

/**
 * What is known of a device; sent to the server.
 */
public class DeviceInfo implements Serializable {

    /**
     * Holds the DeviceType constant's name, not the constant.
     */
    private String deviceType;
    /**
     * Starts as the code from DeviceClass.getCode. setDeviceClass can replace it with any short,
     * including one that getValueByCode maps to null.
     */
    private short deviceClass;
    private String vendor;
    private String model;
    private String serial;
    private String port;
    private String firmware;
    /**
     * firmware1 and firmware2 are compared in equals and printed, but are left out of hashCode.
     */
    private String firmware1;
    private String firmware2;
    private String proto;
    private String info;
    /**
     * Compared in equals but not hashed.
     */
    private boolean hasUpdate;
    private String updateInfo;

    /**
     * A null type, or a type whose device class is null, throws NullPointerException here.
     */
    public DeviceInfo(DeviceType type) {
        this.deviceType = type.name();
        // The Short from getCode is unboxed into the primitive field.
        this.deviceClass = type.getDeviceClass().getCode();
    }

    public String getDeviceType() {
        return deviceType;
    }

    public short getDeviceClass() {
        return deviceClass;
    }

    public void setDeviceClass(short deviceClass) {
        this.deviceClass = deviceClass;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getFirmware() {
        return firmware;
    }

    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }

    public String getFirmware1() {
        return firmware1;
    }

    public void setFirmware1(String firmware1) {
        this.firmware1 = firmware1;
    }

    public String getFirmware2() {
        return firmware2;
    }

    public void setFirmware2(String firmware2) {
        this.firmware2 = firmware2;
    }

    public String getProto() {
        return proto;
    }

    public void setProto(String proto) {
        this.proto = proto;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public boolean isHasUpdate() {
        return hasUpdate;
    }

    public void setHasUpdate(boolean hasUpdate) {
        this.hasUpdate = hasUpdate;
    }

    public String getUpdateInfo() {
        return updateInfo;
    }

    public void setUpdateInfo(String updateInfo) {
        this.updateInfo = updateInfo;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // instanceof also rejects null, and it lets a subclass instance equal a DeviceInfo that
        // has the same fields.
        if (!(obj instanceof DeviceInfo)) {
            return false;
        }
        DeviceInfo o = (DeviceInfo) obj;
        // Primitive fields compare with ==, and strings compare with Objects.equals, so two nulls
        // match.
        return deviceClass == o.deviceClass && hasUpdate == o.hasUpdate
                && Objects.equals(deviceType, o.deviceType) && Objects.equals(vendor, o.vendor)
                && Objects.equals(model, o.model) && Objects.equals(serial, o.serial)
                && Objects.equals(port, o.port) && Objects.equals(firmware, o.firmware)
                && Objects.equals(firmware1, o.firmware1) && Objects.equals(firmware2, o.firmware2)
                && Objects.equals(proto, o.proto) && Objects.equals(info, o.info)
                && Objects.equals(updateInfo, o.updateInfo);
    }

    @Override
    public int hashCode() {
        // Leaves out firmware1, firmware2, info, hasUpdate and updateInfo. This stays consistent
        // with equals because equal objects agree on every hashed field.
        return Objects.hash(deviceType, deviceClass, vendor, model, serial, port, firmware, proto);
    }

    @Override
    public String toString() {
        // Lists every field, and null fields print as "null".
        return "DeviceInfo[type=" + deviceType + ", class=" + deviceClass + ", vendor=" + vendor
                + ", model=" + model + ", serial=" + serial + ", port=" + port
                + ", firmware=" + firmware + ", firmware1=" + firmware1 + ", firmware2=" + firmware2
                + ", proto=" + proto + ", info=" + info + ", hasUpdate=" + hasUpdate
                + ", updateInfo=" + updateInfo + "]";
    }
}

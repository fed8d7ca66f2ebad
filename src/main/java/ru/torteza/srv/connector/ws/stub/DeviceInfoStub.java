package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Сведения об устройстве для сервера.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class DeviceInfoStub implements Serializable {

    private static final long serialVersionUID = 1L;

    private Short deviceClass;
    private String deviceType;
    private String vendor;
    private String model;
    private String serial;
    private String port;
    private String firmware;
    private String firmware1;
    private String firmware2;
    private String proto;
    private String info;
    private boolean hasUpdate;
    private String updateInfo;

    public DeviceInfoStub() {
    }

    public DeviceInfoStub(Short deviceClass, String deviceType, String vendor, String model, String serial, String port, String firmware, String firmware1, String firmware2, String proto, String info, boolean hasUpdate, String updateInfo) {
        this.deviceClass = deviceClass;
        this.deviceType = deviceType;
        this.vendor = vendor;
        this.model = model;
        this.serial = serial;
        this.port = port;
        this.firmware = firmware;
        this.firmware1 = firmware1;
        this.firmware2 = firmware2;
        this.proto = proto;
        this.info = info;
        this.hasUpdate = hasUpdate;
        this.updateInfo = updateInfo;
    }

    public Short getDeviceClass() {
        return deviceClass;
    }

    public void setDeviceClass(Short deviceClass) {
        this.deviceClass = deviceClass;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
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
}

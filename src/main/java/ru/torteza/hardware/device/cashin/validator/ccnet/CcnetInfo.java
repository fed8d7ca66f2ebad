/*
 * Immutable holder for the identification fields that CcnetApi.identification parses: model and
 * firmware taken from the part number, plus the part number itself and the serial number.
 */
package ru.torteza.hardware.device.cashin.validator.ccnet;

/**
 * Информация о купюроприемнике.
 */
public class CcnetInfo {
    /**
     * Model and firmware are the parts of partNumber before and after its first dash, or both
     * equal partNumber when it has no dash.
     */
    private final String model;
    private final String firmware;
    private final String partNumber;
    private final String serialNumber;

    public CcnetInfo(String model, String firmware, String partNumber, String serialNumber) {
        this.model = model;
        this.firmware = firmware;
        this.partNumber = partNumber;
        this.serialNumber = serialNumber;
    }

    public String getPartNumber() {
        return partNumber;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getModel() {
        return model;
    }

    public String getFirmware() {
        return firmware;
    }

    @Override
    public String toString() {
        return "CcnetInfo{model=" + model + ", firmware=" + firmware + ", partNumber=" + partNumber + ", serialNumber=" + serialNumber + '}';
    }
}

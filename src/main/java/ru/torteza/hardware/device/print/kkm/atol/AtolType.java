/*
 * Holds the numeric model code and name from the device type query; AtolKkm uses the code for
 * model checks and the name for DeviceInfo.
 */
package ru.torteza.hardware.device.print.kkm.atol;

/**
 * Тип устройства (ответ на 0xA5): модель и наименование.
 */
public class AtolType {

    private final int model;
    private final String name;

    public AtolType(int model, String name) {
        this.model = model;
        this.name = name;
    }

    public int getModel() {
        return model;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "AtolType{model=" + model + ", name=" + name + '}';
    }
}

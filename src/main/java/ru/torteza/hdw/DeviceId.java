package ru.torteza.hdw;

/**
 * Идентификатор устройства: класс устройства, тип (модель драйвера) и номер среди устройств
 * одного класса.
 */
public class DeviceId {

    private final short deviceClass;
    private final String type;
    private final short number;

    public DeviceId(short deviceClass, String type, short number) {
        this.deviceClass = deviceClass;
        this.type = type;
        this.number = number;
    }

    public short getDeviceClass() {
        return deviceClass;
    }

    public String getType() {
        return type;
    }

    public short getNumber() {
        return number;
    }
}

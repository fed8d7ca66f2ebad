package ru.torteza.hdw;

/**
 * Классы устройств задаются числами (0 - принтер, 2 - ККМ, ...).
 */
public final class DeviceClass {

    private DeviceClass() {
    }

    /**
     * Код класса в ключах настроек hardware.properties: его номер.
     */
    public static String getCode(short deviceClass) {
        return String.valueOf(deviceClass);
    }
}

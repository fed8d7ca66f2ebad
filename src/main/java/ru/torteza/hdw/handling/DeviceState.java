/*
 * An immutable snapshot of a device's status: the device class (PosPrinterState uses 0), a state
 * code and a flags word. All three are fixed at construction and can only be read back.
 */
package ru.torteza.hdw.handling;

/**
 * Состояние устройства: класс устройства, код состояния и флаги.
 */
public class DeviceState {

    private final short deviceClass;
    private final int state;
    private final int flags;

    public DeviceState(short deviceClass, int state, int flags) {
        this.deviceClass = deviceClass;
        this.state = state;
        this.flags = flags;
    }

    public short getDeviceClass() {
        return deviceClass;
    }

    public int getState() {
        return state;
    }

    public int getFlags() {
        return flags;
    }
}

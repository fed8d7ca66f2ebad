package ru.torteza.hdw.base;

import ru.torteza.hdw.handling.DeviceStateListener;

/**
 * Устройство, сообщающее о смене своего состояния.
 */
public interface Device {

    void addStateListener(DeviceStateListener listener);
}

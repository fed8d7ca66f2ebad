package ru.torteza.hdw.handling;

/**
 * Получатель состояний устройства.
 */
public interface DeviceStateListener {

    void onState(DeviceState state);
}

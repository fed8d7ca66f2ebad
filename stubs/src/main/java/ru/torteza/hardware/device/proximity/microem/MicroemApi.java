/*
 * STAND-IN: the Microem proximity reader's protocol is not in the code (ApiFactory only builds this
 * probe), so it cannot talk to the device. The probe always answers "no such device".
 */
package ru.torteza.hardware.device.proximity.microem;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.api.SerialDeviceApi;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;

/**
 * Заглушка поиска считывателя Microem: протокола устройства в коде нет.
 */
public class MicroemApi implements SerialDeviceApi {

    public MicroemApi(SerialPort port) {
    }

    @Override
    public SerialParams[] getAvailableParameters() {
        return new SerialParams[]{};
    }

    @Override
    public DeviceType look(boolean preferred) throws NoSuchDeviceException {
        throw new NoSuchDeviceException("Протокол считывателя Microem отсутствует, устройство не поддерживается");
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.MicroemProximityReader;
    }

    @Override
    public void open() {
    }

    @Override
    public void close() {
    }
}

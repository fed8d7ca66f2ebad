/*
 * STAND-IN: the Iskra fiscal register's protocol is not in the code (only Resources.java of this
 * package exists), so this probe cannot talk to the device. It always answers "no such device".
 */
package ru.torteza.hardware.device.print.kkm.iskra;

import java.io.IOException;

import ru.torteza.hardware.api.NoSuchDeviceException;
import ru.torteza.hardware.api.SerialDeviceApi;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;

/**
 * Заглушка поиска ККМ Искра: протокола устройства в коде нет.
 */
public class IskraApi implements SerialDeviceApi {

    static final String NOT_SUPPORTED = "Протокол ККМ Искра отсутствует, устройство не поддерживается";

    private final SerialPort port;
    private final SerialParams[] serialParams;

    /**
     * serialParams may be null.
     */
    public IskraApi(SerialPort port, SerialParams[] serialParams) {
        if (port == null) {
            throw new IllegalArgumentException("Нуждаюсь в порте");
        }
        this.port = port;
        this.serialParams = serialParams == null ? new SerialParams[]{} : serialParams;
    }

    @Override
    public SerialParams[] getAvailableParameters() {
        return serialParams;
    }

    @Override
    public DeviceType look(boolean preferred) throws NoSuchDeviceException {
        throw new NoSuchDeviceException("Устройство на порте " + port.getName() + " не является " + getDeviceType()
                + ": " + NOT_SUPPORTED);
    }

    @Override
    public DeviceType getDeviceType() {
        return DeviceType.IskraKkm;
    }

    @Override
    public void open() throws IOException {
        throw new IOException(NOT_SUPPORTED);
    }

    @Override
    public void close() {
    }
}

package ru.torteza.configurator.serial;

import ru.torteza.io.serial.SerialPort;

/**
 * Получает порт с параметрами, сохраненными в PortConfigurator.
 */
public interface PortConfiguratorListener {
    public void onResult(SerialPort port);
}

package ru.torteza.io.utils;

import ru.torteza.io.serial.SerialPort;

/**
 * Вывод последовательного порта для журналов и сведений об устройстве.
 */
public class SerialFmt {

    /**
     * @return например "/dev/ttyS0:9600 8N1"
     */
    public static String format(final SerialPort port) {
        return port.asStr();
    }
}

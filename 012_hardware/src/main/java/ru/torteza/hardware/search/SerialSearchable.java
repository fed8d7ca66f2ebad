package ru.torteza.hardware.search;

import ru.torteza.io.serial.SerialPort;

/**
 * Поиск устройства на последовательном порту с уже выставленными параметрами
 */
public interface SerialSearchable {
    /**
     * Нормальный возврат - устройство найдено
     */
    void search(SerialPort port) throws NotFoundException;
}

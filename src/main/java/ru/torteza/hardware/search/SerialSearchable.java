package ru.torteza.hardware.search;

import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;

/**
 * Поиск устройства на последовательном порту с уже выставленными параметрами
 */
public interface SerialSearchable {
    /**
     * Параметры порта, с которыми искать устройство на проходе поиска pass
     */
    SerialParams[] getSearchParams(int pass);

    /**
     * Нормальный возврат - устройство найдено
     */
    void search(SerialPort port) throws NotFoundException;
}

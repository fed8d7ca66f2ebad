package ru.torteza.hdw.dev.crd;

import ru.torteza.hdw.base.Device;

/**
 * Кардридер.
 */
public interface CardReader extends Device {

    /**
     * Вернуть карту клиенту
     */
    void ejectCard() throws CardReaderException;

    boolean isEnabled();

    /**
     * Запретить прием карт
     */
    void disableDevice() throws CardReaderException;

    /**
     * Освободить кардридер после работы с картой
     */
    void release() throws CardReaderException;
}

package ru.torteza.hdw.dev.printer;

import java.io.IOException;

import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.hdw.handling.DeviceState;

/**
 * Принтер: класс устройства (0 - принтер, 2 - ККМ), модуль ККМ, состояние, инициализация и печать
 * текста с тегами разметки.
 */
public interface Printer {

    short getPrinterClass();

    /**
     * null, если устройство работает как принтер.
     */
    KkmModule getKkmModule();

    DeviceState requestState() throws PrintException, IOException;

    DeviceInfo init() throws IOException;

    void print(String text) throws PrintException, IOException;
}

package ru.torteza.hardware.search;

/**
 * Модуль поиска устройства из внешней библиотеки
 */
public interface Searchable {
    SerialSearchable getSerialSearchable();
}

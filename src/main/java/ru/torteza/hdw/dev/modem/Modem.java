package ru.torteza.hdw.dev.modem;

/**
 * Драйвер модема; класс драйвера загружается по имени типа (ModemFactory).
 */
public interface Modem {
}

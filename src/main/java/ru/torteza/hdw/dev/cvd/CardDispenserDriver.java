package ru.torteza.hdw.dev.cvd;

/**
 * Драйвер диспенсера карт; класс драйвера загружается по имени типа (CardDispenserFactory).
 */
public interface CardDispenserDriver {
}

package ru.torteza.hdw.dev.epp;

/**
 * Драйвер пинпада; класс драйвера загружается по имени типа (EppFactory).
 */
public interface EppDriver {
}

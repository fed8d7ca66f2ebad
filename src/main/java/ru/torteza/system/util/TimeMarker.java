package ru.torteza.system.util;

/**
 * Источник отметок времени в миллисекундах
 */
public interface TimeMarker {

    long getMark();
}

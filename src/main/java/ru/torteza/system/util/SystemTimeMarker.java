package ru.torteza.system.util;

/**
 * Отметки по системным часам
 */
public class SystemTimeMarker implements TimeMarker {

    @Override
    public long getMark() {
        return System.currentTimeMillis();
    }
}

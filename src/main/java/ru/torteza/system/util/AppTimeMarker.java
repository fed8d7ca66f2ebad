package ru.torteza.system.util;

/**
 * Отметки по монотонному таймеру JVM: не зависят от перевода системных часов,
 * который программа делает сама (синхронизация времени с сервером)
 */
public class AppTimeMarker implements TimeMarker {

    @Override
    public long getMark() {
        return System.nanoTime() / 1000000L;
    }
}

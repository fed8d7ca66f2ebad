package ru.torteza.system.util.network;

/**
 * Наблюдатель ошибки связи с сервером (true - ошибка).
 */
public interface NetObserver {
    void update(boolean netError);
}

package ru.torteza.hdw.dev.epp;

/**
 * Хранилище идентификаторов ключей пинпада, которое приложение передает драйверу.
 */
public interface UIDStore {
}

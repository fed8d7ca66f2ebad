package ru.torteza.hdw.dev.epp.init;

/**
 * Ручной ввод ключей пинпада.
 */
public interface ManualKeyInApi {
}

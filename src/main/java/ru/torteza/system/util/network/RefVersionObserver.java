package ru.torteza.system.util.network;

/**
 * Наблюдатель версии справочника на сервере.
 */
public interface RefVersionObserver {
    void update(long version);
}

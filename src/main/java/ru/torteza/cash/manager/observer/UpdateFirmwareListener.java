package ru.torteza.cash.manager.observer;

/**
 * Наблюдатель за обновлением прошивки приемника.
 */
public interface UpdateFirmwareListener {

    void onResut(String message);

    void onError(String message);
}

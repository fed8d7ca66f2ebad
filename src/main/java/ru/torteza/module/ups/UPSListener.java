package ru.torteza.module.ups;

/**
 * Режим питания от ИБП
 */
public interface UPSListener {

    void onBatteryMode();

    void onLineMode();
}

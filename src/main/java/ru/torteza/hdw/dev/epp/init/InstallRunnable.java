package ru.torteza.hdw.dev.epp.init;

/**
 * Установка ключей на пинпад.
 */
public interface InstallRunnable extends Runnable {
}

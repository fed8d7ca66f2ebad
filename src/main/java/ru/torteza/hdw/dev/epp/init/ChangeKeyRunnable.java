package ru.torteza.hdw.dev.epp.init;

/**
 * Смена ключей на пинпаде.
 */
public interface ChangeKeyRunnable extends Runnable {
}

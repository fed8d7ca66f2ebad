/*
 * Hands out the manual key entry API for a pinpad.
 */
package ru.torteza.hdw.dev.epp.init;

/**
 * Инициализатор пинпада.
 */
public interface Initializator {

    ManualKeyInApi getManualKeyInApi();
}

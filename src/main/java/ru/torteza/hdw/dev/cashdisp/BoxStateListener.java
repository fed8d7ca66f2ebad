package ru.torteza.hdw.dev.cashdisp;

/**
 * Получатель смены состояния кассет диспенсера.
 */
public interface BoxStateListener {

    void onChange(int boxNumber, BoxState boxState);
}

package ru.torteza.hdw.dev.crd;

/**
 * Получатель состояний карты в кардридере.
 */
public interface CardStateListener {

    void onCardState(int cardState);
}

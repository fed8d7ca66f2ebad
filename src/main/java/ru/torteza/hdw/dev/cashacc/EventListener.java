package ru.torteza.hdw.dev.cashacc;

/**
 * Получатель событий приемника (0 - включен, 1 - начат прием, 8 - купюра отвергнута).
 */
public interface EventListener {

    void onEvent(int eventId);
}

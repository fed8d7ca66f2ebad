package ru.torteza.hdw.dev.printer.spooler;

/**
 * Получатель состояний задания печати (1 - печать начата, 2 - выполнено, 3 - ошибка).
 */
public interface JobStateListener {

    void onState(int state);
}

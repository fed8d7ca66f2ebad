package ru.torteza.hdw.dev.cashacc;

/**
 * Получатель событий операции приема наличных.
 */
public interface CashInOperationListener {

    void onChangeKeeper();
}

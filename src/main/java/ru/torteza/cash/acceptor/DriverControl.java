package ru.torteza.cash.acceptor;

/**
 * Ручное управление драйвером (stub.DriverManual): внесение купюры по ее id и смена статуса.
 */
public interface DriverControl {

    void onNote(int id);

    void onProtectedNote(int id);

    void onFroudNote(int id);

    void onStackOut();

    void onJamm();

    void onRecover();
}

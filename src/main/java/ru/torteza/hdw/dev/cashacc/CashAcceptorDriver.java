package ru.torteza.hdw.dev.cashacc;

import java.util.List;

/**
 * Драйвер приемника наличных (CashAcceptorFactory). Его потоки запускает владелец.
 */
public interface CashAcceptorDriver {

    List<Thread> getThreads();

    CashAcceptorDevice getCashAcceptor();

    DriverControl getDriverControl();
}

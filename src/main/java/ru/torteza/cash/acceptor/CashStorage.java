package ru.torteza.cash.acceptor;

import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;

/**
 * Хранилище, в которое приемник зачисляет принятые купюры и монеты.
 */
public interface CashStorage {

    /**
     * Можно ли принять (уложить в стекер) данный номинал.
     */
    boolean cashPermit(CashUnit cu);

    /**
     * Зачесть принятый номинал.
     */
    void addCash(CashUnit cu);

    /**
     * Зачесть активированную карту сдачи.
     */
    void addCashBackCard(CashBackCard cbc);
}

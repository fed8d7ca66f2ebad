package ru.torteza.hdw.dev.cashacc;

import ru.torteza.hardware.currency.Denomination;

/**
 * Получатель зачисленных купюр; dest 0 - основная кассета, 1 - payout.
 */
public interface StackListener {

    void onStack(Denomination denomination, int dest);
}

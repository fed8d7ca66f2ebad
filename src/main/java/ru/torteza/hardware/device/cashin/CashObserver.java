package ru.torteza.hardware.device.cashin;

import ru.torteza.cash.unit.CashUnit;

/**
 * Получает каждую принятую приемником купюру или монету.
 */
public interface CashObserver {
    void notify(CashUnit cu);
}

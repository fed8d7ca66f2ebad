package ru.torteza.hdw.dev.cashdisp;

import ru.torteza.hdw.base.Device;

/**
 * Диспенсер банкнот.
 */
public interface CashDispenser extends Device {
}

/*
 * Supplies a ready-built map from integer bill codes to cash units.
 */
package ru.torteza.hardware.device.cashin.validator;

import java.util.Map;

import ru.torteza.cash.unit.CashUnit;

public interface BillTableResource {
    public Map<Integer, CashUnit> getBillTable();
}

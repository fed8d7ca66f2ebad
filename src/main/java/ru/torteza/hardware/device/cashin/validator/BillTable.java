/*
 * Declares a lookup from an integer bill code to a cash unit, with a replaceable
 * code-to-denomination table.
 */
package ru.torteza.hardware.device.cashin.validator;

import java.util.Map;

import ru.torteza.cash.unit.CashUnit;

public interface BillTable {
    public void setTable(Map<Integer, Denomination> table);
    public CashUnit get(int id);
}

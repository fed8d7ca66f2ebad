/*
 * Presents cassette contents as a Swing table with one row per entry of units and one column per
 * header. Every cell is computed from the keeper's current map when it is requested; nothing is
 * cached, so the table shows the keeper's state at the moment it is drawn. Units are matched by
 * type and basic sum, not by key equality.
 */
package ru.torteza.module.input.admin;

import java.util.Map;

import javax.swing.table.AbstractTableModel;

import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;

/**
 * Таблица содержимого кассеты: по строке на номинал - номинал, количество, сумма и итог
 * нарастающим итогом.
 */
public class CashBoxModel extends AbstractTableModel {

    private final CashUnit[] units;
    private final Keeper keeper;
    private final String[] headers;

    public CashBoxModel(CashUnit[] units, Keeper keeper, String[] headers) {
        // A null array becomes an empty one, so getRowCount returns 0 instead of failing.
        this.units = units == null ? new CashUnit[0] : units;
        this.keeper = keeper;
        this.headers = headers;
    }

    @Override
    public int getRowCount() {
        return units.length;
    }

    @Override
    public int getColumnCount() {
        return headers.length;
    }

    @Override
    public String getColumnName(int column) {
        return headers[column];
    }

    /**
     * Returns 0 without a keeper. Otherwise it adds the counts of every map entry with the same
     * type and basic sum, so two keys that differ only in id are added together, e.g. 3 and 2 give
     * 5.
     */
    private int count(CashUnit cu) {
        if (keeper == null) {
            return 0;
        }
        // номиналы считаются по сумме и типу: принятая купюра может нести другой id
        int count = 0;
        Map<CashUnit, Integer> m = keeper.getCashUnits();
        if (m != null) {
            for (Map.Entry<CashUnit, Integer> e : m.entrySet()) {
                if (e.getKey().getType() == cu.getType()
                        && e.getKey().getNominal().getBasicSum() == cu.getNominal().getBasicSum()) {
                    count += e.getValue();
                }
            }
        }
        return count;
    }

    @Override
    public Object getValueAt(int row, int column) {
        CashUnit cu = units[row];
        switch (column) {
            case 0:
                return cu.getNominal().toString();
            case 1:
                return count(cu);
            case 2:
                return cu.getNominal().mul(count(cu)).toString();
            // Any column index above 2 gives the running total.
            default:
                Sum total = new Sum();
                // The running total covers rows 0..row and is recomputed for each cell, calling
                // count once per earlier row.
                for (int i = 0; i <= row; i++) {
                    total = total.add(units[i].getNominal().mul(count(units[i])));
                }
                return total.toString();
        }
    }
}

package ru.torteza.application;

import java.util.Map;

import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.hopper.PayoutManager;

/**
 * Простое правило выдачи хоппером: выдача не пустая, число монет не больше порога деления
 * (0 - без порога), сумма кратна заданной кратности (0 - любая).
 */
public class SimplePayoutManager implements PayoutManager {

    @Override
    public boolean canGive(Map<CashUnit, Integer> payout, int splitThreshold, int multiplicity) {
        if (payout == null || payout.isEmpty()) {
            return false;
        }
        int count = 0;
        int sum = 0;
        for (Map.Entry<CashUnit, Integer> e : payout.entrySet()) {
            if (e.getValue() == null || e.getValue() < 0) {
                return false;
            }
            count += e.getValue();
            sum += e.getKey().getNominal().getBasicSum() * e.getValue();
        }
        if (count == 0) {
            return false;
        }
        if (splitThreshold > 0 && count > splitThreshold) {
            return false;
        }
        return multiplicity <= 0 || sum % multiplicity == 0;
    }
}

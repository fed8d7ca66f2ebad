/*
 * Callbacks for a dispense: the running sum paid, the final Keeper, an error, the counts paid per
 * CashUnit, and the needSub flag asked by the caller.
 */
package ru.torteza.hardware.device.hopper;

import java.util.Map;

import ru.torteza.cash.Keeper;
import ru.torteza.cash.unit.CashUnit;

public interface DispenseListener {

    void onProcess(int sumDispensed);

    void onResult(Keeper keeper);

    void onError();

    boolean isNeedSub();

    void onPayoutNominals(Map<CashUnit, Integer> units);
}

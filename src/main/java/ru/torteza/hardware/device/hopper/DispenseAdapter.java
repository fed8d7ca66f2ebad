/*
 * DispenseListener whose callbacks all do nothing. Subclasses can override only the events they
 * use. It keeps just the needSub flag, which isNeedSub reports.
 */
package ru.torteza.hardware.device.hopper;

import java.util.Map;

import ru.torteza.cash.Keeper;
import ru.torteza.cash.unit.CashUnit;

public class DispenseAdapter implements DispenseListener {

    private boolean needSub;

    /**
     * The no-argument form turns needSub on.
     */
    public DispenseAdapter() {
        this.needSub = true;
    }

    public DispenseAdapter(boolean needSub) {
        this.needSub = needSub;
    }

    @Override
    public void onProcess(int sumDispensed) {

    }

    @Override
    public void onResult(Keeper keeper) {

    }

    @Override
    public void onError() {

    }

    @Override
    public boolean isNeedSub() {
        return needSub;
    }

    @Override
    public void onPayoutNominals(Map<CashUnit, Integer> units) {
    }
}

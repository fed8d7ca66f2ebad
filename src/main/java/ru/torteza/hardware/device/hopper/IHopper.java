/*
 * Coin hopper contract: add a unit to a tube, pay out a PayoutOperation, clear toward a
 * destination into a coin box, flow coins down with progress callbacks, and expose the hopper's
 * Keeper. Every call except getKeeper and isFlowDownSupported may throw HopperException or
 * IOException.
 */
package ru.torteza.hardware.device.hopper;

import java.io.IOException;

import ru.torteza.cash.Keeper;
import ru.torteza.cash.unit.MoneyUnit;

public interface IHopper {

    void clear(DispenseListener dispenseListener, int dest, Keeper coinBox) throws HopperException, IOException;

    void add(MoneyUnit unit, int tube) throws HopperException, IOException;

    Keeper getKeeper();

    void payout(PayoutOperation payoutOperation) throws HopperException, IOException;

    void flowDownCoins(Keeper k, DispenseListener dl) throws HopperException, IOException;

    boolean isFlowDownSupported();
}

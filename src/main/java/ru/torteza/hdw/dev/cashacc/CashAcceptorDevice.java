/*
 * Declares the device-facing side of a cash acceptor, on top of CashAcceptor and Device: the
 * currencies and denominations it handles, a reinit call, and adding or removing stack and event
 * listeners.
 */
package ru.torteza.hdw.dev.cashacc;

import java.util.Set;
import java.util.SortedSet;

import ru.torteza.hardware.currency.Denomination;
import ru.torteza.hdw.base.Device;

public interface CashAcceptorDevice extends CashAcceptor, Device {

    Set<String> getCurrencies();

    SortedSet<Denomination> getDenominations();

    SortedSet<Denomination> getDenominations(String currency);

    void reinit();

    void addStackListener(StackListener listener);

    void removeStackListener(StackListener listener);

    void addEventListener(EventListener listener);

    void removeEventListener(EventListener listener);
}

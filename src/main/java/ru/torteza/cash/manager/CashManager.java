/*
 * Defines the cash-handling contract that callers reach through a single static default instance:
 * devices are registered, enabled for a Keeper with an expected sum, accepted note and coin sets
 * and an observer, then disabled. Fraud listeners, firmware updates and a fraud error count are
 * also part of the contract.
 */
package ru.torteza.cash.manager;

import java.io.File;
import java.util.Set;

import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.acceptor.ManagedCashAcceptor;
import ru.torteza.cash.manager.observer.FraudListener;
import ru.torteza.cash.manager.observer.KeeperObserver;
import ru.torteza.cash.manager.observer.UpdateFirmwareListener;
import ru.torteza.cash.unit.CashUnit;

public abstract class CashManager {

    /**
     * Device kinds are separate bits, so they can be combined, e.g. CASH_DEVICE | COIN_DEVICE
     * gives 0x03.
     */
    public static final int CASH_DEVICE= 0x01;
    public static final int COIN_DEVICE= 0x02;
    public static final int CBC_DEVICE= 0x04;

    /**
     * Stays null until setDefaultInstance is called, so getDefaultInstance returns null before
     * that.
     */
    private static CashManager defaultInstance;
    
    public abstract void addCashDevice(ManagedCashAcceptor d);

    public abstract void addFraudListener(FraudListener lis);

    public abstract void removeFraudListener(FraudListener lis); 

    public abstract Keeper disable();
    
    public abstract Keeper current();
    
    /**
     * Включить купюроприемники
     * @param keeper Хранилище
     * @param toEnqueue Сумма, которую предполагается занести.
     * @param bills дополнительный набор купюр, принимаемый хранилищем
     * @param coins дополнительный набор монет, принимаемый хранилищем
     * @param obs наблюдатель за поступлением купюр в хранилище
     */
    public abstract void enable(Keeper keeper, Sum toEnqueue, 
            Set<CashUnit> bills, Set<CashUnit> coins, KeeperObserver obs, int backupReason, boolean skipEscrow);

    public static CashManager getDefaultInstance() {
        return defaultInstance;
    }

    public static void setDefaultInstance(CashManager aDefaultInstance) {
        defaultInstance = aDefaultInstance;
    }
  
    public abstract void setNotTakeBills(boolean value); 

    /**
     * Same as the shorter enable, plus optional boxed limits where null can mean "not given", and
     * a fraud listener for this session.
     */
    public abstract void enable(Keeper keeper, Sum toEnqueue,             
            Set<CashUnit> bills, Set<CashUnit> coins,
            KeeperObserver obs, int backupReason, Integer timeout, Integer fraudLimit, Integer nominalLimit, Boolean fraudUnlimited,
            FraudListener fraudListener, boolean skipEscrow);    

    public abstract void updateFirmware(File file, UpdateFirmwareListener listener);

    public abstract int getFraudOfflineErrorCount();

}

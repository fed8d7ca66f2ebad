/*
 * Acts as storage for its acceptors: enable records the payment state (keeper, target sum, allowed
 * units, observer, fraud rule) and turns acceptors on with the remaining sum as their ceiling.
 * Each acceptor asks cashPermit before stacking a unit and then reports it through addCash or
 * addCashBackCard. Those credit the keeper and the cash box, shrink every acceptor's ceiling, and
 * tell the observer. On reaching the target sum the acceptors are switched off once. Refusals are
 * counted by the fraud rule, and detections go to the per-payment listener and to the registered
 * ones.
 */
package ru.torteza.cash.manager;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.acceptor.CashStorage;
import ru.torteza.cash.acceptor.ManagedCashAcceptor;
import ru.torteza.cash.manager.observer.FraudListener;
import ru.torteza.cash.manager.observer.KeeperObserver;
import ru.torteza.cash.manager.observer.UpdateFirmwareListener;
import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.CashBox;

/**
 * Менеджер наличности: включает и выключает приемники, решает, можно ли принять номинал
 * (разрешенные номиналы, сумма к внесению), зачисляет принятое в хранитель платежа и в кассету
 * приемника и сообщает об этом наблюдателю платежа. Отказ в приеме номинала передается
 * PermitListener.
 */
public class BaseCashManager extends CashManager implements CashStorage {

    /**
     * Сообщение о программном отказе в приеме номинала.
     */
    public interface PermitListener {
        /**
         * Called from cashPermit for each refused unit, before the fraud rule counts it.
         */
        void onPermit();
    }

    private final Logger log = Logger.getLogger("cashin");

    /**
     * Boxes receive credited units by type: coins (type 4) go to coinBox, everything else to
     * cashBox; a null box is skipped.
     */
    private final CashBox cashBox;
    private final CashBox coinBox;
    private final PermitListener permitListener;

    /**
     * Copy-on-write lists let the device and listener loops run while entries are added or removed
     * without a ConcurrentModificationException.
     */
    private final List<ManagedCashAcceptor> devices = new CopyOnWriteArrayList<ManagedCashAcceptor>();
    private final List<FraudListener> fraudListeners = new CopyOnWriteArrayList<FraudListener>();

    /**
     * Set on each enable and left in place by disable, which returns it; addCash creates one if it
     * is still null.
     */
    private Keeper keeper;
    /**
     * Null or empty means no target: no sum check in cashPermit, no ceiling for the acceptors and
     * no automatic stop.
     */
    private Sum toEnqueue;
    private Set<CashUnit> bills;
    private Set<CashUnit> coins;
    private KeeperObserver observer;
    private boolean enabled;
    private boolean cashEnabled;
    private boolean coinEnabled;
    private boolean notTakeBills;
    /**
     * Makes notifyNoMoreNeed and the automatic stop happen at most once per enable.
     */
    private boolean noMoreNeed;

    /**
     * Fraud rule settings; a null rejectKol turns the rule off.
     */
    private Integer rejectKol;
    private Integer minNominalNote;
    private Integer fraudTimeout;
    private FraudListener fraudListener;
    /**
     * rejectCount restarts on every enable and after every detection; fraudCount is never reset
     * here and counts detections over the manager's life.
     */
    private int rejectCount;
    private int fraudCount;

    public BaseCashManager(CashBox cashBox, CashBox coinBox, PermitListener permitListener) {
        this.cashBox = cashBox;
        this.coinBox = coinBox;
        this.permitListener = permitListener;
    }

    @Override
    public void addCashDevice(ManagedCashAcceptor d) {
        // Null and already-registered devices are ignored; a new device gets this manager as its
        // storage before it joins the list.
        if (d != null && !devices.contains(d)) {
            d.setCashStorage(this);
            devices.add(d);
        }
    }

    @Override
    public void addFraudListener(FraudListener lis) {
        if (lis != null && !fraudListeners.contains(lis)) {
            fraudListeners.add(lis);
        }
    }

    @Override
    public void removeFraudListener(FraudListener lis) {
        fraudListeners.remove(lis);
    }

    @Override
    public void enable(Keeper keeper, Sum toEnqueue, Set<CashUnit> bills, Set<CashUnit> coins, KeeperObserver obs,
            int devices, boolean skipEscrow) {
        enable(keeper, toEnqueue, bills, coins, obs, devices, null, null, null, null, null, skipEscrow);
    }

    /**
     * devices - маска устройств (CASH_DEVICE, COIN_DEVICE, CBC_DEVICE). Параметры правила
     * наброса: число отказов, после которого платеж считается мошенническим, минимальный номинал
     * купюры, который учитывается, и время блокировки (null - правила нет).
     */
    @Override
    public synchronized void enable(Keeper keeper, Sum toEnqueue, Set<CashUnit> bills, Set<CashUnit> coins,
            KeeperObserver obs, int devices, Integer rejectKol, Integer minNominalNote, Integer fraudTimeout,
            Boolean optionalSuccess, FraudListener fraudListener, boolean skipEscrow) {
        this.keeper = keeper == null ? new Keeper() : keeper;
        this.toEnqueue = toEnqueue;
        this.observer = obs;
        // Each bit of the mask enables one kind of acceptor independently; a mask with only
        // CASH_DEVICE leaves coins off.
        this.cashEnabled = (devices & CASH_DEVICE) > 0;
        this.coinEnabled = (devices & COIN_DEVICE) > 0;
        this.bills = bills;
        this.coins = coins;
        this.rejectKol = rejectKol;
        this.minNominalNote = minNominalNote;
        this.fraudTimeout = fraudTimeout;
        this.fraudListener = fraudListener;
        this.rejectCount = 0;
        this.noMoreNeed = false;
        this.enabled = true;
        log.info("Enable cash manager: keeper=" + this.keeper + ", toEnqueue=" + toEnqueue + ", devices=" + devices
                + ", bills=" + bills + ", coins=" + coins);
        // With neither the cash nor the coin bit set, the state is recorded but no acceptor is
        // given a ceiling or enabled.
        if ((devices & (CASH_DEVICE | COIN_DEVICE)) == 0) {
            return;
        }
        Sum rest = getRest();
        for (ManagedCashAcceptor d : this.devices) {
            try {
                if (rest != null) {
                    d.setMaxSum(rest);
                }
                // The disabled kind receives an empty set rather than null, so an acceptor never
                // gets a null set.
                d.enable(cashEnabled ? bills : Collections.<CashUnit>emptySet(), coinEnabled ? coins : Collections.<CashUnit>emptySet());
            } catch (Exception ex) {
                log.error("Can't enable " + d, ex);
            }
        }
    }

    @Override
    public synchronized Keeper disable() {
        enabled = false;
        // Clearing the observer means units reported after disable still reach the keeper but
        // notify nobody.
        observer = null;
        disableDevices();
        log.info("Disable cash manager: keeper=" + keeper);
        return keeper;
    }

    private void disableDevices() {
        for (ManagedCashAcceptor d : devices) {
            try {
                d.disable();
            } catch (Exception ex) {
                log.error("Can't disable " + d, ex);
            }
        }
    }

    @Override
    public synchronized Keeper current() {
        return keeper;
    }

    @Override
    public void setNotTakeBills(boolean value) {
        this.notTakeBills = value;
    }

    @Override
    public void updateFirmware(File file, UpdateFirmwareListener listener) {
        for (ManagedCashAcceptor d : devices) {
            d.updateFirmware(file, listener);
        }
    }

    @Override
    public int getFraudOfflineErrorCount() {
        return fraudCount;
    }

    /**
     * Номинал принимается, пока прием включен, номинал разрешен для платежа и с ним сумма
     * хранителя не превысит суммы к внесению.
     */
    @Override
    public synchronized boolean cashPermit(CashUnit cu) {
        boolean permit = enabled && isAllowed(cu);
        // Target 1000 and keeper 800: a 200 note gives 1000 <= 1000 and is permitted, a 500 note
        // gives 1300 and is refused.
        if (permit && toEnqueue != null && !toEnqueue.isEmpty()) {
            permit = keeper.getSum().add(cu.getNominal()).compareTo(toEnqueue) <= 0;
        }
        if (!permit) {
            log.info("Cash unit is not permitted: " + cu);
            if (permitListener != null) {
                permitListener.onPermit();
            }
            // The fraud rule runs under the same lock, so refusal counting is serialized with
            // permits.
            checkFraud(cu);
        }
        return permit;
    }

    /**
     * Принятый номинал зачисляется в хранитель и в кассету его приемника, наблюдатель платежа
     * узнает новую сумму; когда сумма к внесению набрана, приемники выключаются и наблюдатель
     * узнает, что больше средств не нужно.
     */
    @Override
    public void addCash(CashUnit cu) {
        // The lock covers only crediting; notifying the observer happens in accepted, partly
        // outside the lock, so observer callbacks never run holding it.
        synchronized (this) {
            if (keeper == null) {
                keeper = new Keeper();
            }
            keeper.addCash(cu);
            CashBox box = cu.getType() == 4 ? coinBox : cashBox;
            if (box != null) {
                box.addCash(cu);
            }
            log.info("Cash accepted: " + cu + ", keeper sum=" + keeper.getSum());
        }
        accepted(cu.getNominal());
    }

    /**
     * Активированная карта сдачи зачисляется в хранитель так же, как принятый номинал.
     */
    @Override
    public void addCashBackCard(CashBackCard cbc) {
        synchronized (this) {
            if (keeper == null) {
                keeper = new Keeper();
            }
            keeper.addCashBackCard(cbc);
            log.info("Cash-back card accepted: " + cbc + ", keeper sum=" + keeper.getSum());
        }
        accepted(cbc.getNominal());
    }

    private void accepted(Sum nominal) {
        KeeperObserver obs;
        Keeper k;
        boolean done = false;
        synchronized (this) {
            obs = observer;
            k = keeper;
            // Target 1000: the keeper reaching 1000 or more sets the flag, and a later unit does
            // not trigger it again.
            if (!noMoreNeed && toEnqueue != null && !toEnqueue.isEmpty() && keeper.getSum().compareTo(toEnqueue) >= 0) {
                noMoreNeed = true;
                done = true;
            }
            // Every acceptor gets the new remainder; once the target is reached it is zero or
            // negative.
            Sum rest = getRest();
            if (rest != null) {
                for (ManagedCashAcceptor d : devices) {
                    d.setMaxSum(rest);
                }
            }
        }
        // Acceptors are switched off outside the lock, before the observer hears of the final sum.
        if (done) {
            disableDevices();
        }
        if (obs != null) {
            obs.update(k, nominal);
            if (done) {
                obs.notifyNoMoreNeed();
            }
        }
    }

    /**
     * Номинал разрешен, если его приемник включен и в наборе платежа есть номинал того же типа и
     * достоинства (набор null - любой номинал).
     */
    private boolean isAllowed(CashUnit cu) {
        // Coins depend only on the coin flag; bills are also refused while notTakeBills is set.
        if (cu.getType() == 4 ? !coinEnabled : (!cashEnabled || notTakeBills)) {
            return false;
        }
        Set<CashUnit> units = cu.getType() == 4 ? coins : bills;
        if (units == null) {
            return true;
        }
        for (CashUnit u : units) {
            // Matching compares type and basic sum only, not the id that CashUnit.equals also
            // checks.
            if (u.getType() == cu.getType() && u.getNominal().getBasicSum() == cu.getNominal().getBasicSum()) {
                return true;
            }
        }
        return false;
    }

    private Sum getRest() {
        if (toEnqueue == null || toEnqueue.isEmpty()) {
            return null;
        }
        // Can be zero or negative when the keeper already meets or exceeds the target.
        return toEnqueue.sub(keeper.getSum());
    }

    /**
     * Правило наброса: отказы по купюрам не ниже минимального номинала считаются, и на
     * rejectKol-м отказе платеж признается мошенническим.
     */
    private void checkFraud(CashUnit cu) {
        // Coins are never counted, and nothing counts while accepting is off or the rule is
        // absent.
        if (!enabled || rejectKol == null || cu.getType() == 4) {
            return;
        }
        // Compared on getSum, not getBasicSum: with minNominalNote 100, a refused note whose sum
        // is 50 is ignored.
        if (minNominalNote != null && cu.getNominal().getSum() < minNominalNote) {
            return;
        }
        rejectCount++;
        if (rejectCount >= rejectKol) {
            // With rejectKol 3, the third counted refusal raises one detection and counting
            // restarts from zero.
            rejectCount = 0;
            fraudCount++;
            log.warn("Fraud detected, timeout=" + fraudTimeout);
            if (fraudListener != null) {
                fraudListener.fraudDetected(fraudTimeout);
            }
            for (FraudListener l : fraudListeners) {
                l.fraudDetected(fraudTimeout);
            }
        }
    }
}

/*
 * Base class for cash acceptor drivers. enable and disable change the enabled flag and the
 * accepted note and coin sets under the mutex, then call notifyAll on sync so that a thread
 * waiting in sleep wakes at once and sees the change. Subclasses report through notifyStatus,
 * notifyEvent and notifyCash, which call every observer registered through the add methods.
 * notifyStatus passes a status on only when it differs from the previous one.
 */
package ru.torteza.hardware.device.cashin.validator;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.torteza.cash.Sum;
import ru.torteza.cash.acceptor.ManagedCashAcceptor;
import ru.torteza.cash.manager.observer.UpdateFirmwareListener;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.Device;
import ru.torteza.hardware.device.cashin.CashObserver;
import ru.torteza.hardware.device.cashin.validator.statistics.Event;
import ru.torteza.hardware.device.cashin.validator.statistics.StatisticListener;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatusListener;
import ru.torteza.system.concurrency.Mutex;

public abstract class Validator extends ManagedCashAcceptor implements Device, Runnable {

    protected Mutex mutex;
    /**
     * Volatile so that isEnabled and the worker thread can read it without taking the mutex.
     */
    protected volatile boolean enable;
    protected Logger log;
    /**
     * Set by enable and left in place by disable, so the last accepted sets stay visible while
     * disabled.
     */
    protected Set<CashUnit> cashUnits;
    protected Set<CashUnit> coinUnits;
    private final Set<StatisticListener> statisticObservers;
    private final Set<ValidatorStatusListener> statusObservers;
    private final Set<CashObserver> cashObservers;
    private ValidatorStatus lastStatus;
    /**
     * Monitor for the timed wait in sleep; enable and disable call notifyAll on it to end that
     * wait early.
     */
    protected final Object sync = new Object();
    protected ValidatorUpdateTask updateTask;

    public Validator(String logName) {
        // A null log name falls back to "cashin". With additivity off, messages go only to this
        // logger's own appenders, not to those of its parents.
        log = Logger.getLogger(logName == null ? "cashin" : logName);
        log.setAdditivity(false);
        mutex = new Mutex();
        statisticObservers = new HashSet<StatisticListener>();
        statusObservers = new HashSet<ValidatorStatusListener>();
        cashObservers = new HashSet<CashObserver>();
    }

    public void enable(Set<CashUnit> cashUnits, Set<CashUnit> coinUnits) {
        log.info("-------------------------------------------------------------------");
        log.info("Enable cash acceptor");
        // The mutex is released before notifyAll, so a woken thread that takes the mutex does not
        // block on this caller.
        lockUninterruptibly();
        this.cashUnits = cashUnits;
        this.coinUnits = coinUnits;
        enable = true;
        mutex.unlock();
        // Wakes any thread in sleep immediately, instead of after its full timeout, so it sees the
        // new flag and sets.
        synchronized (sync) {
            sync.notifyAll();
        }
        log.info("Cash acceptor is enabled");
    }

    public void disable() {
        log.info("Disable cash acceptor");
        lockUninterruptibly();
        // The unit sets are kept; only the flag changes.
        this.enable = false;
        mutex.unlock();
        synchronized (sync) {
            sync.notifyAll();
        }
        log.info("Cash acceptor is disabled");
    }

    /**
     * An interrupt does not cut the wait short: the fields are written only under the mutex, and
     * the interrupt status is restored once it is taken.
     */
    private void lockUninterruptibly() {
        boolean interrupted = false;
        while (true) {
            try {
                mutex.lock();
                break;
            } catch (InterruptedException ex) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * A null observer is refused with false, and adding the same observer twice also returns false
     * because the set keeps one copy. The same holds for the other two add methods.
     */
    public final boolean addStatisticObserver(StatisticListener observer) {
        if (observer == null) {
            return false;
        }
        return statisticObservers.add(observer);
    }

    public final boolean addStatusObserver(ValidatorStatusListener observer) {
        if (observer == null) {
            return false;
        }
        return statusObservers.add(observer);
    }

    public final boolean addCashObserver(CashObserver observer) {
        if (observer == null) {
            return false;
        }
        return cashObservers.add(observer);
    }

    protected final void notifyStatus(ValidatorStatus status) {
        // lastStatus starts as null, so the first status is always delivered; after that, a status
        // equal to the previous one is dropped. A null status throws NullPointerException here.
        if (!status.equals(lastStatus)) {
            log.info("Notify status: " + status);
            for (ValidatorStatusListener observer : statusObservers) {
                observer.update(status);
            }
            // Recorded only after every listener has been called, so if a listener throws, the
            // same status is delivered again next time.
            lastStatus = status;
        }
    }

    protected final void notifyEvent(Event event) {
        for (StatisticListener o : statisticObservers) {
            o.notify(event);
        }
    }

    protected final void notifyCash(CashUnit cu) {
        log.info("Notify listeners");
        for (CashObserver o : cashObservers) {
            o.notify(cu);
        }
    }

    /**
     * Returns after ms milliseconds or as soon as enable or disable calls notifyAll, whichever
     * comes first. An interrupt during the wait ends it with InterruptedException.
     */
    protected void sleep(int ms) throws InterruptedException {
        synchronized (sync) {
            sync.wait(ms);
        }
    }

    public boolean isEnabled() {
        return enable;
    }

    public void setMaxSum(Sum sum) {
    }

    public void updateFirmware(File f, UpdateFirmwareListener listener) {
    }
}

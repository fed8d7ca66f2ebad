/*
 * Common base for serial cash acceptor drivers. It runs a subclass's _run loop on its own thread
 * and closes the port when that loop ends. It tracks whether accepting is on and turns stacked
 * notes into calls on the bound CashInOperation and on stack listeners. The expected order is
 * enable, then disable, then waitSafeState: enable binds an operation, disable only clears the
 * flag, and waitSafeState waits for the subclass to report a safe state before it unbinds the
 * operation. Subclasses check each note with canStack before stack, and report their hardware
 * through createDeviceInfo, which also replaces the denomination and currency sets returned by the
 * getters.
 */
package ru.torteza.hdw.dev.cashacc.impl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.log4j.Logger;

import ru.torteza.hardware.currency.Cash;
import ru.torteza.hardware.currency.CashProfileException;
import ru.torteza.hardware.currency.DefaultComparator;
import ru.torteza.hardware.currency.Denomination;
import ru.torteza.hardware.currency.SumFormatter;
import ru.torteza.hardware.currency.WrongNominalException;
import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.base.BaseDevice;
import ru.torteza.hdw.dev.cashacc.CashAcceptor;
import ru.torteza.hdw.dev.cashacc.CashAcceptorDevice;
import ru.torteza.hdw.dev.cashacc.CashAcceptorDriver;
import ru.torteza.hdw.dev.cashacc.CashInOperation;
import ru.torteza.hdw.dev.cashacc.CashInOperationListener;
import ru.torteza.hdw.dev.cashacc.DriverControl;
import ru.torteza.hdw.dev.cashacc.EventListener;
import ru.torteza.hdw.dev.cashacc.PayoutModule;
import ru.torteza.hdw.dev.cashacc.StackListener;
import ru.torteza.hdw.handling.CashInfo;
import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.hdw.handling.HdwMsg;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.utils.SerialFmt;
import ru.torteza.storage.cash.BoxInfo;

public abstract class BaseCashAcceptorDriver extends BaseDevice implements CashAcceptorDevice, CashAcceptorDriver, Runnable, CashInOperationListener {

    /**
     * Passed to BaseDevice as the version of this shared layer, separate from each driver's own
     * version.
     */
    private static final String BASE_VERSION = "c2.1.1";

    private final DeviceId deviceId;
    private final SerialPort port;
    /**
     * Holds the one thread created in the constructor, which runs run(). This class never starts
     * it and only hands it out through getThreads.
     */
    private final List<Thread> threads;

    /**
     * Set and cleared under eSync. isEnabled and waitSafeState read it without taking the lock.
     */
    private boolean flagEnable;
    /**
     * Starts true and is reset to true by each enable. Subclasses change it through
     * notifySafeState, and waitSafeState waits on sSync for it to become true.
     */
    private boolean safeState;
    /**
     * Time of the last enable, disable, safe-state wait or driver start. It is used to say how
     * long a lost note arrived after that change.
     */
    private long lastActivityChange;
    private CashInOperation operation;
    private final Logger log;

    /**
     * eSync guards flagEnable and the bound operation, and sSync is the monitor for waiting on
     * safeState.
     */
    private final Object eSync = new Object();
    private final Object sSync = new Object();

    private final Set<StackListener> stackListeners;
    private final Set<EventListener> eventListeners;
    /**
     * Maps each currency to its denominations. Like fullDens and currencies, it is replaced as a
     * whole by updateDenominations and never changed in place.
     */
    private Map<String, SortedSet<Denomination>> dens;
    private Set<String> currencies;
    private SortedSet<Denomination> fullDens;
    /**
     * A one-shot flag, set by onChangeKeeper and cleared by the first isKeeperChange that reads
     * it.
     */
    private boolean extStack;
    /**
     * Time of the last event 1. It stays 0 until then, which makes the fraud check in stack always
     * pass.
     */
    private long accTime;


    public BaseCashAcceptorDriver(DeviceId deviceId, SerialPort port, Logger log) {
        super(deviceId, BASE_VERSION, log);
        this.deviceId = deviceId;
        this.port = port;
        this.log = log;

        threads = new LinkedList<Thread>();
        // For example, type "ccnet" gives the thread name "drv(ccnet)".
        threads.add(new Thread(this, "drv(" + deviceId.getType() + ")"));
        stackListeners = new HashSet<StackListener>();
        eventListeners = new HashSet<EventListener>();
        dens = new HashMap<String, SortedSet<Denomination>>();
        safeState = true;
        // Both sets stay empty until createDeviceInfo is called with denominations.
        fullDens = Collections.unmodifiableSortedSet(new TreeSet<Denomination>());
        currencies = Collections.unmodifiableSet(new HashSet<String>());
    }

    public boolean isEquipped(CashAcceptor.Module module) {
        return false;
    }

    public Set<String> getCurrencies() {
        return currencies;
    }

    public SortedSet<Denomination> getDenominations(String currency) {
        SortedSet<Denomination> res = dens.get(currency);
        // A known currency gets a read-only view of its set, while an unknown one gets a new,
        // empty, modifiable TreeSet.
        return res != null ? Collections.unmodifiableSortedSet(res) : new TreeSet<Denomination>();
    }

    public SortedSet<Denomination> getDenominations() {
        return fullDens;
    }

    public void removeStackListener(StackListener stackListener) {
        if (stackListener == null)
            throw new NullPointerException("StackListener is null");
        stackListeners.remove(stackListener);
    }

    public void addStackListener(StackListener stackListener) {
        if (stackListener == null)
            throw new NullPointerException("StackListener is null");
        stackListeners.add(stackListener);
    }

    public void addEventListener(EventListener eventListener) {
        if (eventListener == null)
            throw new NullPointerException("EventListener is null");
        eventListeners.add(eventListener);
    }

    public void removeEventListener(EventListener eventListener) {
        if (eventListener == null)
            throw new NullPointerException("EventListener is null");
        eventListeners.remove(eventListener);
    }

    public void enable(CashInOperation operation) {
        if (operation == null)
            throw new NullPointerException("CashInOperation is null");
        log.info("========================================================" + (operation.getToken() != null ? operation.getToken() : ""));
        // This runs before the lock, so a false value left from an earlier session does not block
        // the next waitSafeState.
        safeState = true;

        synchronized (eSync) {
            // A second enable without a disable in between throws, and the first operation stays
            // bound.
            if (flagEnable)
                throw new IllegalStateException("Device already enabled");
            flagEnable = true;
            this.operation = operation;
            // Registering here lets the operation call onChangeKeeper; waitSafeState removes the
            // registration.
            operation.addOperationListener(this);
            notifySleep();
        }
        // event 0: device enabled
        notifyEvent(0);
        updateLastActivityChange();
        log.info("Enable done");
    }

    public void disable() {
        log.info("Disable device");
        synchronized (eSync) {
            // The operation is left bound, so a note still in the device can be credited by stack
            // until waitSafeState unbinds it.
            flagEnable = false;
            updateLastActivityChange();
        }
        notifySleep();
        log.info("Disable done");
    }

    public void waitSafeState() throws InterruptedException {
        // The acceptor must be disabled before waiting, otherwise this throws
        // IllegalStateException.
        if (flagEnable) {
            throw new IllegalStateException("Wrong state, cash acceptor must be disabled");
        }
        log.info("Wait safe state");
        synchronized (sSync) {
            if (!safeState) {
                // A single wait of at most 4000 ms; any call to notifySafeState that changes the
                // value wakes it.
                sSync.wait(4000);
            }
        }
        updateLastActivityChange();
        // A timeout is only reported as a problem; the operation is still unbound below.
        if (!safeState) {
            notifyProblem("Safe state not appear");
        }

        synchronized (eSync) {
            if (operation != null)
                operation.removeOperationListener(this);
            operation = null;
        }
        log.info("Wait safe done");
    }

    public final List<Thread> getThreads() {
        return threads;
    }

    public CashAcceptorDevice getCashAcceptor() {
        return this;
    }

    public void reinit() {
    }

    protected void notifyFraud(int markerId) {
        // The problem text adds the HdwMsg description of the marker, and the marker is passed on
        // to the operation only when one is bound.
        notifyProblem("Notify fraud, markerId: " +  markerId + ", " + HdwMsg.getFraudMarker(markerId));
        if (operation != null)
            operation.onFraudMarker(markerId);
    }


    protected void notifyEvent(int eventId) {
        // event 1 marks the start of accepting; its time is used for fraud detection in stack()
        if (eventId == 1) {
            accTime = System.currentTimeMillis();
        }
        // Listeners run on the caller's thread, so an exception from one stops the rest and
        // reaches the caller.
        for (EventListener el : eventListeners) {
            el.onEvent(eventId);
        }
    }


    protected void notifySafeState(boolean safe) {
        // Only a real change is logged and wakes waiters, so repeating the same value does
        // nothing.
        if (safeState != safe) {
            log.info("Safe changed: " + safe);
            safeState = safe;
            synchronized (sSync) {
                sSync.notifyAll();
            }
        }
    }

    public boolean isEnabled() {
        return flagEnable;
    }

    public final void run() {
        log.info("Start cash acceptor driver");
        log.info("Port: " + SerialFmt.format(port));
        log.info("Driver: " + deviceId.getType() + ", number: " + deviceId.getNumber());
        updateLastActivityChange();


        try {
            _run();
        } catch (InterruptedException ex) {
            // The interrupt status is restored, and beforeStop and port.close below still run.
            Thread.currentThread().interrupt();
        } catch (Throwable ex) {
            // Any other failure from _run is passed to updateState with -7 rather than being
            // rethrown.
            updateState(-7);
        }
        beforeStop();
        port.close();
        log.info("Stop thread");
    }

    protected void beforeStop() {
    }

    protected Denomination getBill(String curr, int nominal) {
        // getBill and getCoin differ only in the type code they pass, 0 or 1.
        return getDenomination(curr, nominal, 0);
    }

    protected Denomination getCoin(String curr, int nominal) {
        return getDenomination(curr, nominal, 1);
    }

    protected Denomination getDenomination(String curr, int nominal, int type) {
        try {
            // Returns null after reporting an unknown nominal or currency once, and canStack
            // treats that null as a reject.
            return Cash.getDenomination(curr, nominal, type);
        } catch (WrongNominalException ex) {
            notifyWrongNominal(curr, nominal);
        } catch (CashProfileException ex) {
            notifyWrongCurrency(curr);
        }
        return null;
    }

    private void notifyWrongCurrency(String curr) {
        notifyProblemOnce("Unknown currency: " + curr);
    }

    private void notifyWrongNominal(String curr, int nominal) {
        notifyProblemOnce("Unknown nominal " + nominal + " for currency: " + curr);
    }

    protected boolean canStack(Denomination d) {
        synchronized (eSync) {
            // The checks run in order, and each reject fires event 8. For example, with operation
            // currency "RUB" and a note in "USD", the currency check returns false.
            if (!flagEnable) {
                log.info("Device disable, reject");
                notifyEvent(8);
                return false;
            }
            if (d == null) {
                log.info("Denomination is not found, reject");
                notifyEvent(8);
                return false;
            }
            // The flag can only be set together with an operation, so operation is not null once
            // the first check passes.
            if (!d.getCurrency().equals(operation.getCurrency())) {
                log.info("Wrong currency, expect=" + operation.getCurrency() + ", obtained=" + d.getCurrency());
                notifyEvent(8);
                return false;
            }
            if (!operation.canAccept(deviceId, d)) {
                log.info("Denomination reject by operation: " + d);
                notifyEvent(8);
                return false;
            }

            return true;
        }
    }

    protected void stack(Denomination d) {
        stack(d, 0);
    }

    protected void stackToPayout(Denomination d) {
        stack(d, 1);
    }

    protected void stack(Denomination d, int dest) {
        long to = getNormalAccTimeout();
        // A note stacked sooner than the timeout after event 1 is flagged with fraud marker 4 but
        // still stacked. For example, with accTime 10000, now 11500 and timeout 2000, 1500 < 2000
        // raises the marker.
        if (to > 0 && (System.currentTimeMillis() - accTime) < to) {
            notifyFraud(4);
        }
        log.info("Stack: "  + d + ", dest=" + (dest == 0 ? "MAIN" : "PAYOUT"));
        synchronized (eSync) {
            // With no operation bound, the note is reported as lost along with the seconds since
            // the last activity change.
            if (operation != null) {
                operation.onAccept(deviceId, d);
            } else {
                notifyProblem("Lost " + d + ", from disable: " + getIntervalActivityAsStr());
            }
        }
        // Stack listeners are told of every stacked note, whether or not an operation received it;
        // dest is 0 for MAIN and 1 for PAYOUT.
        for (StackListener sl : stackListeners)
            sl.onStack(d, dest);
    }

    protected String getOperationCurrency() {
        if (operation != null)
            return operation.getCurrency();
        // Returns null when no operation is bound, and reports that only once.
        notifyProblemOnce("Illegal state on request currency");
        return null;
    }

    protected DeviceInfo createDeviceInfo(String vendor, String proto, String drvVersion, Set<Denomination> denominations) {
        Integer size = null;
        // A typed null variable selects the Integer overload, since a bare null would be ambiguous
        // against the Map overload.
        return createDeviceInfo(vendor, proto, drvVersion, denominations, size);
    }

    protected DeviceInfo createDeviceInfo(String vendor, String proto, String drvVersion, Set<Denomination> denominations, Integer boxSize) {
        Map<Integer, BoxInfo> bis = new HashMap<Integer, BoxInfo>();
        // Describes a single box 0 with the given size, which may be null.
        bis.put(0, new BoxInfo(0, boxSize, 13));
        return createDeviceInfo(vendor, proto, drvVersion, denominations, bis);
    }

    protected DeviceInfo createDeviceInfo(String vendor, String proto, String drvVersion, Set<Denomination> denominations, Map<Integer, BoxInfo> boxInfos) {
        // Denominations are updated first so that getCurrencies and getDenominations below return
        // the new sets. With null denominations, the previous sets are kept.
        updateDenominations(denominations);
        DeviceInfo di = new DeviceInfo(deviceId.getDeviceClass(), deviceId.getType());
        di.setPort(SerialFmt.format(port));
        di.setVendor(vendor);
        di.setProto(proto);
        di.setDriver(drvVersion);
        CashInfo ci = new CashInfo(getCurrencies(), getDenominations(), Collections.unmodifiableMap(boxInfos));
        di.setCashInfo(ci);


        return di;
    }

    private void updateDenominations(Set<Denomination> denominations) {
        if (denominations == null)
            return;

        // Ordering follows DefaultComparator, so two denominations it ranks as equal are kept
        // once.
        TreeSet<Denomination> f = new TreeSet<Denomination>(new DefaultComparator());
        f.addAll(denominations);
        fullDens = Collections.unmodifiableSortedSet(f);

        Map<String, SortedSet<Denomination>> res = new HashMap<String, SortedSet<Denomination>>();
        for (Denomination den : denominations) {
            SortedSet<Denomination> set = res.get(den.getCurrency());
            if (set == null) {
                set = new TreeSet<Denomination>(new DefaultComparator());
                res.put(den.getCurrency(), set);
            }
            set.add(den);
        }
        dens = res;

        updateCurrencies(dens.keySet());
    }

    private void updateCurrencies(Set<String> currencies) {
        log.info("Update currencies: " + currencies);
        TreeSet<String> ts = new TreeSet<String>();
        for (String curr : currencies) {
            try {
                // Codes are normalized by Cash.correctCode. Rejected codes are logged and left out
                // of currencies, but their denominations stay in dens and fullDens.
                ts.add(Cash.correctCode(curr));
            } catch (CashProfileException ex) {
                log.info("Wrong currency: " + curr + ", cause=" + ex.getMessage());
            }
        }
        this.currencies = Collections.unmodifiableSortedSet(ts);
    }

    protected String denominationsAsStr(Set<Denomination> denominations) {
        StringBuilder str = new StringBuilder();
        for (Denomination d : denominations) {
            str.append(SumFormatter.asStr(d));
            str.append(" ");
        }
        // trim removes the final space, and an empty set gives "".
        return str.toString().trim();
    }

    @Override
    public DriverControl getDriverControl() {
        // Both accessors return null here, and subclasses that support these features override
        // them.
        return null;
    }

    public PayoutModule getPayoutApi() {
        return null;
    }

    @Override
    public void onChangeKeeper() {
        extStack = true;
    }

    protected boolean isKeeperChange() {
        // Returns true once per onChangeKeeper call and false after that until the next call.
        if (extStack) {
            log.info("Keeper change");
            extStack = false;
            return true;
        }
        return false;
    }

    protected final Map<Integer, Denomination> loadTable(String curr) {
        Map<Integer, Denomination> res = new TreeMap<Integer, Denomination>();
        InputStream is = null;
        // The name has no leading slash, so it is resolved next to the concrete subclass. For
        // example, curr "RUB" reads table_RUB.properties from that subclass's package.
        String path = "table_" + curr + ".properties";
        try {
            is = getClass().getResourceAsStream(path);
            if (is != null) {
                Properties prop = new Properties();
                prop.load(is);
                for (String str : prop.stringPropertyNames()) {
                    String valStr = prop.getProperty(str);
                    try {
                        // Each key and value must parse as an int. An entry that fails, or that
                        // Cash.getBill rejects, is reported once and skipped while the others
                        // still load.
                        int key = Integer.parseInt(str);
                        int val = Integer.parseInt(valStr);
                        res.put(key, Cash.getBill(curr, val));
                    } catch (Exception ex) {
                        notifyProblemOnce("Error on parce " + path + ": " + ex.getMessage());
                    }
                }
            } else {
                // A missing table is only logged, and an empty map is returned.
                log.error("Resource is not found: " + path);
            }
        } catch (IOException ex) {
            notifyProblemOnce("Error on parce " + path + ": " + ex.getMessage());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                }
            }
        }
        log.info("Table: ");
        for (int key : res.keySet())
            log.info("    " + key + "->" + res.get(key));
        log.info("--");
        return res;
    }

    protected void notifyConnErrorAndReset(Exception ex) {
        // The device is marked safe first, so a waitSafeState in progress can return before
        // onConnError runs.
        notifySafeState(true);
        onConnError(ex);
    }


    protected abstract void _run() throws InterruptedException;

    protected long getNormalAccTimeout() {
        // Default of 2000 ms for the fraud check in stack; an override of 0 or less turns the
        // check off.
        return 2000;
    }

    private void updateLastActivityChange() {
        this.lastActivityChange = System.currentTimeMillis();
    }

    private String getIntervalActivityAsStr() {
        long itv = System.currentTimeMillis() - lastActivityChange;
        // For example, 1234 ms elapsed gives "1.23 s", formatted in the default locale.
        return String.format("%.2f s", itv * 1.0 / 1000);
    }
}

/*
 * Drives an ITL SMART Hopper through the eSSP library: a loop thread connects, then either runs
 * the next queued task or polls the device and acknowledges its events. Payout and float tasks
 * send one command, then read poll replies in waitFor until the awaited end event; a failure comes
 * back as a negative value, which finish turns into an error or a partial result. Any exception
 * drops the link, and the loop reconnects after a second; each task tells its listener about an
 * IOException before rethrowing it.
 */
package ru.torteza.hardware.device.hopper.smart;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.cash.unit.MoneyUnit;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceInfoListener;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.CashBox;
import ru.torteza.hardware.device.hopper.BaseHopper;
import ru.torteza.hardware.device.hopper.DispenseListener;
import ru.torteza.hardware.device.hopper.HopperException;
import ru.torteza.hardware.device.hopper.HopperStateListener;
import ru.torteza.hardware.device.hopper.PayoutManager;
import ru.torteza.hardware.device.hopper.PayoutOperation;
import ru.torteza.hardware.proto.essp.Banknote;
import ru.torteza.hardware.proto.essp.CashBoxPayout;
import ru.torteza.hardware.proto.essp.ErrorMessages;
import ru.torteza.hardware.proto.essp.Payout;
import ru.torteza.hardware.proto.essp.Result;
import ru.torteza.hardware.proto.essp.SSPApi;
import ru.torteza.hardware.proto.essp.SSPUtils;
import ru.torteza.hardware.proto.essp.SmartHopperApi;
import ru.torteza.hardware.proto.essp.m;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.utils.BU;

/**
 * SMART Hopper over encrypted eSSP (slave 16). Payouts, clears and flow-downs are queued as
 * Handlers and run on the driver thread; between them the device is polled.
 */
public class SmartHopperDriver extends BaseHopper {

    /**
     * The same slave id is used for the plain SSP link and for the encrypted API built on it.
     */
    private static final int SLAVE_ID = 16;
    private static final int PROTOCOL = 6;
    /**
     * waitFor gives up after 240 polls 250 ms apart, about 60 seconds; the interval also limits
     * how long run waits for a queued task before it polls.
     */
    private static final int POLL_COUNT = 240;
    private static final long POLL_INTERVAL = 250;

    // события опроса, после каждого: число стран и по 7 байт (сумма, валюта)
    private static final int EV_DISPENSING = 0xDA;
    private static final int EV_DISPENSED = 0xD2;
    private static final int EV_JAMMED = 0xD5;
    private static final int EV_HALTED = 0xD6;
    private static final int EV_FLOATING = 0xD7;
    private static final int EV_FLOATED = 0xD8;
    private static final int EV_TIMEOUT = 0xD9;
    // неполная выдача: число стран и по 11 байт (выдано, запрошено, валюта)
    private static final int EV_INCOMPLETE_PAYOUT = 0xDC;
    private static final int EV_INCOMPLETE_FLOAT = 0xDD;

    private final Logger log = Logger.getLogger("payout");
    private final SerialPort port;
    private final SSPApi sspApi;
    private final CashBox coinBox;
    private final CashBox flowDownCoinBox;
    private final DeviceInfoListener infoListener;
    private final HopperStateListener stateListener;
    private final DeviceInfo info;
    /**
     * Unbounded FIFO; tasks are added on any thread and taken only by run, so device commands
     * never overlap, and tasks added while the link is down wait until init succeeds.
     */
    private final LinkedBlockingQueue<Handler> handlers = new LinkedBlockingQueue<Handler>();
    /**
     * Null until init completes and again after each error; run re-initialises whenever it finds
     * null.
     */
    private volatile SmartHopperApi api;

    public SmartHopperDriver(SerialPort port, CashBox coinBox, CashBox flowDownCoinBox, PayoutManager pm,
                             DeviceInfoListener infoListener, HopperStateListener stateListener) {
        this.port = port;
        this.coinBox = coinBox;
        this.flowDownCoinBox = flowDownCoinBox;
        this.infoListener = infoListener;
        this.stateListener = stateListener;
        sspApi = new SSPApi(port, SLAVE_ID, log);
        info = new DeviceInfo(DeviceType.SmartHopper);
        info.setVendor("ITL");
        info.setPort(port.getName());
    }

    @Override
    public void run() {
        log.info("Start thread");
        log.info("Device type: " + DeviceType.SmartHopper);
        while (!Thread.currentThread().isInterrupted()) {
            try {
                if (api == null) {
                    init();
                }
                // With nothing queued, the device is polled about four times a second.
                Handler h = handlers.poll(POLL_INTERVAL, TimeUnit.MILLISECONDS);
                if (h != null) {
                    h.process();
                } else {
                    poll();
                }
                // Sent after every pass that succeeds, so an earlier ERROR_IO is replaced by OK
                // once the link works again.
                stateListener.onState(HopperStateListener.OK);
            } catch (InterruptedException ex) {
                // An interrupt during the queue wait ends the loop, because the restored flag
                // fails the while condition.
                Thread.currentThread().interrupt();
            } catch (Exception ex) {
                log.error("I/O error", ex);
                // Clearing api makes the next pass rebuild the whole link, starting from opening
                // the port.
                api = null;
                sspApi.close();
                stateListener.onState(HopperStateListener.ERROR_IO);
                // If the failure came from an interrupt inside waitFor, the flag is already set,
                // so this sleep throws at once and the loop ends.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        sspApi.close();
        log.info("Stop thread");
    }

    private void init() throws Exception {
        log.info("Open port " + port.getName());
        sspApi.open();
        log.info("Sync: " + m.get(sspApi.sync()));
        log.info("Set protocol to " + PROTOCOL + ": " + m.get(sspApi.setHostProtocol(PROTOCOL)));
        info.setFirmware(sspApi.getFirmware().getData());
        Result<Long> serial = sspApi.getSerial();
        // A failed serial request leaves the serial null instead of failing init.
        info.setSerial(serial.isOk() ? String.valueOf(serial.getData()) : null);
        // The encrypted layer is built only after sync and protocol selection, and every later
        // command goes through it.
        SmartHopperApi sha = new SmartHopperApi(sspApi.createEncryptedLayer(SSPApi.ITL_KEY), SLAVE_ID, PROTOCOL, log);
        log.info("Setup: " + sha.getDeviceSetup().getData());
        infoListener.onDeviceInfo(info);
        // Assigned last, so an exception anywhere above leaves api null and the whole sequence
        // repeats on the next pass.
        api = sha;
    }

    private void poll() throws IOException {
        // Events read here between tasks are only logged and acknowledged with eventAsk, the same
        // way waitFor acknowledges them.
        Result<byte[]> r = api.pollWithAck();
        if (r.isOk() && r.getData() != null) {
            log.info("Poll: " + BU.toString(r.getData()));
            api.eventAsk();
        }
    }

    /**
     * Polls until the event end (or a failure) arrives; returns the amount the device reports with
     * it, or -1 - amount on failure. Progress amounts go to the listener.
     */
    private int waitFor(int end, DispenseListener listener) throws IOException {
        for (int n = 0; n < POLL_COUNT; n++) {
            try {
                Thread.sleep(POLL_INTERVAL);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted");
            }
            Result<byte[]> r = api.pollWithAck();
            byte[] data = r.getData();
            // A failed or empty poll ends nothing but still uses up one of the attempts.
            if (!r.isOk() || data == null) {
                continue;
            }
            api.eventAsk();
            // One reply can hold several events; i walks through them, and each case skips the
            // data bytes it consumed.
            for (int i = 0; i < data.length; i++) {
                int code = data[i] & 0xFF;
                switch (code) {
                    case EV_DISPENSING:
                    case EV_DISPENSED:
                    case EV_JAMMED:
                    case EV_HALTED:
                    case EV_FLOATING:
                    case EV_FLOATED:
                    case EV_TIMEOUT: {
                        // The amount is the first country's 4 bytes right after the country count;
                        // for DA 01 followed by 4 amount bytes and 3 currency bytes, the amount is
                        // read from bytes 2 to 5, i moves to 8, and the loop's i++ reaches the
                        // next event at 9.
                        int amount = SSPUtils.byteToInt(data, i + 2, 4);
                        i += 1 + (data[i + 1] & 0xFF) * 7;
                        log.info("Event " + Integer.toHexString(code) + ", amount=" + amount);
                        // The awaited event is checked first, so while waiting for EV_FLOATED, an
                        // EV_DISPENSED event counts as a failure.
                        if (code == end) {
                            return amount;
                        }
                        // Progress events pass the running amount to the listener; every other
                        // event of this group ends the wait as a failure, so 30 paid before a jam
                        // returns -31.
                        if (code == EV_DISPENSING || code == EV_FLOATING) {
                            listener.onProcess(amount);
                        } else {
                            return -1 - amount;
                        }
                        break;
                    }
                    case EV_INCOMPLETE_PAYOUT:
                    case EV_INCOMPLETE_FLOAT: {
                        // Read at the same offset as above; no bytes are skipped because the
                        // method returns at once.
                        int amount = SSPUtils.byteToInt(data, i + 2, 4);
                        log.info("Event " + Integer.toHexString(code) + ", amount=" + amount);
                        return -1 - amount;
                    }
                    default:
                        // Other codes move on by one byte.
                        log.debug("Event " + Integer.toHexString(code));
                }
            }
        }
        // Running out of polls returns -1, a failure with nothing paid, which finish reports as an
        // error.
        return -1;
    }

    /**
     * Decodes waitFor: a value of 0 or more is a full result, and a negative n means -1 - n was
     * paid, which is an error only when nothing was paid; 200 gives a result of 200, -51 a result
     * of 50, and -1 onError.
     */
    private void finish(DispenseListener listener, int amount) {
        if (amount < 0) {
            amount = -1 - amount;
            if (amount == 0) {
                listener.onError();
                return;
            }
        }
        Keeper keeper = new Keeper();
        // The amount is recorded as a payback sum, not as counts per coin.
        keeper.addPayback(new Sum(amount));
        log.info("Dispensed " + keeper);
        listener.onResult(keeper);
    }

    @Override
    public void payout(final PayoutOperation po) throws HopperException, IOException {
        // A null operation or one without a listener is dropped with no callback.
        if (po == null || po.getListener() == null) {
            return;
        }
        // Only queues the task; the listener is called later on the driver thread.
        handlers.add(new Handler() {
            @Override
            public void process() throws IOException {
                try {
                log.info("Begin payout: " + po);
                // The whole sum is requested in the default currency, and the device chooses the
                // coins.
                Result<Integer> r = api.payoutAmount(SmartHopperApi.PAYOUT_AMOUNT, po.getSumPayout(),
                        CashFactory.getDefaultInstance().getCurrency());
                if (!r.isOk()) {
                    log.error("Payout refused: " + m.get(r.getError())
                            + (r.getData() != null ? ", " + ErrorMessages.getPayoutCause(r.getData()) : ""));
                    po.getListener().onError();
                    return;
                }
                // DISPENSING progress reaches the listener while the task waits for EV_DISPENSED.
                finish(po.getListener(), waitFor(EV_DISPENSED, po.getListener()));
                } catch (IOException ex) {
                    po.getListener().onError();
                    throw ex;
                }
            }
        });
    }

    /**
     * Empties the hopper into its cash box; the listener gets the keeper given.
     */
    @Override
    public void clear(final DispenseListener listener, int dest, final Keeper keeper) throws HopperException, IOException {
        log.info("Ручное опустошение");
        // dest is not used; the task runs ClearHandler with the current api on the driver thread.
        handlers.add(new Handler() {
            @Override
            public void process() throws IOException {
                try {
                    new ClearHandler(api, log).process();
                } catch (IOException ex) {
                    listener.onError();
                    throw ex;
                }
                listener.onResult(keeper);
            }
        });
    }

    /**
     * Keeps the target counts of each coin in the hopper and floats the rest down to the cash
     * box; the coins moved leave the coin box for the flow-down box.
     */
    @Override
    public void flowDownCoins(final Keeper target, final DispenseListener dl) throws HopperException, IOException {
        handlers.add(new Handler() {
            @Override
            public void process() throws IOException {
                try {
                String currency = CashFactory.getDefaultInstance().getCurrency();
                List<Payout> levels = new ArrayList<Payout>();
                // Each target entry becomes one level, such as 5 coins of basic sum 10 in the
                // default currency.
                for (Map.Entry<CashUnit, Integer> e : target.getCashUnits().entrySet()) {
                    levels.add(new Payout(e.getValue(), new Banknote(e.getKey().getNominal().getBasicSum(), currency)));
                }
                Result<Integer> r = api.floatByDenomination(SmartHopperApi.PAYOUT_AMOUNT, levels);
                if (!r.isOk()) {
                    log.error("Float refused: " + m.get(r.getError()));
                    dl.onError();
                    return;
                }
                // FLOATING progress amounts reach dl while the task waits for EV_FLOATED.
                int amount = waitFor(EV_FLOATED, dl);
                // Box accounting uses the device's cash-box data whatever waitFor returned, so
                // coins moved in a partial or failed float still leave the coin box.
                Result<CashBoxPayout> moved = api.cashboxPayoutData();
                if (moved.isOk() && moved.getData() != null) {
                    for (Payout p : moved.getData().getPayouts()) {
                        CashUnit cu = CashFactory.getDefaultInstance().getCoinUnitByNominal(new Sum(p.getCoin().getNominal()));
                        // Coins the factory does not know and zero counts are skipped.
                        if (cu != null && p.getCount() > 0) {
                            // A count of 3 removes 3 of this coin from the coin box's keeper and
                            // makes three addCash calls on the flow-down box.
                            coinBox.getKeeper().removeCash(cu, p.getCount());
                            for (int i = 0; i < p.getCount(); i++) {
                                flowDownCoinBox.addCash(cu);
                            }
                        }
                    }
                }
                finish(dl, amount);
                } catch (IOException ex) {
                    dl.onError();
                    throw ex;
                }
            }
        });
    }

    @Override
    public boolean isFlowDownSupported() {
        // Reports flow-down as supported; flowDownCoins queues a float on the device.
        return true;
    }

    @Override
    public void add(MoneyUnit unit, int tube) throws HopperException, IOException {
    }

    @Override
    public Keeper getKeeper() {
        // The coin box's keeper is returned, not a count read from the device.
        return coinBox.getKeeper();
    }
}

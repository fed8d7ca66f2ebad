/*
 * Drives a ccTalk payout hopper that dispenses a single kind of coin, on a loop thread that
 * connects when needed, runs any pending payout and then reports the opto state. Payout requests
 * from other threads pass through one AtomicReference slot, so at most one operation waits or runs
 * at a time; clear turns a keeper count into such a payout. On any exception the link is closed,
 * the pending operation is failed and the loop retries after a second.
 */
package ru.torteza.hardware.device.hopper.sch2;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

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
import ru.torteza.hardware.device.cashin.coin.cctalk.resources.NominalHelper;
import ru.torteza.hardware.device.hopper.BaseHopper;
import ru.torteza.hardware.device.hopper.DispenseListener;
import ru.torteza.hardware.device.hopper.HopperException;
import ru.torteza.hardware.device.hopper.HopperStateListener;
import ru.torteza.hardware.device.hopper.PayoutManager;
import ru.torteza.hardware.device.hopper.PayoutOperation;
import ru.torteza.hardware.proto.cctalk.v2.payout.HopperApi;
import ru.torteza.hardware.proto.cctalk.v2.payout.HopperRegisters;
import ru.torteza.hardware.proto.cctalk.v2.payout.HopperStatus;
import ru.torteza.hardware.proto.cctalk.v2.payout.HopperVersion;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.system.util.ThreadUtil;

/**
 * Single-coin ccTalk hopper SCH2 (address 3). The coin it holds is named by the device (request
 * hopper coin) and turned into a nominal with the NominalHelper table of its model and firmware.
 * Payouts and clears are queued and run on the driver thread.
 */
public class Sch2Driver extends BaseHopper {

    /**
     * Hopper commands go to this bus address through the HopperApi built at the end of init.
     */
    private static final int ADDRESS = 3;
    /**
     * 500 ms is both the pause between loop passes and the gap between status requests during a
     * payout.
     */
    private static final long SLEEP_TIME = 500;
    /**
     * 120 status requests 500 ms apart, so one batch may run for about 60 seconds before it counts
     * as incomplete.
     */
    private static final int COUNT_POLL_AFTER_DISPENSE = 120;

    private final Logger log = Logger.getLogger("payout");
    private final SerialPort port;
    private final Sch2Api api;
    private final CashBox coinBox;
    private final DeviceInfoListener infoListener;
    private final HopperStateListener stateListener;
    private final DeviceInfo info;
    /**
     * Set by payout on any caller thread, then read and cleared only on the driver thread;
     * compareAndSet in payout refuses a second request while one is waiting or running.
     */
    private final AtomicReference<PayoutOperation> payoutOperation = new AtomicReference<PayoutOperation>();
    /**
     * Null until init has finished and again after every error, which makes run call init on its
     * next pass.
     */
    private HopperApi hopper;
    /**
     * Set on every init from the device's coin code; it is null when the NominalHelper table has
     * no entry for that code.
     */
    private CashUnit coin;

    public Sch2Driver(SerialPort port, CashBox coinBox, PayoutManager pm, DeviceInfoListener infoListener, HopperStateListener stateListener) {
        this.port = port;
        this.coinBox = coinBox;
        this.infoListener = infoListener;
        this.stateListener = stateListener;
        api = new Sch2Api(port);
        info = new DeviceInfo(DeviceType.SCH2Hopper);
        info.setPort(port.getName());
    }

    @Override
    public void run() {
        log.info("Start thread");
        log.info("Device type: " + DeviceType.SCH2Hopper);
        while (!Thread.currentThread().isInterrupted()) {
            try {
                if (hopper == null) {
                    init();
                }
                // A pending payout runs to its end inside this pass, so the state check waits
                // until the payout is over.
                processPayout();
                processState();
                ThreadUtil.sleep(SLEEP_TIME);
            } catch (Exception ex) {
                log.error("I/O error", ex);
                hopper = null;
                api.close();
                // getAndSet clears the slot, so the failed operation gets exactly one onError and
                // new payouts are accepted again.
                PayoutOperation po = payoutOperation.getAndSet(null);
                if (po != null) {
                    po.getListener().onError();
                }
                stateListener.onState(HopperStateListener.ERROR_IO);
                ThreadUtil.sleep(1000);
            }
        }
        api.close();
        log.info("Stop thread");
    }

    private void init() throws Exception {
        log.info("Try to open port " + port.getName());
        api.open();
        api.simplePoll();
        info.setPort(port.getName());
        // Identity is read and sent to the listener before the coin check, so the listener gets it
        // even when the coin is unknown.
        info.setVendor(api.requestManufacterId().trim());
        String model = api.requestProductCode().trim();
        info.setModel(model);
        String firmware = api.getCorePlusApi().requestSoftwareRevision().trim();
        info.setFirmware(firmware);
        info.setSerial(String.valueOf(api.getCorePlusApi().requestSerialNumber()));
        log.info("Device: " + info);
        infoListener.onDeviceInfo(info);

        String code = api.requestHopperCoin().trim();
        String nominal = new NominalHelper(model, firmware).getNominal(code);
        // The table's nominal string is parsed as a double and looked up as a coin; a missing
        // entry leaves coin null.
        coin = nominal == null ? null : CashFactory.getDefaultInstance().getCoinUnitByNominal(new Sum(Double.parseDouble(nominal)));
        log.info("Hopper coin: " + code + " -> " + coin);
        if (coin == null) {
            // An unknown coin fails init like an I/O error, so run closes the link and retries
            // every second.
            throw new IOException("Unknown hopper coin: " + code);
        }
        HopperApi ha = api.getHopperApi(ADDRESS);
        // The hopper is reset and given a second before it is enabled.
        ha.resetDevice();
        ThreadUtil.sleep(1000);
        ha.enableHopper(true);
        // Assigned only after enabling succeeds, so any earlier exception leaves hopper null and
        // the whole init repeats.
        hopper = ha;
    }

    /**
     * Opto blocked (now or while idle) is reported as a blocked channel, anything else as OK.
     */
    private void processState() throws Exception {
        HopperRegisters regs = new HopperRegisters(HopperVersion.SCH2, hopper.testHopper());
        // Only the first register value is checked; an empty reply counts as no flags set.
        int r = regs.getRegisters().length > 0 ? regs.getRegisters()[0] : 0;
        // Either opto flag is enough to report a blocked channel and print the registers.
        if ((r & (HopperRegisters.OPTO_BLOCKED_PERMANENTLY | HopperRegisters.OPTO_BLOCKED_DURING_IDLE)) != 0) {
            hopper.printHopperRegisters(regs.getRegisters());
            stateListener.onState(HopperStateListener.ERROR_CHANNEL_BLOCKED);
        } else {
            stateListener.onState(HopperStateListener.OK);
        }
    }

    /**
     * Pays the whole number of coins that fits the sum and waits until the hopper reports none
     * remaining; the keeper holds the coins it reports paid.
     */
    private void processPayout() throws Exception {
        PayoutOperation po = payoutOperation.get();
        if (po == null) {
            return;
        }
        log.info("Begin payout: " + po);
        // Integer division drops any remainder: a sum of 250 with a coin basic sum of 100 gives 2
        // coins, and the other 50 is not paid.
        int count = po.getSumPayout() / coin.getNominal().getBasicSum();
        Keeper keeper = new Keeper();
        while (count > 0) {
            // Coins go out in batches of at most 255; 600 coins are sent as 255, 255 and 90.
            int number = Math.min(255, count);
            log.info("Dispense " + number + " coin(s) of " + coin);
            // A fresh cipher key is requested for every dispense command.
            hopper.dispenseHopperCoins(hopper.requestCipherKey(), number);
            HopperStatus status = null;
            int batchPaid = 0;
            int attempts = COUNT_POLL_AFTER_DISPENSE;
            // Stops when the hopper reports no coins remaining, or after the attempts run out.
            while (attempts-- > 0) {
                ThreadUtil.sleep(SLEEP_TIME);
                status = hopper.requestHopperStatus();
                // coinsPaid counts up within a batch, so only the increase is added; readings of 3
                // and then 7 add 3 coins and then 4.
                if (status.getCoinsPaid() > batchPaid) {
                    keeper.addCash(coin, status.getCoinsPaid() - batchPaid);
                    batchPaid = status.getCoinsPaid();
                    po.getListener().onProcess(keeper.getSum().getBasicSum());
                }
                if (status.getPayoutCoinsRemaining() == 0) {
                    break;
                }
            }
            log.info("Hopper status: " + status);
            // Remaining or unpaid coins after the wait stop the hopper and end the whole payout;
            // the keeper still holds the coins already reported paid.
            if (status == null || status.getPayoutCoinsRemaining() != 0 || status.getCoinsUnpaid() != 0) {
                log.error("Payout is not complete");
                hopper.emergencyStop();
                break;
            }
            // The next batch starts only after this one completed in full.
            count -= number;
        }
        log.info("Dispensed " + keeper);
        // The listener gets the keeper in every case that ends without an exception, including
        // after an emergency stop.
        po.getListener().onResult(keeper);
        // The slot is cleared only after the result is sent, so payout requests made before this
        // point get onError.
        payoutOperation.set(null);
    }

    @Override
    public void payout(PayoutOperation payout) throws HopperException, IOException {
        // A null operation or one without a listener is dropped with no callback.
        if (payout == null || payout.getListener() == null) {
            return;
        }
        // A request made while another is pending is refused and told through its own listener.
        if (!payoutOperation.compareAndSet(null, payout)) {
            log.error("Other payout operation in process");
            payout.getListener().onError();
        }
    }

    /**
     * Pays out the hopper's coins counted in the keeper; the destination does not apply to a
     * hopper with one exit.
     */
    @Override
    public void clear(DispenseListener listener, int dest, Keeper keeper) throws HopperException, IOException {
        log.info("Ручное опустошение");
        // coin is null until init has found the hopper's coin, and stays null when the code was
        // unknown.
        if (coin == null) {
            throw new HopperException("Hopper is not ready");
        }
        // Only this hopper's coin is counted: 12 coins of basic sum 5 become a payout of 60, and a
        // missing entry becomes 0, which ends with an empty keeper.
        Integer count = keeper == null ? null : keeper.getCashUnits().get(coin);
        payout(new PayoutOperation(count == null ? 0 : count * coin.getNominal().getBasicSum(), 0, listener));
    }

    @Override
    public void add(MoneyUnit unit, int tube) throws HopperException, IOException {
    }

    @Override
    public Keeper getKeeper() {
        // The coin box's keeper is returned, not a count read from the device.
        return coinBox.getKeeper();
    }

    @Override
    public void flowDownCoins(Keeper k, DispenseListener dl) throws HopperException, IOException {
    }

    @Override
    public boolean isFlowDownSupported() {
        return false;
    }
}

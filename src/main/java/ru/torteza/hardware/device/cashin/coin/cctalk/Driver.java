/*
 * Runs a polling loop that owns a ccTalk coin acceptor. It connects, identifies the device and
 * builds a position-to-coin table, then every 200 ms it applies changes of the inherited enable
 * flag and reads new credit events. Each credited coin goes to notifyCash and is added to
 * cashStorage. Any exception closes the API, reports ConnectionError and makes the next pass
 * reconnect from scratch; interrupting the thread ends the loop and sets the master inhibit to
 * disable.
 */
package ru.torteza.hardware.device.cashin.coin.cctalk;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.coin.cctalk.resources.NominalHelper;
import ru.torteza.hardware.device.cashin.validator.Validator;
import ru.torteza.hardware.device.cashin.validator.statistics.Event;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.hardware.proto.cctalk.v2.coinacceptor.BufferedCredit;
import ru.torteza.hardware.proto.cctalk.v2.coinacceptor.CoinAcceptorApi;
import ru.torteza.hardware.proto.cctalk.v2.coinacceptor.EventPair;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.system.util.ThreadUtil;

/**
 * ccTalk coin acceptor (bus address 2). Coin positions are mapped to nominals through the
 * NominalHelper table of the device's model and firmware; credits are read from the buffered
 * credit event counter.
 */
public class Driver extends Validator {

    private static final int ADDRESS = 2;
    /**
     * Positions 1 through 16 are queried, and bit (position - 1) of the inhibit mask belongs to
     * each one.
     */
    private static final int POSITION_COUNT = 16;
    /**
     * Depth of the device's event buffer; older events that were not read are lost.
     */
    private static final int EVENT_BUFFER_SIZE = 5;

    private final SerialPort port;
    private final CoinAcceptorApi api;
    private final DeviceInfo info;
    private final Map<Integer, CashUnit> billTable;  // позиция монеты -> монета
    private final CashFactory cf;
    /**
     * Counter value already handled; each new read in processCredit is compared with it.
     */
    private int lastEventCount;
    /**
     * null means the current enable state has not been sent to the device yet.
     */
    private Boolean lastEnable;

    public Driver(SerialPort port, String currency) {
        super("coin");
        this.port = port;
        info = new DeviceInfo(DeviceType.CCTalkCoin);
        info.setPort(port.getName());
        api = new CoinAcceptorApi(port, log, ADDRESS);
        billTable = new HashMap<Integer, CashUnit>();
        cf = CashFactory.getInstance(currency);
    }

    @Override
    public DeviceInfo getInfo() {
        return info;
    }

    @Override
    public void run() {
        log.info("Start thread");
        log.info("Device type: " + DeviceType.CCTalkCoin);
        log.info("Serial params: " + port.getParams());
        boolean inited = false;
        while (!Thread.currentThread().isInterrupted()) {
            try {
                if (!inited) {
                    getCoinInfo();
                    inited = true;
                    // After a reconnect the channels must be sent again, so the state that was
                    // applied is forgotten.
                    lastEnable = null;
                    notifyStatus(ValidatorStatus.Init);
                }
                // lastEnable is unboxed, so enable is compared by value.
                if (lastEnable == null || lastEnable != enable) {
                    lastEnable = enable;
                    log.info(enable ? "Enable coin acceptor, modify inhibit status" : "Disable coin acceptor");
                    processChannels();
                }
                processCredit();
                notifyStatus(ValidatorStatus.Ok);
                ThreadUtil.sleep(200);
            } catch (Exception ex) {
                log.info("I/O error", ex);
                inited = false;
                api.close();
                ThreadUtil.sleep(1000);
                notifyStatus(ValidatorStatus.ConnectionError);
            }
        }
        log.info("Disable coin acceptor");
        try {
            // Sent on exit even if the last pass failed; an error here is only logged.
            api.modifyMasterInhibitStatus(0);
        } catch (Exception ex) {
            log.error("Error on set disable", ex);
        }
        api.close();
        log.info("Stop thread");
    }

    /**
     * Opens the port, reads the identity, inhibits the acceptor and builds the table of coin
     * positions. The current event counter is taken as the starting point.
     */
    private void getCoinInfo() throws Exception {
        log.info("Try to open port " + port.getName());
        api.open();
        api.simplePoll();
        info.setPort(port.getName());
        info.setVendor(api.requestManufacterId().trim());
        String model = api.requestProductCode().trim();
        info.setModel(model);
        String firmware = api.getCorePlusApi().requestSoftwareRevision().trim();
        info.setFirmware(firmware);
        info.setSerial(String.valueOf(api.getCorePlusApi().requestSerialNumber()));
        log.info("Device: " + info);
        // Coins are refused while the table is built and until processChannels enables them.
        api.modifyMasterInhibitStatus(0);

        log.info("Get coin description:");
        NominalHelper nh = new NominalHelper(model, firmware);
        billTable.clear();
        for (int i = 1; i <= POSITION_COUNT; i++) {
            String code = api.requestCoinId(i);
            if (code == null) {
                continue;
            }
            String nominal = nh.getNominal(code.trim());
            // The helper's nominal string is parsed as a decimal; a code the helper does not know,
            // or a sum the currency lacks, leaves that position out of the table.
            CashUnit cu = nominal == null ? null : cf.getCoinUnitByNominal(new Sum(Double.parseDouble(nominal)));
            if (cu != null) {
                billTable.put(i, cu);
            } else {
                log.info("Unknown coin " + code + " at position " + i);
            }
        }
        log.info("Coin table: " + billTable);
        // Events counted before this point are not credited.
        lastEventCount = api.readBufferedCredit().getEventsCount();
    }

    /**
     * Bit (position - 1) enables a coin the cash storage permits; the master inhibit follows
     * enable.
     */
    private void processChannels() throws Exception {
        int mask = 0;
        if (enable) {
            for (Map.Entry<Integer, CashUnit> e : billTable.entrySet()) {
                if (canStack(e.getValue())) {
                    // Example: with positions 1 and 3 permitted, mask = 1 | 4 = 5.
                    mask |= 1 << (e.getKey() - 1);
                }
            }
        }
        log.info("Result mask: " + mask);
        api.modifyInhibitStatus(mask);
        api.modifyMasterInhibitStatus(enable ? 1 : 0);
    }

    boolean canStack(CashUnit cu) {
        if (cashStorage != null && cu != null) {
            return cashStorage.cashPermit(cu);
        }
        return false;
    }

    /**
     * The counter runs 1..255 and wraps to 1; 0 means the device was reset, so the channels are
     * sent again. New events are handled oldest first; the buffer holds the last five.
     */
    private void processCredit() throws Exception {
        BufferedCredit bc = api.readBufferedCredit();
        int count = bc.getEventsCount();
        if (count == lastEventCount) {
            return;
        }
        // Clearing lastEnable makes the next loop pass resend the channels and the master inhibit.
        if (count == 0) {
            log.info("Coin acceptor was reset");
            lastEventCount = 0;
            lastEnable = null;
            return;
        }
        // Example: last 253, now 2 gives 2 - 253 + 255 = 4 new events (254, 255, 1, 2).
        int fresh = count - lastEventCount;
        if (fresh < 0) {
            fresh += 255;
        }
        // More than five new events means some were overwritten; only the five still buffered are
        // handled.
        if (fresh > EVENT_BUFFER_SIZE) {
            log.error("Lost events: " + (fresh - EVENT_BUFFER_SIZE));
            fresh = EVENT_BUFFER_SIZE;
        }
        lastEventCount = count;
        EventPair[] events = bc.getEvents();
        // events[fresh - 1] is the oldest new event and events[0] the newest.
        for (int i = fresh - 1; i >= 0; i--) {
            processEvent(events[i]);
        }
    }

    /**
     * Result A is the coin position of a credit (B is the sorter path); A = 0 is an error event
     * with its code in B.
     */
    private void processEvent(EventPair event) {
        int position = event.getResultA();
        // A pair with both results zero is an empty slot and is skipped without a log line.
        if (position == 0) {
            if (event.getResultB() != 0) {
                log.info("Error event: " + event.getResultB());
                notifyEvent(Event.CommonReject);
            }
            return;
        }
        CashUnit cu = billTable.get(position);
        log.info("Get coin: position=" + position + ", unit=" + cu);
        if (cu != null && cashStorage != null) {
            // Observers are told before the coin is added to storage; with no storage set, the
            // coin is only logged as an unknown position.
            notifyCash(cu);
            cashStorage.addCash(cu);
        } else {
            log.error("Unknown coin position " + position);
        }
    }
}

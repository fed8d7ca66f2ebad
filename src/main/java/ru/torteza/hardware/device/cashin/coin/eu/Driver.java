/*
 * Runs a coin acceptor on a worker thread, driving it through EU9Api and turning accepted-coin
 * events into cash units. run opens the device and builds a channel-to-unit table once. It then
 * reapplies channel enables and the DTR line whenever the inherited enable flag changes, and polls
 * for events on every pass. Events come back through onCoin, since this class registers itself as
 * EU9Api's listener. An IOException closes the port and clears the init and enable state, so the
 * next pass reopens and reconfigures everything.
 */
package ru.torteza.hardware.device.cashin.coin.eu;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.validator.Validator;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.system.util.ThreadUtil;

public class Driver extends Validator implements EventListener {

    private SerialPort port;
    private EU9Api api;
    private DeviceInfo info;
    /**
     * Maps channels 0..10 to the units they accept; channel 11 has no entry, so once getCoinInfo
     * disables it, nothing enables it again.
     */
    private Map<Integer, CashUnit> billTable;
    private CashFactory cf;

    public Driver(SerialPort port, String currency) {
        super("coin");
        this.port = port;
        info = new DeviceInfo(DeviceType.EU9Coin);
        info.setPort(port.getName());
        info.setVendor("EU-9");
        info.setModel("EU-9");
        api = new EU9Api(port, log);
        billTable = new HashMap<Integer, CashUnit>();
        cf = CashFactory.getInstance(currency);
    }

    public DeviceInfo getInfo() {
        return info;
    }

    @Override
    public void run() {
        log.info("Start thread");
        log.info("Device type: " + DeviceType.EU9Coin);
        log.info("Serial params: " + port.getParams());

        boolean inited = false;
        Boolean lastEnable = null;

        api.setListener(this);
        
        while (!Thread.currentThread().isInterrupted()) {
            try {
                if (!inited) {
                    getCoinInfo();
                    inited = true;
                    notifyStatus(ValidatorStatus.Init);
                }

                // lastEnable starts null, so the first pass always applies the current flag; after
                // that, channels and DTR are touched only when the flag changes.
                if (lastEnable == null || lastEnable != enable) {
                    lastEnable = enable;
                    if (enable) {
                        log.info("Enable coin acceptor, modify inhibit status");
                        processChannels();
                        log.info("Enable coin acceptor");
                        api.setEnable(true);
                        log.info("Success");
                    } else {
                        log.info("Disable coin acceptor");
                        processChannels();
                        api.setEnable(false);
                        log.info("Disabled, process events");
                        // After the enable line drops, the thread waits and polls once more,
                        // delivering any event that arrived in that time.
                        ThreadUtil.sleep(200);
                        api.readEvent(0);                        
                        log.info("Done");
                    }
                }

                api.readEvent(0);
                ThreadUtil.sleep(100);
                notifyStatus(ValidatorStatus.Ok);
            } catch (IOException ex) {
                log.info("I/O error", ex);
                // Clearing both flags forces getCoinInfo and channel setup to run again on the
                // next pass, on the port closed here.
                inited = false;
                lastEnable = null;
                api.close();
                ThreadUtil.sleep(1000);
                notifyStatus(ValidatorStatus.ConnectionError);
            }
        }

        log.info("Disable coin acceptor");
        try {
            api.setEnable(false);
        } catch (IOException ex) {
            log.error("Error on set disable", ex);
        }

        log.info("Stop thread");
    }

    private void getCoinInfo() throws IOException {
        try {
            log.info("Try to open port " + port.getName());
            api.open();

            log.info("Disable channels");
            for (int i = 0; i < EU9Api.CHANNEL_COUNT; i++) {
                api.disableChannel(i);
            }

            log.info("Get coin description:");
            billTable.clear();
            
            // Amounts use the same scale as onCoin, which multiplies the event nominal by 100;
            // several channels share a nominal, and a null unit from the factory keeps its channel
            // disabled through canStack.
            billTable.put(0, cf.getCoinUnitByNominal(new Sum(100)));
            billTable.put(1, cf.getCoinUnitByNominal(new Sum(200)));
            billTable.put(2, cf.getCoinUnitByNominal(new Sum(500)));
            billTable.put(3, cf.getCoinUnitByNominal(new Sum(1000)));
            billTable.put(4, cf.getCoinUnitByNominal(new Sum(1000)));
            billTable.put(5, cf.getCoinUnitByNominal(new Sum(500)));
            billTable.put(6, cf.getCoinUnitByNominal(new Sum(1000)));
            billTable.put(7, cf.getCoinUnitByNominal(new Sum(1000)));
            billTable.put(8, cf.getCoinUnitByNominal(new Sum(500)));
            billTable.put(9, cf.getCoinUnitByNominal(new Sum(1000)));
            billTable.put(10, cf.getCoinUnitByNominal(new Sum(1000)));
                        
            log.info("Coin table: " + billTable);
        } catch (IOException ex) {
            log.error("I/O error", ex);
            throw ex;
        }
    }    

    /**
     * Enables each mapped channel whose unit cashStorage.cashPermit allows at call time and
     * disables the rest.
     */
    private void processChannels() throws IOException {
        log.info("Modify channels");
        for (Integer i : billTable.keySet()) {
            CashUnit cu = billTable.get(i);
            if (canStack(cu)) {
                log.info("Enable channel: " + i);
                api.enableChannel(i);
            } else {
                log.info("Disable channel: " + i);
                api.disableChannel(i);
            }
        }
        log.info("Done");
    }    

    /**
     * Called synchronously from EU9Api's readEvent with the event's nominal byte; nominal 5
     * becomes Sum(500), the value mapped to channels 2, 5 and 8. A unit the factory does not
     * resolve is logged and dropped.
     */
    public void onCoin(int nominal) {
        log.info("Get coin: " + nominal);
        if (cf != null) {
            CashUnit cu = cf.getCoinUnitByNominal(new Sum(nominal*100));
            log.info("Get coin: " + cu);
            if (cu != null) {
                notifyCash(cu);
                cashStorage.addCash(cu);
            }
        } else {
            log.error("Cash factory is null");
        }
    }

    /**
     * False when storage or the unit is missing, which keeps that channel disabled.
     */
    boolean canStack(CashUnit cu) {
        if (cashStorage != null && cu != null) {
            return cashStorage.cashPermit(cu);
        }
        return false;
    } 
}

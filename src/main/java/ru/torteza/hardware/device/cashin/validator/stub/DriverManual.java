/*
 * Manually driven validator stub on the cashin channel: run only reports Init and then Ok, and all
 * later activity comes from outside calls to the DriverControl returned by getDriverControl. Note
 * ids 1 to 4 map to sums. Each accepted note passes the cashStorage permit check, is announced to
 * listeners with its id negated, and is then added to storage. The control shares the enable flag,
 * the key and the sum table with the outer driver.
 */
package ru.torteza.hardware.device.cashin.validator.stub;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.app.configuration.SystemProp;
import ru.torteza.cash.Sum;
import ru.torteza.cash.acceptor.DriverControl;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.validator.Validator;
import ru.torteza.hardware.device.cashin.validator.statistics.Event;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;

public class DriverManual extends Validator {
    
    private final DriverControl control;
    private final DeviceInfo info = new DeviceInfo(DeviceType.ValidatorStubManual);
    private final String key;
    /**
     * Maps a note id to its value: 1 is 10.0, 2 is 50.0, 3 is 100.0 and 4 is 500.0; the note
     * callbacks ignore any other id.
     */
    private final Map<Integer,Sum> sumMap;

    public DriverManual() {
        super("cashin");
        info.setVendor("N/A");
        info.setPort("N/A");
        // Read once at construction, like the key in the other stubs.
        key = SystemProp.getCashinStubKey();
        control = new LocalDriverControl();
        sumMap = new HashMap<Integer, Sum>();
        sumMap.put(1, new Sum(10.0));
        sumMap.put(2, new Sum(50.0));
        sumMap.put(3, new Sum(100.0));
        sumMap.put(4, new Sum(500.0));
    }

    @Override
    public DeviceInfo getInfo() {
        return info;
    }

    /**
     * Sends Init and then Ok once and returns; nothing else happens unless the control is called.
     */
    @Override
    public void run() {
        log.info("onRecover");
        notifyStatus(ValidatorStatus.Init);
        notifyStatus(ValidatorStatus.Ok);
    }

    public DriverControl getDriverControl() {
        return control;
    }

    @Override
    public String toString() {
        return "ValidatorStubManual" + "{}";
    }
    
    /**
     * Inner class, so every callback reads the outer driver's enable, key, sumMap, cashStorage and
     * log.
     */
    class LocalDriverControl implements DriverControl {

        @Override
        public void onNote(int id) {
            if (enable && "CASHIN_STUB_KEY_PLACEHOLDER".equals(key)){
                Sum s = sumMap.get(id);
                if (s!= null){
                    log.info("On protected note: " + id);
                    if (cashStorage.cashPermit(new CashUnit(id,s,3))){
                        notifyCash(new CashUnit(-id,s,3));
                        cashStorage.addCash(new CashUnit(id,s,3));
                    }
                    
                }
            }
        }

        @Override
        public void onProtectedNote(int id) {
            if (enable){
                Sum s = sumMap.get(id);
                if (s!= null){
                    log.info("On note: " + id);
                    if (cashStorage.cashPermit(new CashUnit(id,s,3))){
                        notifyCash(new CashUnit(-id,s,3));
                        cashStorage.addCash(new CashUnit(id,s,3));
                    }
                }
            }
        }
        
        @Override
        public void onFroudNote(int id) {
            if (enable  && "CASHIN_STUB_KEY_PLACEHOLDER".equals(key)){
                Sum s = sumMap.get(id);
                if (s!= null){
                    log.info("On froud note: " + id);
                    if (cashStorage.cashPermit(new CashUnit(id,s,3))){
                        notifyCash(new CashUnit(-id,s,3));
                        cashStorage.addCash(new CashUnit(id,s,3));
                        notifyEvent(Event.CommonReject);
                    }
                }
            }
        }
        
        @Override
        public void onStackOut() {
            log.info("onStackOut");
            notifyStatus(ValidatorStatus.StackOut);
        }

        @Override
        public void onJamm() {
            log.info("onJamm");
            notifyStatus(ValidatorStatus.JammInStack);
        }

        @Override
        public void onRecover() {
            log.info("onRecover");
            notifyStatus(ValidatorStatus.Ok);
        }
    }
}

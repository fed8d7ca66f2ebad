/*
 * Simulated coin validator that emits 50.0 units only while it is enabled and while the stub key
 * read from SystemProp matches the expected literal.
 */
package ru.torteza.hardware.device.cashin.validator.stub;

import ru.torteza.app.configuration.SystemProp;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.validator.Validator;

public class Driver3 extends Validator{
    private DeviceInfo info = new DeviceInfo(DeviceType.ValidatorStub2);
    private String key;

    public Driver3(){
        super("coin");
        info.setVendor("N/A");
        info.setPort("N/A");
        // The key is read once here, so a changed setting needs a new driver instance.
        key = SystemProp.getCashinStubKey();
    }
    @Override
    public DeviceInfo getInfo() {
        return info;
    }

    @Override
    public void run() {
        try {
            while(true){
                // coins are emulated only when the configured stub key matches
                if (enable && "CASHIN_STUB_KEY_PLACEHOLDER".equals(key)){
                    // The notified unit uses -13 as its first argument, while the stored unit,
                    // built separately, uses 2.
                    notifyCash(new CashUnit(-13,new Sum(50.0),3));
                    cashStorage.addCash(new CashUnit(2,new Sum(50.0),3));
                    // With the key matching, each pass takes 3000 plus 1000 ms, about one coin
                    // every 4 seconds; otherwise the loop just polls once a second.
                    sleep(3000);
                }
                sleep(1000);
            }
        } catch (InterruptedException ex) {
            // Restores the interrupt flag and ends the loop.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public String toString() {
        return "ValidatorStub" + "[]";
    }

}

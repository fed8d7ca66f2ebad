/*
 * Simulated cashin validator that, while enabled, reports and stores a 10.0 unit on a fixed cycle,
 * using the enable flag, notifyCash and cashStorage it inherits from Validator.
 */
package ru.torteza.hardware.device.cashin.validator.stub;

import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.validator.Validator;

public class Driver2 extends Validator {
    private DeviceInfo info = new DeviceInfo(DeviceType.ValidatorStub2);

    public Driver2() {
        super("cashin");
        info.setVendor("N/A");
        info.setPort("N/A");
    }

    @Override
    public DeviceInfo getInfo() {
        return info;
    }

    @Override
    public void run() {
        try {
            // Waits 5 seconds before the first emission.
            sleep(5000);
            // Each enabled pass emits one unit and then sleeps 4000 plus 1000 ms, so about one
            // unit every 5 seconds; while disabled it only polls once a second.
            while (true) {
                if (enable) {
                    notifyCash(new CashUnit(-1, new Sum(10.0), 3));
                    // Listeners get the unit through notifyCash, and storage receives a separately
                    // built unit with the same arguments.
                    cashStorage.addCash(new CashUnit(-1, new Sum(10.0), 3));
                    sleep(4000);
                }
                sleep(1000);
            }
        } catch (InterruptedException ex) {
            // Restores the interrupt flag; an interruption is the only way out of the loop.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public String toString() {
        return "ValidatorStub" + "[]";
    }
}

/*
 * Stub validator on the cashin channel that reports N/A vendor and port, and whose own code emits
 * no cash or status events.
 */
package ru.torteza.hardware.device.cashin.validator.stub;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.validator.Validator;

public class Driver extends Validator{
    private DeviceInfo info = new DeviceInfo(DeviceType.ValidatorStub);
    
    public Driver(){
        super("cashin");
        info.setVendor("N/A");
        info.setPort("N/A");
    }
    @Override
    public DeviceInfo getInfo() {
        return info;
    }

    /**
     * Empty body, so this driver's run returns at once and does nothing.
     */
    @Override
    public void run() {
    }

    @Override
    public String toString() {
        return "ValidatorStub" + "[]";
    }
}

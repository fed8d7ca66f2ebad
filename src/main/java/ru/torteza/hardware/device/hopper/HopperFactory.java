/*
 * Chooses a hopper driver for a DeviceType over a serial port. SmartHopper gets both the coin box
 * and the flow-down box. SCH2Hopper gets only the coin box. Any other type, or a null type or
 * port, yields null, so callers must null-check the result.
 */
package ru.torteza.hardware.device.hopper;

import ru.torteza.hardware.device.DeviceInfoListener;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.CashBox;
import ru.torteza.hardware.device.hopper.sch2.Sch2Driver;
import ru.torteza.hardware.device.hopper.smart.SmartHopperDriver;
import ru.torteza.io.serial.SerialPort;

public class HopperFactory {

    public static BaseHopper createInstance(DeviceType deviceType, SerialPort port, CashBox coinBox, CashBox flowDownCoinBox, PayoutManager pm,
                                            DeviceInfoListener infoListener, HopperStateListener stateListener) {
        // A missing type or port returns null rather than throwing.
        if (deviceType == null || port == null)
            return null;
        switch (deviceType) {
            case SmartHopper: {
                return new SmartHopperDriver(port, coinBox, flowDownCoinBox, pm, infoListener, stateListener);
            }
            case SCH2Hopper: {
                // This driver takes no flow-down box, so flowDownCoinBox is dropped.
                return new Sch2Driver(port, coinBox, pm, infoListener, stateListener);
            }
            default: {
                return null;
            }
        }
    }

}

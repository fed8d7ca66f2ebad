/*
 * Yarus cash register driver that reuses the ShtrihKkm protocol implementation unchanged and only
 * tags the device as DeviceType.YarusKkm.
 */
package ru.torteza.hardware.device.print.kkm.yarus;

import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.print.kkm.KkmControl;
import ru.torteza.hardware.device.print.kkm.KkmOptions;
import ru.torteza.hardware.device.print.kkm.shtrih.ShtrihKkm;
import ru.torteza.io.serial.SerialPort;

/**
 * ККМ "Ярус" работает по протоколу Штрих-М.
 */
public class YarusKkm extends ShtrihKkm {

    public YarusKkm(SerialPort port, KkmOptions options, KkmControl control) {
        // Port, options and control pass straight to ShtrihKkm; the device type is the only
        // difference.
        super(DeviceType.YarusKkm, port, options, control);
    }
}

/*
 * Runs the Payonline register entirely through ShtrihKkm; the constructor only passes
 * DeviceType.PayonlineKkm with the port, options and control, so all behaviour comes from the
 * superclass.
 */
package ru.torteza.hardware.device.print.kkm.payonline;

import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.print.kkm.KkmControl;
import ru.torteza.hardware.device.print.kkm.KkmOptions;
import ru.torteza.hardware.device.print.kkm.shtrih.ShtrihKkm;
import ru.torteza.io.serial.SerialPort;

/**
 * ККТ Payonline работает по протоколу Штрих-М.
 */
public class PayonlineKkm extends ShtrihKkm {

    public PayonlineKkm(SerialPort port, KkmOptions options, KkmControl control) {
        super(DeviceType.PayonlineKkm, port, options, control);
    }
}

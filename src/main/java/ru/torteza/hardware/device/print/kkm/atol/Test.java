/*
 * Manual check program. It builds a fiscal printer through PrinterFactory on a serial port at 9600
 * baud with 8 data bits, one stop bit and no parity. Then it opens the printer, initialises it and
 * prints its status.
 */
package ru.torteza.hardware.device.print.kkm.atol;

import java.io.IOException;

import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.print.Printer;
import ru.torteza.hardware.device.print.PrinterFactory;
import ru.torteza.hardware.device.print.kkm.KkmControl;
import ru.torteza.hardware.device.print.kkm.KkmOptions;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;

public class Test {

    public static void main(String[] args) throws IOException {
        Printer createFiscalPrinterInstance = PrinterFactory.createFiscalPrinterInstance(DeviceType.ComepayKkm, 
                new SerialPort("/dev/ttyS2", 
                new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None)), false, new KkmOptions(), new KkmControl() {

            // Both settings return false, so a day report run through this control never falls
            // back to printing Z-reports on paper.
            @Override
            public boolean isPrintZreportWhileBufferIsNotSupported() {
                return false;
            }

            @Override
            public boolean isPrintZreportWhileBufferIsFull() {
                return false;
            }
        });
        createFiscalPrinterInstance.open();
        createFiscalPrinterInstance.init();
        System.out.println(""+createFiscalPrinterInstance.getStatus());

    }
}

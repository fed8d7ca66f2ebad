/*
 * A Printer that talks to no hardware. Every print method returns without doing anything, the
 * status is a fixed value, and open state is just a flag toggled by open() and close(). init()
 * fills DeviceInfo with fixed vendor, model and firmware strings and logs them to the same "print"
 * logger PosPrinter uses.
 */
package ru.torteza.hardware.device.print.posprinter;

import java.io.IOException;
import java.util.Random;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.print.CustomData;
import ru.torteza.hardware.device.print.Printer;
import ru.torteza.hardware.device.print.PrinterType;
import ru.torteza.hardware.device.print.render2.RenderData;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;

/**
 * Заглушка принтера
 */
public class PosPrinterStub2 implements Printer {
    private final Logger log;
    private final DeviceInfo info;
    /**
     * False until open() is called; it does not touch any port.
     */
    private boolean open;

    public PosPrinterStub2() {
        info = new DeviceInfo(DeviceType.PosPrinterStub);
        log = Logger.getLogger("print");
        log.setAdditivity(false);
    }

    @Override
    public synchronized void print(Operation operation, RenderData data) throws IOException {
    }

    @Override
    public void print(CustomData customData, RenderData renderData) throws IOException {

    }

    @Override
    public void printGroup(GroupOperation operation, RenderData data) throws IOException {

    }

    @Override
    public synchronized void print(MoneyCollection moneyCollection, RenderData renderData) throws IOException {
    }

    @Override
    public synchronized PrinterStatus getStatus() throws IOException {
        // Returns the same four fixed flags on every call, whatever the open state.
        return new PrinterStatus(true, true, false, false);
    }

    @Override
    public short nextCheckNumber() {
        // Same random scheme as PosPrinter: a value from 0 to 32766, with repeats possible.
        Random rnd = new Random();
        return (short) rnd.nextInt(Short.MAX_VALUE);
    }

    @Override
    public DeviceInfo getInfo() {
        return info;
    }

    @Override
    public void open() throws IOException {
        open = true;
    }

    @Override
    public void close() {
        open = false;
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public void init() throws IOException {
        log.info("PosPrinterStub2 is init");
        // These values appear in DeviceInfo only after init(); before that only the device type is
        // set.
        info.setVendor("TorteZa");
        info.setModel("PosPrinterStub2");
        info.setFirmware("v0.1");
        log.info("Hardware info:");
        log.info("    Vendor: " + info.getVendor());
        log.info("    Model: " + info.getModel());
        log.info("    Firmware: " + info.getFirmware());
    }

    @Override
    public PrinterType getType() {
        // Reports the same printer type as the real device. Only DeviceInfo, built with
        // DeviceType.PosPrinterStub, tells the stub apart.
        return PrinterType.PosPrinter;
    }
}

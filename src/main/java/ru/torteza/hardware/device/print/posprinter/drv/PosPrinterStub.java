/*
 * Printer that sends each operation, group operation, money collection and custom document through
 * RenderManager at the configured width, then writes every rendered string to the "print" log
 * instead of to a device. The open state is only a flag, the status is always a new PrinterStatus,
 * and check numbers are random, so none of these calls touches hardware.
 */
package ru.torteza.hardware.device.print.posprinter.drv;

import java.io.IOException;
import java.util.Random;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.print.CustomData;
import ru.torteza.hardware.device.print.Printer;
import ru.torteza.hardware.device.print.PrinterType;
import ru.torteza.hardware.device.print.posprinter.PosPrinterOptions;
import ru.torteza.hardware.device.print.posprinter.api.PrinterDeviceApi;
import ru.torteza.hardware.device.print.render2.RenderData;
import ru.torteza.hardware.device.print.render2.RenderManager;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;

/**
 * Заглушка pos-принтера: чеки строятся типовыми шаблонами, но не печатаются, а пишутся в лог
 * "print". Порт устройства не открывается; статус всегда рабочий.
 */
public class PosPrinterStub implements Printer {

    private final Logger log;
    private final DeviceInfo info;
    private final PosPrinterOptions options;
    /**
     * Changed only by open and close; the print methods run whatever its value is.
     */
    private boolean open;

    public PosPrinterStub(PrinterDeviceApi api, PosPrinterOptions options) {
        // Null options fall back to defaults, so the later options.getWidth calls never
        // dereference null.
        this.options = options == null ? new PosPrinterOptions() : options;
        info = new DeviceInfo(DeviceType.PosPrinterStub);
        // Only the port name is copied into DeviceInfo; the stub keeps no reference to api or its
        // port.
        if (api != null && api.getPort() != null) {
            info.setPort(api.getPort().getName());
        }
        log = Logger.getLogger("print");
        // With additivity off, receipt lines go only to the appenders of the "print" logger and
        // not to parent loggers.
        log.setAdditivity(false);
    }

    @Override
    public void print(Operation operation, RenderData data) throws IOException {
        // The width is set on the caller's RenderData before rendering, so that object keeps this
        // width after the call.
        data.setPrintWidth(options.getWidth());
        log(RenderManager.renderingOperation(DeviceType.PosPrinterStub, operation, data));
    }

    @Override
    public void printGroup(GroupOperation operation, RenderData data) throws IOException {
        data.setPrintWidth(options.getWidth());
        log(RenderManager.renderingGroupOperation(DeviceType.PosPrinterStub, operation, data));
    }

    @Override
    public void print(MoneyCollection moneyCollection, RenderData data) throws IOException {
        data.setPrintWidth(options.getWidth());
        log(RenderManager.renderingMoneyCollection(DeviceType.PosPrinterStub, moneyCollection, data));
    }

    @Override
    public void print(CustomData customData, RenderData data) throws IOException {
        data.setPrintWidth(options.getWidth());
        log(RenderManager.renderingCustomData(DeviceType.PosPrinterStub, customData, data));
    }

    /**
     * A null render result logs nothing; otherwise each returned string becomes its own log entry.
     */
    private void log(String[] res) {
        if (res != null) {
            for (String t : res) {
                log.info("PosPrinterStub, чек: " + t);
            }
        }
    }

    @Override
    public PrinterStatus getStatus() throws IOException {
        return new PrinterStatus();
    }

    @Override
    public short nextCheckNumber() {
        // nextInt excludes its bound, so the value lies in 0..32766 and the cast to short never
        // wraps; repeated numbers are possible.
        return (short) new Random().nextInt(Short.MAX_VALUE);
    }

    @Override
    public PrinterType getType() {
        return PrinterType.PosPrinter;
    }

    @Override
    public void open() throws IOException {
        open = true;
    }

    @Override
    public void init() throws IOException {
        // Vendor and model are set only here, so getInfo returns them only after init has run.
        info.setVendor("TorteZa");
        info.setModel("PosPrinterStub");
        log.info("PosPrinterStub is init");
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
    public DeviceInfo getInfo() {
        return info;
    }
}

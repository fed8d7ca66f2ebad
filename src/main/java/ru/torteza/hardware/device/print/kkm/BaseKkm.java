/*
 * Shared base for cash register drivers: it owns a POS printer for non-fiscal printing and a set
 * of listeners told about errors and Z-report data. The constructor builds the printer from the
 * device type, serial port and scroll setting; subclasses print through the two non-fiscal methods
 * and call the notify methods, which run each listener on the calling thread.
 */
package ru.torteza.hardware.device.print.kkm;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.print.PrinterFactory;
import ru.torteza.hardware.device.print.posprinter.PosPrinter;
import ru.torteza.hardware.device.print.posprinter.PosPrinterOptions;
import ru.torteza.hardware.device.print.render2.RenderData;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.srv.connector.ZReportInfo;

/**
 * Базовый класс для схем ККМ
 * <p>
 */
public abstract class BaseKkm implements Kkm {

    private final PosPrinter posPrinter;

    /**
     * Set semantics: adding an equal listener twice keeps one entry, and notification order is not
     * fixed.
     */
    private final Set<KkmListener> listeners = new HashSet<>();

    public BaseKkm(DeviceType type, SerialPort port, KkmOptions options) {

        final PosPrinterOptions ppo = new PosPrinterOptions();
        if (options != null) {
            // A missing scroll value becomes 0; with null options the printer options keep their
            // defaults.
            ppo.setScroll(options.getScroll() == null ? 0 : options.getScroll());
        }
        // The factory result is cast, so anything other than a PosPrinter fails construction with
        // ClassCastException.
        posPrinter = (PosPrinter) PrinterFactory.createPosPrinterInstance(type, port, ppo);
    }

    public void printNotFiscal(Operation operation, RenderData data) throws IOException {
        posPrinter.print(operation, data);
    }

    public void printNotFiscalGroup(GroupOperation operation, RenderData data) throws IOException {
        posPrinter.printGroup(operation, data);
    }

    public boolean isSupportedNotFiscalMode() {
        return posPrinter != null;
    }

    @Override
    public final void addKkmListener(KkmListener kkmListener) {
        if (kkmListener == null) {
            throw new NullPointerException("KkmListener is null");
        } else {
            listeners.add(kkmListener);
        }
    }


    public void notifyOperationError(Operation operation, String procedure, String message) {
        for (KkmListener listener : listeners) {
            listener.onError(operation, procedure, message);
        }
    }

    public void notifyZReportInfo(ZReportInfo info) {
        for (KkmListener listener : listeners) {
            listener.onZReportInfo(info);
        }
    }

}

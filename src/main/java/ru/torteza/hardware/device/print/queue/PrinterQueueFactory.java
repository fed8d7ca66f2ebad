package ru.torteza.hardware.device.print.queue;

import java.io.File;

import ru.torteza.app.configuration.SystemProp;
import ru.torteza.hardware.device.print.Printer;
import ru.torteza.hardware.device.print.queue.fiscal.FiscalPrinterQueue;

/**
 * Создает очередь печати для принтера по обработчику из конфигурации: "FiscalPrinterQueue" -
 * фискализация чеков pos-принтера на фискальном сервере, иначе обычная очередь BasePrinterQueue.
 */
public class PrinterQueueFactory {

    public static PrinterQueue createPrinterQueue(Printer printer, String handler) {
        PrinterQueue queue;
        if ("FiscalPrinterQueue".equals(handler)) {
            // Последний фискальный документ хранится в каталоге data терминала
            queue = new FiscalPrinterQueue(SystemProp.getTerminalDir() + File.separator + "data");
        } else {
            queue = new BasePrinterQueue();
        }
        queue.setPrinter(printer);
        return queue;
    }
}

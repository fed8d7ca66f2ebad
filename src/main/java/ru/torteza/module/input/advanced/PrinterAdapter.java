/*
 * Prints a custom document for scenarios by packing a template name and its data map into a
 * CustomData object and handing it to the terminal print queue.
 */
package ru.torteza.module.input.advanced;

import java.util.Map;

import ru.torteza.hardware.device.print.CustomData;
import ru.torteza.hardware.device.print.queue.PrinterQueue;
import ru.torteza.input.model.advanced.Printer;

/**
 * Принтер для сценариев: печатает произвольный документ по шаблону через очередь печати.
 */
public class PrinterAdapter implements Printer {

    private final PrinterQueue printerQueue;

    public PrinterAdapter(PrinterQueue printerQueue) {
        this.printerQueue = printerQueue;
    }

    public void printCustom(String templateName, Map<String, Object> data) {
        CustomData doc = new CustomData();
        doc.setTemplate(templateName);
        doc.setCustomData(data);
        // Nothing is returned to the scenario; the outcome of printing stays with the print queue.
        printerQueue.printCustomDocument(doc);
    }
}

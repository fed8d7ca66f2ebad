/*
 * Renders one barcode into an image file, then has the printer API print that file. Every instance
 * writes to and prints the same fixed file name, so the file holds only the most recent barcode.
 */
package ru.torteza.hardware.device.print.posprinter.pblock;

import com.google.zxing.WriterException;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.print.posprinter.PrnUtils;
import ru.torteza.hardware.device.print.posprinter.api.PrinterApi;
import ru.torteza.hardware.device.print.posprinter.img.BarcodeGenerator;

public class BarcodePrintBlock implements PrintBlock {

    public static final int SIZE_NORMAL = 0;
    public static final int SIZE_DOUBLE_WIDTH = 1;
    public static final int SIZE_DOUBLE_HEIGHT = 2;
    public static final int SIZE_DOUBLE = 3;
    public static final String TYPE_QRCODE = "qrcode";
    public static final String TYPE_PDF417 = "pdf417";
    public static final String TYPE_ITF = "";
    private static final String name = "barcodesrc.png";
    private final String value;
    private final String type;
    private final int size;
    private final Logger log;

    public BarcodePrintBlock(String type, String value, int size, Logger log) {
        this.size = size;
        this.value = value;
        this.type = type;
        this.log = log;
    }

    @Override
    public void print(PrinterApi api) throws IOException {
        try {
            // pdf417 gives a PDF417 symbol and the TYPE_ITF literal gives ITF. Any other type,
            // including null, falls back to a QR code. Matching here is case-sensitive, and
            // TemplateParser passes the constants.
            if ("pdf417".equals(type)) {
                BarcodeGenerator.generatePDF417(PrnUtils.getPath(name), value);
            } else if ("".equals(type)) {
                BarcodeGenerator.generateITF(PrnUtils.getPath(name), value);
            } else {
                BarcodeGenerator.generateQRCode(PrnUtils.getPath(name), value);
            }
            api.printImage(name, size);
        } catch (IOException ex) {
            throw ex;
        } catch (WriterException ex) {
            log.error("Error on process image", ex);
        }
    }

    @Override
    public String toString() {
        return "BarcodePrintBlock{" + "value=" + value + ", type=" + type + ", name=" + name + ", size=" + size + '}';
    }
}

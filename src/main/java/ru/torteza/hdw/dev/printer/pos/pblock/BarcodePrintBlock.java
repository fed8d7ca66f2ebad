/*
 * Prints a barcode block. Every type except "dm" is handed to the inherited barcode printing. A
 * "dm" code is first drawn by BarcodeGenerator into an image file under PrnUtils.getPath, and that
 * image is then printed through the printer API by its file name at the stored size. The
 * constructor stores the type, value, size and logger for the "dm" path.
 */
package ru.torteza.hdw.dev.printer.pos.pblock;

import java.io.IOException;
import java.util.Map;

import org.apache.log4j.Logger;

import com.google.zxing.WriterException;

import ru.torteza.hardware.device.print.posprinter.PrnUtils;
import ru.torteza.hardware.device.print.posprinter.api.PrinterApi;
import ru.torteza.hardware.device.print.posprinter.img.BarcodeGenerator;

/**
 * Штрихкод pdf417, qrcode или dm (DataMatrix); pdf417 и qrcode печатает блок 012.
 */
public class BarcodePrintBlock extends ru.torteza.hardware.device.print.posprinter.pblock.BarcodePrintBlock implements PrintBlock {

    /**
     * A fixed file name, so every "dm" print writes to and prints from the same image name.
     */
    private static final String name = "barcodesrc.png";
    private final String type;
    private final String value;
    private final int size;
    private final Logger log;

    public BarcodePrintBlock(String type, String value, int size, Map<String, String> params, Logger log) {
        super(type, value, size, log);
        this.type = type;
        this.value = value;
        this.size = size;
        this.log = log;
    }

    @Override
    public void print(PrinterApi api) throws IOException {
        // Putting the literal first keeps a null type on the inherited path instead of throwing.
        if (!"dm".equals(type)) {
            super.print(api);
            return;
        }
        try {
            // The image must exist before printImage reads it by name. A WriterException is logged
            // and nothing is printed, while an IOException from either call reaches the caller.
            BarcodeGenerator.generateDataMatrix(PrnUtils.getPath(name), value);
            api.printImage(name, size);
        } catch (WriterException ex) {
            log.error("Error on process image", ex);
        }
    }
}

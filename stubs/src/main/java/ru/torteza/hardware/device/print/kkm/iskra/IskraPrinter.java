/*
 * STAND-IN: the Iskra fiscal register's protocol is not in the code (only Resources.java of this
 * package exists), so this printer API cannot print. Every device call fails with an IOException.
 */
package ru.torteza.hardware.device.print.kkm.iskra;

import java.io.IOException;

import ru.torteza.hardware.device.print.image.PrnImage;
import ru.torteza.hardware.device.print.posprinter.PosPrinterOptions;
import ru.torteza.hardware.device.print.posprinter.api.BasePrinterApi;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.io.Port;
import ru.torteza.io.serial.SerialPort;

/**
 * Заглушка принтера ККМ Искра (режим POS-принтера): протокола устройства в коде нет.
 */
public class IskraPrinter extends BasePrinterApi {

    private final SerialPort port;

    /**
     * maxLen is kept for the callers' signature and is not used.
     */
    public IskraPrinter(SerialPort port, Integer maxLen) {
        if (port == null) {
            throw new IllegalArgumentException("Нуждаюсь в порте");
        }
        this.port = port;
    }

    @Override
    public void init(PosPrinterOptions preferSettings) throws IOException {
        throw new IOException(IskraApi.NOT_SUPPORTED);
    }

    @Override
    public void print(String text) throws IOException {
        throw new IOException(IskraApi.NOT_SUPPORTED);
    }

    @Override
    public void scroll(int dots) throws IOException {
        throw new IOException(IskraApi.NOT_SUPPORTED);
    }

    @Override
    public void fullCut() throws IOException {
        throw new IOException(IskraApi.NOT_SUPPORTED);
    }

    @Override
    public void partialCut() throws IOException {
        throw new IOException(IskraApi.NOT_SUPPORTED);
    }

    @Override
    public void reset() throws IOException {
        throw new IOException(IskraApi.NOT_SUPPORTED);
    }

    @Override
    public void dispense(int length) throws IOException {
        throw new IOException(IskraApi.NOT_SUPPORTED);
    }

    @Override
    public void loadImage(PrnImage image) throws IOException {
        throw new IOException(IskraApi.NOT_SUPPORTED);
    }

    @Override
    public PrinterStatus getStatus() throws IOException {
        throw new IOException(IskraApi.NOT_SUPPORTED);
    }

    @Override
    public int getModelId() throws IOException {
        throw new IOException(IskraApi.NOT_SUPPORTED);
    }

    @Override
    public Port getConnection() {
        return port;
    }

    @Override
    public String getVendor() {
        return "n/a";
    }

    @Override
    public String getModel() {
        return "n/a";
    }

    @Override
    public String getFirmware() {
        return "n/a";
    }
}

/*
 * Reads barcodes from a serial scanner on a worker thread, decoding each byte as one character.
 * The constructor rejects null arguments and reports a MetrologicScanner DeviceInfo. run loops
 * until interrupted: it reopens the port after errors, polls for bytes and appends them to a
 * StringBuilder until the stop byte arrives, at which point the trimmed text goes to the listener.
 * The builder outlives each read, so a code split across reads is still joined.
 */
package ru.torteza.hardware.device.scanner.metrologic;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceInfoListener;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.scanner.BarcodeActivityListener;
import ru.torteza.hardware.device.scanner.BarcodeScannerListener;
import ru.torteza.hardware.device.scanner.BarcodeScannerOptions;
import ru.torteza.hardware.device.scanner.BaseBarcodeScanner;
import ru.torteza.hardware.utils.ByteUtils;
import ru.torteza.io.serial.SerialPort;

public class MetroLogicScanner extends BaseBarcodeScanner {

    private SerialPort port;
    private BarcodeScannerOptions options;
    private Logger log;
    private BarcodeScannerListener listener;
    private BarcodeActivityListener activityListener;

    public MetroLogicScanner(SerialPort port, BarcodeScannerOptions options, DeviceInfoListener listener) {
        if (port == null) {
            throw new NullPointerException("Port not specify");
        }

        if (options == null) {
            throw new NullPointerException("Options not specify");
        }

        if (listener == null) {
            throw new NullPointerException("Listener not specify");
        }

        // Additivity false keeps barcode log lines out of parent log4j appenders.
        this.log = Logger.getLogger("barcode");
        log.setAdditivity(false);

        this.port = port;
        this.options = options;
        DeviceInfo info = new DeviceInfo(DeviceType.MetrologicScanner);
        info.setPort(port.getName());
        info.setVendor("Quantum");

        listener.onDeviceInfo(info);
    }

    @Override
    public synchronized void setListener(BarcodeScannerListener listener) {
        this.listener = listener;
    }

    /**
     * Called on the reader thread under the instance lock, which setListener also takes.
     */
    private synchronized void notifyData(String data) {
        log.debug("Notify: " + data);
        if (listener != null) {
            listener.onData(data);
        }
    }

    @Override
    public void run() {
        log.info("Start thread");
        log.info("Device type: " + DeviceType.MetrologicScanner);
        log.info("Serial params: " + port.getParams());

        // Carries a partial code across reads and I/O errors; only a stop byte replaces it.
        StringBuilder sb = new StringBuilder();
        while (!Thread.currentThread().isInterrupted()) {
            try {
                if (!port.isOpen()) {
                    port.open();
                }

                if (port.avaliable() > 0) {
                    //TODO: сделать нормальный фильтр работоспособности
                    if (activityListener != null) {
                        activityListener.onScannerActivity();
                    }
                    // Reads whatever the port reports available at this moment, possibly several
                    // codes at once.
                    byte[] data = port.read(port.avaliable());
                    log.debug("<<" + ByteUtils.toString(data));

                    for (int i = 0; i < data.length; i++) {
                        // Example with stop '\n': bytes 0x41 0x42 0x0A deliver "AB"; a stop with
                        // an empty builder delivers an empty string.
                        if (data[i] == options.getStop()) {
                            notifyData(sb.toString().trim());
                            sb = new StringBuilder();
                        } else {
                            // Masking with 0xFF maps each byte to the char of the same value, 0 to
                            // 255, so multi-byte UTF-8 sequences arrive as separate characters.
                            sb.append((char) (data[i] & 0xFF));
                        }
                    }
                } else {
                    Thread.sleep(100);
                }
            } catch (IOException ex) {
                // On an I/O error the port is closed and the thread waits 2 s before the next pass
                // reopens it.
                log.error(ex.getMessage());
                port.close();
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ex1) {
                    Thread.currentThread().interrupt();
                }
            } catch (InterruptedException ex) {
                // Restoring the flag ends the loop, which then closes the port.
                Thread.currentThread().interrupt();
            }
        }
        port.close();
        log.info("Stop thread");
    }

    @Override
    public void setActivityListener(BarcodeActivityListener listener) {
        this.activityListener = listener;
    }
}

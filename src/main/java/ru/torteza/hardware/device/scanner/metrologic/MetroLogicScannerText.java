/*
 * Reads barcodes from a serial scanner on a worker thread and decodes each one as trimmed UTF-8
 * text. The constructor rejects null arguments and reports a MetrologicScannerText DeviceInfo. run
 * loops until interrupted, reopening the port after I/O errors and sleeping 100 ms when no bytes
 * are waiting. Each read is joined to the undecoded tail of the previous one and cut at every stop
 * byte. Each piece is handed to the listener under the instance lock, which setListener also
 * takes.
 */
package ru.torteza.hardware.device.scanner.metrologic;

import java.io.IOException;
import java.util.Arrays;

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

public class MetroLogicScannerText extends BaseBarcodeScanner {

    private SerialPort port;
    private BarcodeScannerOptions options;
    private Logger log;
    private BarcodeScannerListener listener;
    private BarcodeActivityListener activityListener;

    public MetroLogicScannerText(SerialPort port, BarcodeScannerOptions options, DeviceInfoListener listener) {
        if (port == null) {
            throw new NullPointerException("Port not specify");
        }

        if (options == null) {
            throw new NullPointerException("Options not specify");
        }

        if (listener == null) {
            throw new NullPointerException("Listener not specify");
        }

        // Additivity false keeps these log lines out of parent log4j appenders.
        this.log = Logger.getLogger("barcode");
        log.setAdditivity(false);

        this.port = port;
        this.options = options;

        DeviceInfo info = new DeviceInfo(DeviceType.MetrologicScannerText);
        info.setPort(port.getName());
        info.setVendor("Quantum");

        listener.onDeviceInfo(info);
    }

    @Override
    public synchronized void setListener(BarcodeScannerListener listener) {
        this.listener = listener;
    }

    private synchronized void notifyData(String data) {
        log.debug("Notify: " + data);
        if (listener != null) {
            listener.onData(data);
        }
    }

    @Override
    public void run() {
        log.info("Start thread");
        log.info("Device type: " + DeviceType.MetrologicScannerText);
        log.info("Serial params: " + port.getParams());

        // Holds the bytes after the last stop byte as raw bytes, so a UTF-8 character split
        // between reads decodes whole once joined.
        byte[] tail = new byte[0];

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
                    // The available count is queried again here, so bytes arriving since the check
                    // are read too.
                    byte[] data = port.read(port.avaliable());

                    log.debug("<<" + ByteUtils.toString(data));

                    // join copies the tail, then the new bytes, into one array; the tail is
                    // cleared here and rebuilt below only if bytes remain.
                    data = join(tail, data);
                    tail = new byte[0];

                    // The outer loop exists for the tail after the last stop: the inner scan
                    // leaves it in data with f false, and the next pass keeps it as undecoded bytes.
                    while (data.length > 0) {
                        // f stays true only for a pass that finds no stop byte, and that marks the
                        // remaining data as the tail.
                        boolean f = true;
                        for (int i = 0; i < data.length; i++) {

                            // Example with stop '\n': bytes "A\nB" deliver "A", then "B" waits for
                            // the next read.
                            if (data[i] == options.getStop()) {
                                // Decoding ends just before index i, so the stop byte never
                                // reaches the listener; trim also drops a carriage return before
                                // it.
                                notifyData(new String(Arrays.copyOfRange(data, 0, i), "UTF-8").trim());
                                data = Arrays.copyOfRange(data, i + 1, data.length);
                                f = false;
                                // rescan the remaining bytes from the start
                                i = -1;
                            }
                        }

                        // With input "A\n" the first pass delivers "A" and leaves data empty, so
                        // the loop ends with no tail.
                        if (f && data.length > 0) {
                            tail = data;
                            // the unterminated tail is kept as bytes until the next read
                            data = new byte[0];
                        }
                    }
                } else {
                    // Polls every 100 ms while no bytes are waiting; an interrupt during the sleep
                    // ends the loop.
                    Thread.sleep(100);
                }
            } catch (IOException ex) {
                // I/O errors close the port and wait 2 s, and the tail is kept for after the
                // reopen.
                log.error(ex.getMessage());
                port.close();
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ex1) {
                    Thread.currentThread().interrupt();
                }
            } catch (InterruptedException ex) {
                // Restoring the flag stops the loop, after which the port is closed.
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

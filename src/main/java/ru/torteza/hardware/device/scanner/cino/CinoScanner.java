/*
 * Reads barcodes from a serial scanner on a worker thread and delivers each one as trimmed UTF-8
 * text. The constructor rejects null arguments and reports a CinoScanner DeviceInfo. run then
 * loops until the thread is interrupted: it reopens the port whenever it is closed, polls for
 * bytes and cuts them at the options' stop byte. Bytes after the last stop wait in a local tail
 * for the next read. notifyData and setListener share the instance lock, so a listener swap cannot
 * interleave with a delivery.
 */
package ru.torteza.hardware.device.scanner.cino;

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

public class CinoScanner extends BaseBarcodeScanner {
    
    private SerialPort port;
    private BarcodeScannerOptions options;
    private Logger log;
    private BarcodeScannerListener listener;
    private BarcodeActivityListener activityListener;
    
    public CinoScanner(SerialPort port, BarcodeScannerOptions options, DeviceInfoListener listener) {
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
        this.log.setAdditivity(false);

        this.port = port;
        this.options = options;
        
        DeviceInfo info = new DeviceInfo(DeviceType.CinoScanner);
        info.setPort(port.getName());
        info.setVendor("FuzzyScan");
        
        listener.onDeviceInfo(info);
    }

    @Override
    public synchronized void setListener(BarcodeScannerListener listener) {
        this.listener = listener;
    }

    /**
     * Runs on the reader thread while holding the instance lock, so a slow listener delays the
     * next read and blocks setListener meanwhile.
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
        log.info("Device type: " + DeviceType.CinoScanner);
        log.info("Serial params: " + port.getParams());

        // Survives across reads and I/O errors; it is held as bytes so that a UTF-8 character
        // split between reads decodes whole.
        byte[] tail = new byte[0];

        while (!Thread.currentThread().isInterrupted()) {
            try {
                if (!port.isOpen()) {
                    port.open();
                }

                // When nothing is waiting, the thread sleeps 100 ms; an interrupt during that
                // sleep ends the loop.
                if (port.avaliable() > 0) {                  
                    //TODO: сделать нормальный фильтр работоспособности
                    if (activityListener != null) {
                        activityListener.onScannerActivity();
                    }
                    
                    byte[] data = port.read(port.avaliable());                    
                    log.debug("<<" + ByteUtils.toString(data));
                    
                    data = join(tail, data);
                    tail = new byte[0];

                    // Example with stop '\n': bytes "12\n34\n5" deliver "12" then "34" and leave
                    // "5" as the tail; two stops in a row deliver an empty string. Each byte
                    // widens to int before the comparison, so only stop characters 0 to 127 can
                    // match.
                    for (int i = 0; i < data.length; i++) {
                        if (data[i] == options.getStop()) {
                            // trim also removes a carriage return left before a newline stop.
                            notifyData(new String(Arrays.copyOfRange(data, 0, i), "UTF-8").trim());
                            data = Arrays.copyOfRange(data, i + 1, data.length);
                            // rescan the remaining bytes from the start
                            i = -1;
                        }
                    }
                    
                    // Bytes after the last stop byte are kept undecoded until a later read brings the stop.
                    if (data.length > 0) {
                        tail = data;
                    }

                } else {
                    Thread.sleep(100);
                }
            } catch (IOException ex) {
                // After an I/O error the port is closed and the loop waits 2 s; the next pass
                // reopens it.
                log.error(ex.getMessage());
                port.close();
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ex1) {
                    Thread.currentThread().interrupt();
                }
            } catch (InterruptedException ex) {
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

/*
 * Builds scanners: serial ones chosen by DeviceType, one fed by AWT key events, or a stub. Each
 * constructor reports its DeviceInfo to the given listener immediately. Serial scanners come back
 * as BaseBarcodeScanner, a Runnable, so the caller runs their read loop on its own thread.
 */
package ru.torteza.hardware.device.scanner;

import ru.torteza.hardware.device.DeviceInfoListener;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.scanner.cino.CinoScanner;
import ru.torteza.hardware.device.scanner.keyboard.KeyboardScanner;
import ru.torteza.hardware.device.scanner.metrologic.MetroLogicScanner;
import ru.torteza.hardware.device.scanner.metrologic.MetroLogicScannerText;
import ru.torteza.io.serial.SerialPort;

public class BarcodeScannerFactory {
    public static BaseBarcodeScanner createSerialScanner(DeviceType type, SerialPort port, BarcodeScannerOptions options, DeviceInfoListener listener) {
        if (type == null) {
            return null;
        }

        // Only three types map to serial classes; a null type or any other value returns null. The
        // chosen constructor throws NullPointerException if port, options or listener is null.
        switch (type) {
            case MetrologicScanner:
                return new MetroLogicScanner(port, options, listener);
            case MetrologicScannerText:
                return new MetroLogicScannerText(port, options, listener);
            case CinoScanner:
                return new CinoScanner(port, options, listener);

        }
        return null;
    }
    
    public static BarcodeScanner createKeyboardScanner(BarcodeScannerOptions options, DeviceInfoListener listener) {
        return new KeyboardScanner(options, listener);
    }

    public static BarcodeScanner createScannerStub(DeviceInfoListener listener) {
        return new BarcodeScannerStub(listener);
    }

}

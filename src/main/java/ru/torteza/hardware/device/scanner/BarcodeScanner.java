/*
 * Base type for barcode scanners: subclasses accept a data listener and an activity listener,
 * while a static slot holds one shared scanner instance.
 */
package ru.torteza.hardware.device.scanner;

public abstract class BarcodeScanner {
    private static BarcodeScanner scanner;

    public static BarcodeScanner getScanner() {
        return scanner;
    }

    public static void setScanner(BarcodeScanner scanner) {
        BarcodeScanner.scanner = scanner;
    }

    public abstract void setListener(BarcodeScannerListener listener);
    public abstract void setActivityListener(BarcodeActivityListener listener);
}

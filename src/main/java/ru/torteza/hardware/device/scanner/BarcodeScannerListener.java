/*
 * Receives each decoded barcode, without its stop byte or Enter.
 */
package ru.torteza.hardware.device.scanner;

public interface BarcodeScannerListener {
    void onData(String data);
}

/*
 * Callback invoked when a scanner sees incoming input, before decoding.
 */
package ru.torteza.hardware.device.scanner;

public interface BarcodeActivityListener {
    void onScannerActivity();
}

package ru.torteza.hardware.device.scanner;

/**
 * Marks serial scanners, whose reading loop runs in run() on a caller-supplied thread.
 */
public abstract class BaseBarcodeScanner extends BarcodeScanner implements Runnable {
}

package ru.torteza.hardware.device.scanner;

import java.util.Arrays;

/**
 * Marks serial scanners, whose reading loop runs in run() on a caller-supplied thread.
 */
public abstract class BaseBarcodeScanner extends BarcodeScanner implements Runnable {

    /** The bytes kept after the last stop byte of the previous read, followed by the new ones. */
    protected static byte[] join(byte[] tail, byte[] data) {
        byte[] joined = Arrays.copyOf(tail, tail.length + data.length);
        System.arraycopy(data, 0, joined, tail.length, data.length);
        return joined;
    }
}

/*
 * Holds the character that ends each barcode in a serial stream; the no-argument constructor uses
 * newline.
 */
package ru.torteza.hardware.device.scanner;

public class BarcodeScannerOptions {
    private char stop;
    
    public BarcodeScannerOptions() {
        this('\n');
    }
    
    public BarcodeScannerOptions(char stop) {
        this.stop = stop;
    }

    public char getStop() {
        return stop;
    }

    @Override
    public String toString() {
        return "BarcodeScannerOptions{" + "stop=" + stop + '}';
    }
    
    
}

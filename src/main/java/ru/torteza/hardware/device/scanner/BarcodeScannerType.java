/*
 * Kinds of scanner connection: serial port or keyboard input.
 */
package ru.torteza.hardware.device.scanner;

public enum BarcodeScannerType {
    Serial, Keyboard
}

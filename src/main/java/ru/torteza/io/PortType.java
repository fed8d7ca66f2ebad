/*
 * The three kinds of port, as returned by Port.getType.
 */
package ru.torteza.io;

/**
 * Тип порта.
 */
public enum PortType {
    SerialPort,
    UsbPort,
    ParallelPort
}

package ru.torteza.hardware.device.modem;

/**
 * Тип памяти модема
 * 
 */

public enum MemoryType {
    /**
     * MemoryStore.toString prints these constant names exactly as declared.
     */
    RD, WS, RS 
}

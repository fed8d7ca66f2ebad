/*
 * A device state whose device class is always 0, the printer class; the state code and flags are
 * passed through unchanged.
 */
package ru.torteza.hdw.dev.printer.pos;

import ru.torteza.hdw.handling.DeviceState;

/**
 * Состояние принтера (класс устройства 0).
 */
public class PosPrinterState extends DeviceState {

    public PosPrinterState(int state, int flags) {
        super((short) 0, state, flags);
    }
}

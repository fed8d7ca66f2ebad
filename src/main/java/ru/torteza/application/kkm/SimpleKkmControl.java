package ru.torteza.application.kkm;

import ru.torteza.hardware.device.print.kkm.KkmControl;

/**
 * Без справочников: Z-отчет сам по себе не печатается.
 */
public class SimpleKkmControl implements KkmControl {

    public boolean isPrintZreportWhileBufferIsNotSupported() {
        return false;
    }

    public boolean isPrintZreportWhileBufferIsFull() {
        return false;
    }
}

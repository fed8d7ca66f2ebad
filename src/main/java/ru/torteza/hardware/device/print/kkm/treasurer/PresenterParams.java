package ru.torteza.hardware.device.print.kkm.treasurer;

/**
 * Параметры печати (бит записываемый в таблице 2,1,22)
 *
 */
public class PresenterParams {

    /**
     * Bit-flag constants only. setPresenterParams tests OUT_DIRECTION_INSIDE with a bitwise AND.
     */
    private PresenterParams() {
    }

    /**
     * Базовое
     */
    public static final int BASE = 0;
    /**
     * Выдача внутрь (для 41 и 37 моделей)
     */
    public static final int OUT_DIRECTION_INSIDE = 1;
}

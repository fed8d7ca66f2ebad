package ru.torteza.hardware.device.print.kkm.atol;

/**
 * Ответ на запрос кода состояния (0x45): режим и подрежим (младшая и старшая тетрады), флаги.
 */
public class AtolShortState {

    /** нет бумаги */
    public static final int FLAG_PAPER_END = 0x01;
    /** нет связи с принтером */
    public static final int FLAG_PRINTER_OFFLINE = 0x02;
    /** механическая ошибка печатающего устройства */
    public static final int FLAG_MECHANICAL_ERROR = 0x04;
    /** ошибка отрезчика */
    public static final int FLAG_CUTTER_ERROR = 0x08;

    private final int mode;
    private final int submode;
    private final int flags;

    public AtolShortState(int mode, int submode, int flags) {
        this.mode = mode;
        this.submode = submode;
        this.flags = flags;
    }

    public int getMode() {
        return mode;
    }

    public int getSubmode() {
        return submode;
    }

    public int getFlags() {
        return flags;
    }

    /**
     * Печать возможна: ни одного флага ошибки.
     */
    public boolean isWork() {
        return flags == 0;
    }

    public boolean isPaperEnd() {
        return (flags & FLAG_PAPER_END) != 0;
    }

    public boolean isPrinterConnected() {
        return (flags & FLAG_PRINTER_OFFLINE) == 0;
    }

    @Override
    public String toString() {
        return "AtolShortState{mode=" + mode + ", submode=" + submode + ", flags=" + String.format("0x%02x", flags) + '}';
    }
}

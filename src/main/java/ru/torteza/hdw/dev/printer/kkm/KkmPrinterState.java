package ru.torteza.hdw.dev.printer.kkm;

import ru.torteza.hdw.handling.DeviceState;

public class KkmPrinterState extends DeviceState {
    
    public static final int STATE_PAPER_END = 1;
    public static final int STATE_COVER_OPEN = 2;
    public static final int STATE_OVER_HEAT = 3;
    public static final int STATE_WRONG_VOLTAGE = 4;
    public static final int STATE_CUTTER_ERROR = 5;
    public static final int STATE_EKLZ_ERROR = 6;
    public static final int STATE_PASSWORD_ERROR = 7;
    public static final int STATE_BUFFER_OVERFLOW = 8;
    
    public static final int FLAG_PAPER_NEAR_END = 1;
    
    /**
     * Printer class is 2, as KkmPrinter reports in KKM mode; state takes one STATE_* value and
     * flags carries FLAG_* values.
     */
    public KkmPrinterState(int state, int flags) {
        super((short) 2, state, flags);
    }

}

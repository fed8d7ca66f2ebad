package ru.torteza.hardware.device.modem;

/**
 * Значения рабочего состояния модуля
 * получаемые при команде CPAS
 * 
 */

public class ModemConstants {
    // Готовность
    public static final int CPASS_READY=0;   
    // Не в рабочем состоянии
    public static final int CPASS_NOTREADY=1;
    // Не известно
    public static final int CPASS_UNKNOWN=2;
    // Идет осуществление вызова
    public static final int CPASS_DIAL=3;
    // Идет разговор
    public static final int CPASS_CALL=4;
    // Режим сна
    public static final int CPASS_SLEEP=5;

}

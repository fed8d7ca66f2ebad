/*
 * Single-character payment type codes for DatecsApi.addCash; DatecsKkm sends CASH for cash sums
 * and CHEQUES for cashless ones.
 */
package ru.torteza.hardware.device.print.kkm.datecs;

public class PaidMode {
    public static final char CASH = 'P';
    public static final char CREDIT = 'N';
    public static final char CHEQUES = 'C';
    public static final char DEBIT_CARD = 'D';
    public static final char PAYMENT1 = 'I';
    public static final char PAYMENT2 = 'J';
    public static final char PAYMENT3 = 'K';
    public static final char PAYMENT4 = 'L';
}

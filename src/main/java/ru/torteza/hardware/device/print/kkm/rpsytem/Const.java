/*
 * Integer codes for the receipt type used when opening a receipt (0 to 3) and for operation types
 * (0x80 to 0x83).
 */
package ru.torteza.hardware.device.print.kkm.rpsytem;

public class Const {

    // Фискальные коды
    public static final int CHECK_OPEN_SALE = 0;
    public static final int CHECK_OPEN_PURCHASE = 1; //Чек покупки
    public static final int CHECK_OPEN_SALE_RETURN = 2; //Чек возврата продажи
    public static final int CHECK_OPEN_PURCHASE_RETURN = 3; //Чек возврата покупки

    /**
     * Operation codes follow the same order as the receipt codes: sale, purchase, sale return,
     * purchase return.
     */
    public static final int OPERATION_SALE = 0x80;
    public static final int OPERATION_PURCHASE = 0x81;
    public static final int OPERATION_SALE_RETURN = 0x82;
    public static final int OPERATION_PURCHASE_RETURN = 0x83;

}

/*
 * Integer constants for the default user id and password, tax ids and recipient codes; the private
 * constructor prevents instances.
 */
package ru.torteza.hardware.device.print.kkm.leokas;

public class Consts {
    private Consts() {
    }

    public static final int DEFAULT_USER_ID = 1;
    public static final int DEFAULT_PASSWORD = 1;
    /**
     * Same values as the taxId documented on Api.addOperation.
     */
    public static final int TAX_ID_NDS_0 = 0;
    public static final int TAX_ID_NDS_20 = 1;
    public static final int RECEPIENT_OPERATION_NUMBER = 7;
    public static final int RECEPIENT_OPERATOR_SYSTEM = 8;
    public static final int RECEPIENT_OPERATION_SYSTEM_NUMBER = 9;
    public static final int RECEPIENT_OPERATION_NAME = 12;
}

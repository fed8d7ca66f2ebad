/*
 * Numeric codes for opening a check and for check operations; each OPERATION value equals its
 * CHECK_OPEN counterpart plus 0x80, for example SALE_RETURN 0x02 and 0x82.
 */
package ru.torteza.hardware.proto.shtihm;

/**
 * Типы операции фискального чека
 * 
 */
public class Const
{
    public static final int CHECK_OPEN_SALE = 0x00;
    public static final int CHECK_OPEN_PURCHASE = 0x01;
    public static final int CHECK_OPEN_SALE_RETURN = 0x02;
    public static final int CHECK_OPEN_PURCHASE_RETURN = 0x03;
    
    public static final int OPERATION_SALE = 0x80;
    public static final int OPERATION_PURCHASE = 0x81;
    public static final int OPERATION_SALE_RETURN = 0x82;
    public static final int OPERATION_PURCHASE_RETURN = 0x83;
}

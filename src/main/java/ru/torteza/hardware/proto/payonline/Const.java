/*
 * Integer codes: four check-opening kinds (sale, purchase and their returns) and four operation
 * codes, each equal to the matching opening code plus 0x80.
 */
package ru.torteza.hardware.proto.payonline;

public class Const {
	public static final int CHECK_OPEN_SALE = 0x00;
	public static final int CHECK_OPEN_PURCHASE = 0x01;
	public static final int CHECK_OPEN_SALE_RETURN = 0x02;
	public static final int CHECK_OPEN_PURCHASE_RETURN = 0x03;
	
	public static final int OPERATION_SALE = 0x80;
	public static final int OPERATION_PURCHASE = 0x81;
	public static final int OPERATION_SALE_RETURN = 0x82;
	public static final int OPERATION_PURCHASE_RETURN = 0x83;
	
}

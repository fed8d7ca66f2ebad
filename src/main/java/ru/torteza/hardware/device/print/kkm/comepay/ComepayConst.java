/*
 * Holds the numeric codes passed to ComepayApi for the cut mode, the report detail, the item
 * operation type and the document type. The class cannot be instantiated.
 */
package ru.torteza.hardware.device.print.kkm.comepay;

public class ComepayConst {
    private ComepayConst(){}
    public static int CUT_FULL=0;
    public static int CUT_PARTIAL=1;

    public static int REPORT_COMPACT=0;
    public static int REPORT_FULL=1;

    public static int OPERATION_SALE=128;
    public static int OPERATION_PURCHASE=129;
    public static int OPERATION_SALE_RETURN=130;
    public static int OPERATION_PURCHASE_RETURN=131;

    public static int DOCUMENT_SALE=0;
    public static int DOCUMENT_PURCHASE=1;
    public static int DOCUMENT_SALE_RETURN=2;
    public static int DOCUMENT_PURCHASE_RETURN=3;
    public static int DOCUMENT_SALE_BY_VALIDATOR=4;
}

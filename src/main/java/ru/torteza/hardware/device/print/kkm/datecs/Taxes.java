package ru.torteza.hardware.device.print.kkm.datecs;

/**
 * Перечисляются типы налогов ККМ Datecs.
 */
public class Taxes {
	/**
	 * Налог A. целочисленное значение 1040
	 */
	public static final char TaxA = 1040;
	/**
	 * Налог B. целочисленное значение 1041
	 */
	public static final char TaxB = 1041;
	/**
	 * Налог C. целочисленное значение 1042
	 */
	public static final char TaxC = 1042;
	/**
	 * Налог D. целочисленное значение 1043
	 */
	public static final char TaxD = 1043;
	/**
	 * Налог E. целочисленное значение 1044
	 */
	public static final char TaxE = 1044;
	/**
	 * Налог F. целочисленное значение 1045
	 */
	public static final char TaxF = 1045;
	/**
	 * Налог G. целочисленное значение 1046
	 */
	public static final char TaxG = 1046;
	/**
	 * Налог H. целочисленное значение 1047
	 */
	public static final char TaxH = 1047;
}

package ru.torteza.app.context;

/**
 * Result codes: 0 means success, and each other value names a specific outcome.
 */
public class ErrorCodes {
	public static final int OK = 0; //КОД УСПЕШНОГО ВЫПОЛНЕНИЯ
	public static final int ITEM_NOT_FOUND = 1;//КОД ОШИБОЧНОГО ВЫПОЛНЕНИЯ - ЭЛЕМЕНТ НЕ НАЙДЕН 
	public static final int CANCEL_SUM_NOT_ENOUGH = 2;//Недостаточная сумма для отмены платежа
	public static final int CANCEL_SUM_ENOUGH = 3;//Я готов вернуть

}

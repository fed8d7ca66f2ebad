package ru.torteza.cash;

import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;

/**
 * Ресурс купюр. Ответственный объект предоставляет
 * список купюр и информацию о ресурсе купюроприемника.
 * Ответственность: Содержит ресурс купюр для платежного терминала
 * с заданной валютой.
**/
public interface CashResource {
	/**
	 * Список номиналов купюр.
	 */
	CashUnit[] getCashUnits();

	/**
	 * Информация о картах возврата.
	 */
	CashBackCard getCashBackCard();

	/**
	 * Валюта, которую поддерживает данный ресурс купюр.
	 */
	String getCurrency();


    /**
     * Список номиналов монет, null если нет
     */
    CashUnit[] getCoinUnits();

    /** Фактор маштабирования для значений, получаеммых с диспенсера (ккт), 1 если ничего не надо */
    int getCoinScaleFactor();
}

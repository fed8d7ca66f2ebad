package ru.torteza.hdw.dev.printer;

import java.io.IOException;
import java.util.Date;

/**
 * Модуль кассового принтера: печать операций и формирование отчетов.
 */
public interface KkmModule
{
	/**
	 * Печать операции.
	 *
	 * @param operation операция для печати
	 */
	void print(Operation operation) throws PrintException, IOException;

	/**
	 * Формирует Х-отчет.
	 */
	ReportResult formReportX() throws PrintException, IOException;

	/**
	 * Формирует Z-отчет.
	 */
	ReportResult formReportZ() throws PrintException, IOException;

	/**
	 * Like the other reports, a failure can come back as an exception or as a ReportResult with
	 * isError set.
	 */
	ReportResult formReportZMem() throws PrintException, IOException;

	ReportResult closeReportZToMem() throws PrintException, IOException;

	/**
	 * Формирует отчет за период.
	 *
	 * @param from  начальная дата
	 * @param to    конечная дата
	 */
	ReportResult formReportDateRange(Date from, Date to, boolean wClub, String clubCode)  throws PrintException, IOException;

	/**
	 * @return true - нужно корректировать время.
	 */
	boolean isNeedCorrectTime() throws PrintException, IOException;

	/**
	 * Корректировать время.
	 */
	void correctTime() throws PrintException, IOException;
}

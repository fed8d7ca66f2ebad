package ru.torteza.hardware.device.print.kkm;

import java.io.IOException;
import java.util.Date;

import ru.torteza.hardware.device.print.Printer;

/**
 * Интерфейс ККМ
 * <p>
 */
public interface Kkm extends Printer {
    /**
     * Напечатать X отчёт
     *
     * @return результат печати
     */
    ReportResult formReportX() throws IOException;

    /**
     * Напечатать Z отчёт
     *
     * @return результат печати
     */
    ReportResult formReportZ() throws IOException;

    /**
     * Напечатать Z отчёт из памяти ККМ
     *
     * @return результат печати
     */
    ReportResult formReportZMem() throws IOException;

    /**
     * Напечатать Z отчёт в память ККМ
     *
     * @return результат печати
     */
    ReportResult closeReportZToMem() throws IOException;

    /**
     * Напечатать отчёт по диапазону дат
     *
     * @return результат печати
     */
    ReportResult formReportDateRange(Date b, Date e, boolean shortReport, String password) throws IOException;

    /**
     * Добавить слушателя
     *
     * @param kkmListener слушатель
     */
    void addKkmListener(KkmListener kkmListener);

    /**
     * Установить параметры ККМ по-умолчанию
     */
    void setDefaultValues() throws IOException;

    /**
     * Проверка необходимости коррекации времени на ККМ
     *
     * @return true в случае необходимости коррекции
     */
    boolean isNeedCorrectTime() throws IOException;

    /**
     * Коррекция времени и даты на ККМ
     */
    void correctTime() throws IOException, InterruptedException;
}

package ru.torteza.hardware.device.print.queue;

import ru.torteza.hardware.device.print.kkm.ReportResult;

/**
 * Получатель результата отчета, запрошенного через очередь печати.
 */
public interface ReportResultListener {

    /**
     * Отчет выполнен устройством; result может быть null, если операция не поддерживается.
     */
    void onResult(ReportResult result);

    /**
     * Ошибка обмена с устройством.
     */
    void onFailure(Exception ex);

    /**
     * Принтер не умеет печатать отчеты.
     */
    void onUnsupport();
}

package ru.torteza.fs.client;

import java.io.IOException;

import ru.torteza.fs.client.model.Response;
import ru.torteza.fs.client.model.dayreport.DayReportResponse;
import ru.torteza.fs.client.model.dayreport.DayReportUnprintedResponse;
import ru.torteza.fs.client.model.payment.PaymentRequest;
import ru.torteza.fs.client.model.payment.PaymentResponse;

/**
 * Клиент кассового (фискального) сервера. Код ответа 0 - успех.
 */
public interface FiscalClient {

    /**
     * Есть ли на сервере доступные кассы.
     */
    Response devicesAvailable() throws IOException;

    /**
     * Фискализация платежа; при успехе в ответе фискальные данные документа.
     */
    PaymentResponse pcPay(PaymentRequest paymentRequest) throws IOException;

    /**
     * Номера суточных отчетов, еще не напечатанных на терминале.
     */
    DayReportUnprintedResponse getUnprintedDayReports() throws IOException;

    /**
     * Образ суточного отчета для принтера (Base64).
     */
    DayReportResponse getDayReportData(int reportId) throws IOException;

    /**
     * Отметка, что отчет напечатан.
     */
    Response setDayReportPrinted(int reportId) throws IOException;
}

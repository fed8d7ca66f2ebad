package ru.torteza.fs.client.model.dayreport;

import ru.torteza.fs.client.model.Response;

/**
 * Образ суточного отчета для печати, в Base64.
 */
public class DayReportResponse extends Response {

    private String data;

    @Override
    public String getData() {
        return data;
    }
}

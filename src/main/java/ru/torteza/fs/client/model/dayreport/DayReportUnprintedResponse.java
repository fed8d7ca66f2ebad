/*
 * Narrows getData to the list in the data field, so the inherited toString shows the unprinted
 * report ids.
 */
package ru.torteza.fs.client.model.dayreport;

import java.util.List;

import ru.torteza.fs.client.model.Response;

/**
 * Номера ненапечатанных суточных отчетов.
 */
public class DayReportUnprintedResponse extends Response {

    private List<Integer> data;

    @Override
    public List<Integer> getData() {
        return data;
    }
}

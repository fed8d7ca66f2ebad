package ru.torteza.hardware.device.print.queue;

import ru.torteza.hardware.device.print.kkm.ReportResult;

/**
 * Запоминает результат или ошибку отчета для синхронного reportAndWait. При неподдерживаемом
 * отчете оба значения остаются null.
 */
public class ReportResultStub implements ReportResultListener {

    private ReportResult result;
    private Exception ex;

    @Override
    public void onResult(ReportResult result) {
        this.result = result;
    }

    @Override
    public void onFailure(Exception ex) {
        this.ex = ex;
    }

    @Override
    public void onUnsupport() {
    }

    public ReportResult getResult() {
        return result;
    }

    public Exception getEx() {
        return ex;
    }
}

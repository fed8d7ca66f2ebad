package ru.torteza.hardware.device.print.queue;

import ru.torteza.hardware.device.print.kkm.ReportResult;

/**
 * Слушатель, игнорирующий результат; подставляется, когда у запроса нет своего слушателя.
 */
public class ReportResultAdapter implements ReportResultListener {

    @Override
    public void onResult(ReportResult result) {
    }

    @Override
    public void onFailure(Exception ex) {
    }

    @Override
    public void onUnsupport() {
    }
}

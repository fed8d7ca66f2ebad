/*
 * Immutable pairing of a KKM operation with an optional result listener; the one-argument
 * constructor leaves the listener null.
 */
package ru.torteza.hardware.device.print.queue;

import ru.torteza.hardware.device.print.kkm.KkmOperation;

/**
 * Запрос отчета ККМ с необязательным слушателем результата.
 */
public class ReportRequest {

    private final KkmOperation kkmOperation;
    /**
     * May be null, so callers must check it or substitute a no-op listener such as
     * ReportResultAdapter.
     */
    private final ReportResultListener listener;

    public ReportRequest(KkmOperation kkmOperation) {
        this(kkmOperation, null);
    }

    public ReportRequest(KkmOperation kkmOperation, ReportResultListener listener) {
        this.kkmOperation = kkmOperation;
        this.listener = listener;
    }

    public KkmOperation getKkmOperation() {
        return kkmOperation;
    }

    public ReportResultListener getListener() {
        return listener;
    }

    @Override
    public String toString() {
        // Only the operation appears in the text; the listener is left out.
        return "ReportRequest[operation=" + kkmOperation + "]";
    }
}

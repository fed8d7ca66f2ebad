package ru.torteza.hardware.device.print.kkm;

import ru.torteza.operation.Operation;
import ru.torteza.srv.connector.ZReportInfo;

/**
 * BaseKkm calls these synchronously.
 */
public interface KkmListener {

    /**
     * this method is points to error
     *
     * @param operation operation on which an error occurred
     * @param procedure name of the driver step that failed, or null
     * @param message   error message
     */
    public void onError(Operation operation, String procedure, String message);

    /**
     * this method points to some event to be mentioned
     * (e.g. lost connection,
     * or cash is out of range)
     *
     * @param event notified to mentioned event message
     */
    public void onEvent(String event);

    /**
     * Called once for each registered listener by BaseKkm.notifyZReportInfo.
     */
    void onZReportInfo(ZReportInfo info);

}

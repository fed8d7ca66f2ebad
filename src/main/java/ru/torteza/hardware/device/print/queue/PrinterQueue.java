package ru.torteza.hardware.device.print.queue;

import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.print.CustomData;
import ru.torteza.hardware.device.print.Printer;
import ru.torteza.hardware.device.print.PrinterType;
import ru.torteza.hardware.device.print.kkm.ReportByDate;
import ru.torteza.hardware.device.print.kkm.ReportResult;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.hardware.device.print.status.PrinterStatusObserver;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;

/**
 * Implementations run on their own thread. The print and report methods only enqueue and return at
 * once, while reportAndWait blocks until the report has finished or failed.
 */
public interface PrinterQueue extends Runnable {

    /**
     * Установить принтера для выполнения операции
     *
     * @param printer
     */
    void setPrinter(Printer printer);

    /**
     * Добавить платеж в очередь
     *
     * @param operation платеж
     */
    void print(Operation operation);

    /**
     * Добавить платеж в очередь
     *
     * @param operation платеж
     */
    void printGroup(GroupOperation operation);

    /**
     * Добавить инкассацию в очередь
     *
     * @param moneyCollection
     */
    void print(MoneyCollection moneyCollection);

    /**
     * Печать произвольного чека
     *
     * @param customData
     */
    void printCustomDocument(CustomData customData);

    /**
     * Печать необходимого отчета
     *
     * @param request
     */
    void report(ReportRequest request);

    /**
     * Печать необходимого отчета c ожиданием его результата
     *
     * @param request
     *
     * @return
     */
    ReportResult reportAndWait(ReportRequest request) throws Exception;

    /**
     * Печать отчета по датам
     *
     * @param rbd
     */
    void report(ReportByDate rbd);

    /**
     * Печать отчета по датам c ожиданием его результата
     *
     * @param request
     *
     * @return
     */
    ReportResult reportAndWait(ReportByDate request) throws Exception;

    /**
     * Получить последний (текущий) номер чека
     *
     * @return
     */
    short getCheckNumber();

    /**
     * Возращает тип принтера
     *
     * @return
     */
    PrinterType getPrinterType();

    /**
     * Добавление листенера получения информации об устройстве
     *
     * @param listener
     */
    void addInfoListener(PrinterInfoListener listener);

    /**
     * Observers receive the device class with each status. BasePrinterQueue sends one after each
     * idle poll, during clock correction and on repeated port errors.
     */
    void addObserver(PrinterStatusObserver observer);

    int getFiscalServerStatus() throws Exception;

    /**
     * May be null until the first status poll has completed.
     */
    PrinterStatus getLastStatus();
}

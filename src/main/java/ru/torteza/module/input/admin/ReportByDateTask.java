/*
 * A task that asks the printer queue for a period report and shows the outcome through
 * ReportTask.showResult, so both report tasks share one piece of dialog logic.
 */
package ru.torteza.module.input.admin;

import i18n.B;

import org.apache.log4j.Logger;

import ru.torteza.app.context.InputModuleContext;
import ru.torteza.app.task.Task;
import ru.torteza.hardware.device.print.kkm.ReportByDate;

/**
 * Отчет ККМ за период (с паролем ККМ) через очередь печати; итог - в диалоге.
 */
public class ReportByDateTask implements Task {

    private static final Logger log = Logger.getLogger("print");

    private final ReportByDate report;
    private final InputModuleContext context;

    public ReportByDateTask(ReportByDate report, InputModuleContext context) {
        this.report = report;
        this.context = context;
    }

    public String getMessage() {
        return B.get("Request.wait");
    }

    /**
     * Blocks until the queue answers. An exception is logged and returned as the result instead of
     * being thrown, so onResult shows it as a failure.
     */
    public Object execute() {
        try {
            return context.getPrinterQueue().reportAndWait(report);
        } catch (Exception ex) {
            log.error(ex, ex);
            return ex;
        }
    }

    public void onResult(Object result) {
        ReportTask.showResult(context, result);
    }
}

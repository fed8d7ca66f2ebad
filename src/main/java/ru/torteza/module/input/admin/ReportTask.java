/*
 * A task that wraps one KKM operation. getMessage supplies the waiting text, execute runs the
 * report on the printer queue and returns either its result or the exception it threw, and
 * onResult turns that object into a dialog. showResult is package-visible and is also used by
 * ReportByDateTask.
 */
package ru.torteza.module.input.admin;

import i18n.B;

import java.text.MessageFormat;

import org.apache.log4j.Logger;

import ru.torteza.app.context.InputModuleContext;
import ru.torteza.app.task.Task;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.hardware.device.print.kkm.KkmOperation;
import ru.torteza.hardware.device.print.kkm.ReportResult;
import ru.torteza.hardware.device.print.queue.ReportRequest;

/**
 * Отчет ККМ (X, Z, Z из памяти) через очередь печати; итог - в диалоге.
 */
public class ReportTask implements Task {

    private static final Logger log = Logger.getLogger("print");

    private final KkmOperation operation;
    private final InputModuleContext context;

    public ReportTask(KkmOperation operation, InputModuleContext context) {
        this.operation = operation;
        this.context = context;
    }

    public String getMessage() {
        return B.get("Request.wait");
    }

    /**
     * Exceptions become the return value, so the failure reaches onResult instead of the task
     * runner.
     */
    public Object execute() {
        try {
            log.info("Report: " + operation);
            return context.getPrinterQueue().reportAndWait(new ReportRequest(operation));
        } catch (Exception ex) {
            log.error(ex, ex);
            return ex;
        }
    }

    public void onResult(Object result) {
        showResult(context, result);
    }

    /**
     * Success requires a ReportResult that is not an error. Anything else is a failure: an error
     * ReportResult, an exception or null. The message is the report's own message or
     * String.valueOf(result), so a null result reads "null".
     */
    static void showResult(InputModuleContext context, Object result) {
        boolean ok = result instanceof ReportResult && !((ReportResult) result).isError();
        String text = ok ? B.get("ServiceMenu.report.success")
                : MessageFormat.format(B.get("ServiceMenu.report.failure"),
                result instanceof ReportResult ? ((ReportResult) result).getMessage() : String.valueOf(result));
        context.showDialog(ComponentFactory.getInstance().createDialog(ok ? DialogType.Info : DialogType.Error,
                text, 15, DC.cases(1), UserCase.Ok));
    }
}

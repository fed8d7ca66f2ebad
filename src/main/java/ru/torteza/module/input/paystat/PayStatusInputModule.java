/*
 * Input module for payment status lookup. _start builds a digital screen with check, date and
 * account fields and shows it. The listener handles back, exit and next; on next it starts a
 * FindTask on the task executor. The task calls find() off the screen. onResult turns the server
 * answer, or the exception, into a dialog whose closing returns to the main menu. find and
 * getCheckRegex are overridable, which lets a subclass change the query and the check format while
 * the screen flow stays the same.
 */
package ru.torteza.module.input.paystat;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import i18n.B;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.task.Task;
import ru.torteza.application.ContentScreenAdapterKbr;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.Restorable;
import ru.torteza.module.input.BaseInputModule;
import ru.torteza.module.input.DescriptionException;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InitModuleHelper;
import ru.torteza.module.input.ModuleInitException;
import ru.torteza.module.input.universal.FormHelper;
import ru.torteza.srv.api.oth.FindOperationResult;
import ru.torteza.srv.connector.ConnectorException;

/**
 * Статус платежа: номер чека, дата платежа (ддммгггг) и номер счета; сервер ищет платежи точки
 * и возвращает их статусы.
 */
public class PayStatusInputModule extends BaseInputModule {

    /**
     * Kept from _start because find() reads the point from it when the task runs.
     */
    protected Environment environment;
    protected Locale locale;
    private CommonScreen screen;

    public PayStatusInputModule(ApplicationContext context) {
        super(context);
    }

    protected void _start(Environment environment, Restorable parent)
            throws DescriptionException, ModuleInitException {
        this.environment = environment;
        locale = environment.getLocale();
        // The check pattern comes from getCheckRegex, so subclasses can widen it. The date is
        // exactly 8 digits in ddmmyyyy form, and the account is 1 to 20 digits.
        ScreenDescription sd = FormHelper.screen("digital", B.get("Module.input.paystat.title", locale),
                FormHelper.textField("check", B.get("Module.input.paystat.check", locale), true, 20, getCheckRegex()),
                FormHelper.textField("date", B.get("Module.input.paystat.date", locale), true, 8, "^\\d{8}$"),
                FormHelper.textField("account", B.get("Module.input.paystat.account", locale), true, 20, "^\\d{1,20}$"));
        screen = CommonScreenStore.getScreen(sd.getType());
        try {
            // A field-init failure is rethrown as ModuleInitException, and the screen is not
            // shown.
            screen.init(sd, InitModuleHelper.buildScreenInit(environment, new HashMap<String, Object>()));
        } catch (InitException ex) {
            throw new ModuleInitException(ex);
        }
        screen.setListener(new LocalScreenListener());
        context.showScreen(new ContentScreenAdapterKbr(screen));
    }

    /**
     * Runs the cancel listener saved by the last screen action, then shows the same screen again
     * with its entered values.
     */
    protected void _restore() {
        ModuleHelper.invoke(cancelListener);
        context.showScreen(new ContentScreenAdapterKbr(screen));
    }

    protected String getCheckRegex() {
        // At most 9 digits, so Integer.valueOf in find cannot overflow: 999999999 is below
        // 2147483647.
        return "^\\d{1,9}$";
    }

    /**
     * Запрос к серверу; дата в виде дд.мм.гггг.
     */
    protected FindOperationResult find(String check, String date, String account) throws ConnectorException {
        // The point id is narrowed to short; with no point, null is passed.
        Short point = environment.getPoint() == null ? null : (short) environment.getPoint().getId();
        return context.getServerConnector().findOperation(point, Integer.valueOf(check), date, account, null);
    }

    private class LocalScreenListener extends ScreenAdapter {
        @Override
        public void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
            // Saved so that _restore can run it when the module comes back.
            PayStatusInputModule.this.cancelListener = cancelListener;
            if (ActionType.isPrev(action)) {
                back();
            } else if (ActionType.isExit(action)) {
                cancel(null);
            } else if (ActionType.isNext(action)) {
                // The date regex guarantees 8 digits, so the substrings cannot fail: ddmmyyyy
                // becomes dd.mm.yyyy, the form find() expects.
                String d = ((InputElement) data.get("date")).getValue();
                context.getTaskExecutor().execute(new FindTask(
                        ((InputElement) data.get("check")).getValue(),
                        d.substring(0, 2) + "." + d.substring(2, 4) + "." + d.substring(4),
                        ((InputElement) data.get("account")).getValue()));
            }
        }
    }

    private class FindTask implements Task {

        private final String check;
        private final String date;
        private final String account;

        private FindTask(String check, String date, String account) {
            this.check = check;
            this.date = date;
            this.account = account;
        }

        public String getMessage() {
            return B.get("Request.wait", locale);
        }

        /**
         * Returns either the server result or the caught exception; onResult tells the two apart
         * by type.
         */
        public Object execute() {
            try {
                log.info("Запрос статуса платежа: check=" + check + ", date=" + date + ", account=" + account);
                return find(check, date, account);
            } catch (Exception ex) {
                log.error(ex, ex);
                return ex;
            }
        }

        /**
         * Success needs error 0 and at least one operation, and the operation strings are shown
         * one per line. A nonzero error or an empty result shows "not found", while an exception
         * shows a failure dialog of type Error.
         */
        public void onResult(Object result) {
            String text;
            DialogType type = DialogType.Info;
            if (result instanceof FindOperationResult) {
                FindOperationResult r = (FindOperationResult) result;
                log.info("Статус платежа: error=" + r.getError());
                if (r.getError() == 0 && r.getOperations() != null && r.getOperations().length > 0) {
                    StringBuilder sb = new StringBuilder();
                    for (String op : r.getOperations()) {
                        sb.append(sb.length() == 0 ? "" : "\n").append(op);
                    }
                    text = sb.toString();
                } else {
                    text = B.get("Module.input.paystat.notfound", locale);
                }
            } else {
                type = DialogType.Error;
                text = B.get("Module.input.paystat.failure", locale);
            }
            DialogScreen dialog = ComponentFactory.getInstance().createDialog(type, text, 30,
                    DC.cases(1, locale), UserCase.Ok);
            // Closing the dialog, however it is closed, always leads to the main menu.
            dialog.addListener(new DialogListener() {
                public void dialogClosed(UserCase userCase) {
                    context.toMainMenu();
                }
            });
            context.showDialog(dialog);
        }
    }
}

/*
 * Reprints a receipt copy. _start builds a digital form with an operation number and a PIN field,
 * keeps environment, locale and screen in fields for _restore and the task, and shows it. On Next
 * the listener parses both values and hands a CheckCopyTask to the context task executor; the task
 * asks the server connector for the operation, prints it when found, and its onResult shows a
 * success or failure dialog that returns to the main menu.
 */
package ru.torteza.module.input.chcopy;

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
import ru.torteza.operation.Operation;

/**
 * Копия чека: номер операции и ПИН с чека, сервер возвращает операцию, она печатается снова.
 */
public class CheckCopyInputModule extends BaseInputModule {

    private Environment environment;
    private Locale locale;
    private CommonScreen screen;

    public CheckCopyInputModule(ApplicationContext context) {
        super(context);
    }

    protected void _start(Environment environment, Restorable parent)
            throws DescriptionException, ModuleInitException {
        this.environment = environment;
        locale = environment.getLocale();
        // Operation: required, up to 12 characters, 1 to 12 digits by pattern. PIN: marked
        // required, up to 16 characters, and its pattern allows 0 to 16 digits.
        ScreenDescription sd = FormHelper.screen("digital", B.get("Module.input.chcopy.title", locale),
                FormHelper.textField("operation", B.get("Module.input.chcopy.operation", locale), true, 12, "^\\d{1,12}$"),
                FormHelper.textField("pin", B.get("Module.input.chcopy.pin", locale), true, 16, "^\\d{0,16}$"));
        screen = CommonScreenStore.getScreen(sd.getType());
        try {
            screen.init(sd, InitModuleHelper.buildScreenInit(environment, new HashMap<String, Object>()));
        } catch (InitException ex) {
            throw new ModuleInitException(ex);
        }
        screen.setListener(new LocalScreenListener());
        context.showScreen(new ContentScreenAdapterKbr(screen));
    }

    /**
     * The saved cancelListener is invoked first, then the same screen instance is shown again.
     */
    protected void _restore() {
        ModuleHelper.invoke(cancelListener);
        context.showScreen(new ContentScreenAdapterKbr(screen));
    }

    private class LocalScreenListener extends ScreenAdapter {
        @Override
        public void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
            // Actions other than Prev, Exit and Next only record the cancelListener.
            CheckCopyInputModule.this.cancelListener = cancelListener;
            if (ActionType.isPrev(action)) {
                back();
            } else if (ActionType.isExit(action)) {
                cancel(null);
            } else if (ActionType.isNext(action)) {
                // With the operation pattern, at most 12 digits reach parseLong, so the largest
                // value, 999999999999, fits in a long.
                long operation = Long.parseLong(((InputElement) data.get("operation")).getValue());
                String pin = ((InputElement) data.get("pin")).getValue();
                context.getTaskExecutor().execute(new CheckCopyTask(operation, pin));
            }
        }
    }

    private class CheckCopyTask implements Task {

        private final long operation;
        private final String pin;

        /**
         * The task captures the values read at Next, so later edits on the form do not change a
         * running request.
         */
        private CheckCopyTask(long operation, String pin) {
            this.operation = operation;
            this.pin = pin;
        }

        public String getMessage() {
            return B.get("Request.wait", locale);
        }

        public Object execute() {
            try {
                log.info("Запрос копии чека: oper=" + operation);
                Operation op = context.getServerConnector().checkCopy(operation, pin);
                // A null operation prints nothing and is returned as null; an exception is
                // returned rather than thrown, so onResult receives it.
                if (op != null) {
                    context.getPrinterQueue().print(op);
                }
                return op;
            } catch (Exception ex) {
                log.error("Ошибка печати копии чека", ex);
                return ex;
            }
        }

        public void onResult(Object result) {
            // Only an Operation counts as success; null or a returned exception both show the
            // failure dialog.
            boolean ok = result instanceof Operation;
            DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                    ok ? DialogType.Info : DialogType.Error,
                    B.get(ok ? "Module.input.chcopy.success" : "Module.input.chcopy.failure", locale),
                    15, DC.cases(1, locale), UserCase.Ok);
            dialog.addListener(new DialogListener() {
                public void dialogClosed(UserCase userCase) {
                    // Either outcome returns to the main menu when the dialog closes.
                    context.toMainMenu();
                }
            });
            context.showDialog(dialog);
        }
    }
}

/*
 * Input module that reports a client's progress in promotions. _start shows a screen with one
 * 10-digit account field. On next, a PromoTask asks the server for the payment count in each promo
 * from the environment that is running now, and builds one formatted line per promo. onResult
 * shows that text, or a failure message, in a dialog whose closing returns to the main menu. The
 * environment and locale saved in _start are read later by the task.
 */
package ru.torteza.module.input.promo;

import java.text.MessageFormat;
import java.util.Date;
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
import ru.torteza.reference.adv.Promo;

/**
 * Участие в акциях: по номеру телефона (счета) сервер сообщает, сколько платежей клиента засчитано
 * в каждой действующей акции.
 */
public class PromoInputModule extends BaseInputModule {

    /**
     * Set in _start and read later by PromoTask, which runs after the screen action.
     */
    private Environment environment;
    private Locale locale;
    private CommonScreen screen;

    public PromoInputModule(ApplicationContext context) {
        super(context);
    }

    protected void _start(Environment environment, Restorable parent)
            throws DescriptionException, ModuleInitException {
        this.environment = environment;
        locale = environment.getLocale();
        ScreenDescription sd = FormHelper.screen("digital", B.get("Module.input.promo.title", locale),
                FormHelper.textField("account", B.get("Module.input.promo.account", locale), true, 10, "^\\d{10}$"));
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
     * Runs the cancel listener saved by the last action, then shows the screen again.
     */
    protected void _restore() {
        ModuleHelper.invoke(cancelListener);
        context.showScreen(new ContentScreenAdapterKbr(screen));
    }

    private class LocalScreenListener extends ScreenAdapter {
        @Override
        public void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
            // Saved for _restore.
            PromoInputModule.this.cancelListener = cancelListener;
            if (ActionType.isPrev(action)) {
                back();
            } else if (ActionType.isExit(action)) {
                cancel(null);
            } else if (ActionType.isNext(action)) {
                context.getTaskExecutor().execute(new PromoTask(((InputElement) data.get("account")).getValue()));
            }
        }
    }

    private class PromoTask implements Task {

        private final String account;

        private PromoTask(String account) {
            this.account = account;
        }

        public String getMessage() {
            return B.get("Request.wait", locale);
        }

        /**
         * A promo is skipped if it begins after now or ended before now. A null begin or end
         * leaves that side open, so a promo with both null always counts. Each remaining promo
         * costs one server call.
         */
        public Object execute() {
            try {
                StringBuilder sb = new StringBuilder();
                Date now = new Date();
                Short point = environment.getPoint() == null ? null : (short) environment.getPoint().getId();
                if (environment.getPromos() != null) {
                    for (Promo p : environment.getPromos()) {
                        if ((p.getBegin() != null && p.getBegin().after(now)) || (p.getEnd() != null && p.getEnd().before(now))) {
                            continue;
                        }
                        int amount = context.getServerConnector().getPaymentsAmount(account, 0, point, p.getId(), 0, null);
                        // The format gets the promo name, the server's count and the promo's
                        // client payment number, in that order, and the lines are separated by
                        // newlines.
                        sb.append(sb.length() == 0 ? "" : "\n").append(MessageFormat.format(
                                B.get("Module.input.promo.amount", locale), p.getName(), amount, p.getClientPaymentNumber()));
                    }
                }
                // With no promos, or none running now, a localized "empty" message is returned
                // instead of blank text.
                return sb.length() == 0 ? B.get("Module.input.promo.empty", locale) : sb.toString();
            } catch (Exception ex) {
                log.error(ex, ex);
                // Returning the exception rather than a String makes onResult show the failure
                // dialog.
                return ex;
            }
        }

        public void onResult(Object result) {
            // Only a String counts as success, so any other result, such as the returned
            // exception, shows the generic failure text.
            boolean ok = result instanceof String;
            DialogScreen dialog = ComponentFactory.getInstance().createDialog(ok ? DialogType.Info : DialogType.Error,
                    ok ? (String) result : B.get("Module.input.promo.failure", locale), 30, DC.cases(1, locale), UserCase.Ok);
            dialog.addListener(new DialogListener() {
                public void dialogClosed(UserCase userCase) {
                    context.toMainMenu();
                }
            });
            context.showDialog(dialog);
        }
    }
}

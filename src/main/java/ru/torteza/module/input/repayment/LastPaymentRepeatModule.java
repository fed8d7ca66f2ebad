/*
 * Repeats the terminal's last payment. It looks up the session's last Operation, finds the menu
 * item for that operation's service, and opens it through AppEnvironment with a copy of the
 * operation's input elements as the starting data. If there is no last payment, it has no service,
 * or that service is not in the menu, an error is shown instead.
 */
package ru.torteza.module.input.repayment;

import java.util.HashMap;
import java.util.Map;

import i18n.B;
import ru.torteza.app.AppEnvironment;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.session.Session;
import ru.torteza.gui.utils.menu.MenuByServiceIdVisitor;
import ru.torteza.gui.utils.menu.MenuUtils;
import ru.torteza.input.model.InputElement;
import ru.torteza.module.Restorable;
import ru.torteza.module.input.BaseInputModule;
import ru.torteza.module.input.DescriptionException;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.ModuleInitException;
import ru.torteza.operation.Operation;
import ru.torteza.reference.menu.MenuItem;

/**
 * Повтор последнего платежа: услуга последнего платежа терминала открывается с его реквизитами.
 */
public class LastPaymentRepeatModule extends BaseInputModule {

    public LastPaymentRepeatModule(ApplicationContext context) {
        super(context);
    }

    protected void _start(Environment environment, Restorable parent)
            throws DescriptionException, ModuleInitException {
        Operation last = Session.getInstance().getLastPayment();
        MenuItem mi = null;
        if (last != null && last.getService() != null) {
            // The menu is searched by service id, so the item found is whatever the current menu
            // offers for that id.
            MenuByServiceIdVisitor visitor = new MenuByServiceIdVisitor(last.getService().getId());
            MenuUtils.processMenu(visitor);
            mi = visitor.getMenuItem();
        }
        if (mi == null) {
            // last may be null here, in which case the log line prints null.
            log.info("Last payment not found: " + last);
            showError(B.get("Module.input.repeat.empty", environment.getLocale()));
            return;
        }
        Map<String, Object> data = new HashMap<String, Object>();
        // The entries are copied into a Map<String, Object> because open() takes that type; the
        // keys are the same field ids.
        for (Map.Entry<String, InputElement> e : last.getInputElements().entrySet()) {
            data.put(e.getKey(), e.getValue());
        }
        log.info("Repeat payment: service=" + mi.getService().getId() + ", data=" + data);
        AppEnvironment.getInstance().open(mi, data);
    }

    /**
     * Nothing of this module is left to show, so coming back goes to the main menu.
     */
    protected void _restore() {
        context.toMainMenu();
    }
}

/*
 * Shows the "confirm" common screen before a card operation. The screen gets a localized title and
 * the current pack's payment data, and its actions go to the caller's listener. The data is added
 * only when the session has a pack with at least one payment; otherwise the screen starts with an
 * empty map. If the screen fails to initialise, the error is logged and the listener gets EXIT
 * with an empty value map, so the caller leaves as if the user had pressed exit.
 */
package ru.torteza.module.card;

import i18n.B;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.session.Session;
import ru.torteza.application.ContentScreenAdapterKbr;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.screen.description.ConfirmScreenDescription;
import ru.torteza.module.PackUtility;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InitModuleHelper;

/**
 * Экран подтверждения данных платежа перед операцией по карте.
 */
public class CardConfirmHelper {

    private CardConfirmHelper() {
    }

    public static void showConfirm(Environment environment, ApplicationContext context, ScreenListener listener, Logger log) {
        try {
            CommonScreen cs = CommonScreenStore.getScreen("confirm");
            cs.setListener(listener);
            ConfirmScreenDescription sd = new ConfirmScreenDescription();
            sd.setTitle(B.get("Module.card.confirm.title", environment.getLocale()));
            Map<String, Object> data = new HashMap<String, Object>();
            // The null check comes first, so getPayments is never called on a missing pack.
            if (Session.getInstance().getPack() != null && !Session.getInstance().getPack().getPayments().isEmpty()) {
                data.putAll(PackUtility.getData(Session.getInstance().getPack()));
            }
            cs.init(sd, InitModuleHelper.buildScreenInit(environment, data));
            context.showScreen(new ContentScreenAdapterKbr(cs));
        } catch (InitException e) {
            log.error(e, e);
            // Only InitException is caught here; other exceptions from building or showing the
            // screen reach the caller.
            listener.onAction(ActionType.EXIT, new HashMap<String, Object>(), null);
        }
    }
}

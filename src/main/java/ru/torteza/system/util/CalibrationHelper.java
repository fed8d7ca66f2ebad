/*
 * Shows the calibration check panel as a dialog and always calls the next step, whether or not the
 * check passed. If the panel cannot be created, the next step runs at once without a dialog or
 * event. Otherwise the dialog listener decides on close: an Ok result is logged, and any other
 * result sends a CalibrationFault event with the user's login before continuing.
 */
package ru.torteza.system.util;

import org.apache.log4j.Logger;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.screen.popup.dialog.custom.CustomDialogListener;
import ru.torteza.gui.screen.popup.dialog.custom.CustomPanel;
import ru.torteza.gui.screen.popup.dialog.custom.CustomPopupDialog;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.reference.point.ServerUser;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;

/**
 * Шаг проверки калибровки сенсорного экрана перед инкассацией: показывает панель
 * "panel.calibrate", о сбое сообщает серверу событием CalibrationFault и в любом случае
 * передаёт управление следующему шагу.
 */
public class CalibrationHelper {
    private static final Logger log = Logger.getLogger("maintenance");

    public static void checkCalibrate(final ApplicationContext context, final int strategy, final ServerUser user, final Runnable nextListener) {
        CustomPanel cp = null;
        try {
            // Creation errors are logged and leave cp null, which takes the skip path below.
            cp = ComponentFactory.getInstance().createDialogPanel("panel.calibrate");
        } catch (Exception ex) {
            log.error(ex);
        }
        // Without a panel the check is skipped, but the following step still runs, so the caller's
        // flow is not blocked.
        if (cp == null) {
            // не удалось получить панель проверки калибровки
            log.info("Панель проверки калибровки недоступна");
            nextListener.run();
            return;
        }
        CustomPopupDialog dialog = new CustomPopupDialog(cp, 20, UserCase.Timeout);
        dialog.addListener(new CustomDialogListener() {
            @Override
            public void onClose(Object data) {
                // Only UserCase.Ok counts as success; any other result, including null, is treated
                // as a fault.
                if (UserCase.Ok.equals(data)) {
                    log.info("Калибровка в норме");
                } else {
                    // таймаут или отмена: касание экрана не подтверждено
                    log.info("Сбой калибровки: " + data);
                    // With no user, the event is sent with an empty login.
                    context.getServerConnector().sendEvent(new Event(EventType.CalibrationFault,
                            user != null ? user.getLogin() : ""));
                }
                // Runs after both branches, so the next step starts only once the dialog has
                // closed.
                nextListener.run();
            }
        });
        UserAction.getInstance().update();
        context.showDialog(dialog);
    }
}

/*
 * Checks that the coffee machine is present, reports no error and is in the requested mode. When
 * the mode differs, it switches the mode once and re-reads the status. execute returns
 * Boolean.TRUE only when every check passes; otherwise it returns a localized text, the StatusCM
 * or the caught exception. onResult hands that object to the listener's onError.
 */
package ru.torteza.module.input.ntscoffee;

import java.util.Locale;

import org.apache.log4j.Logger;

import coffee.machine.api.CoffeeMachine;
import coffee.machine.model.StatusCM;
import i18n.B;
import ru.torteza.app.task.Task;

/**
 * Проверка готовности кофейного автомата: без ошибки состояния и в нужном режиме (при другом
 * режиме автомат переводится в нужный).
 */
public class StatusTask implements Task {

    private static final Logger log = Logger.getLogger("pay");

    private final StatusActionListener listener;
    private final String message;
    private final int mode;
    private final Locale locale;

    public StatusTask(StatusActionListener listener, String message, int mode, Locale locale) {
        this.listener = listener;
        this.message = message;
        this.mode = mode;
        this.locale = locale;
    }

    public String getMessage() {
        return message;
    }

    public Object execute() {
        try {
            if (!CoffeeMachineUtil.isCoffeeMachinePresent()) {
                return B.get("Module.input.coffee.message.error", locale);
            }
            CoffeeMachine cm = CoffeeMachine.getDefaultInstance();
            StatusCM status = cm.getStatusCM();
            log.info("Coffee machine status: " + status);
            if (status.getStatusError() != 0) {
                return status;
            }
            // Example: mode 2 is requested while the machine reports 1. setMode(2) is called, and
            // if the fresh status still shows an error or mode 1, that status goes to onError.
            if (status.getMode() != mode) {
                cm.setMode(mode);
                status = cm.getStatusCM();
                log.info("Coffee machine status after mode change: " + status);
                if (status.getStatusError() != 0 || status.getMode() != mode) {
                    return status;
                }
            }
            return Boolean.TRUE;
        } catch (Exception ex) {
            log.error(ex, ex);
            return ex;
        }
    }

    public void onResult(Object result) {
        // A null result also goes to onError.
        if (Boolean.TRUE.equals(result)) {
            listener.onSuccess();
        } else {
            listener.onError(result);
        }
    }
}

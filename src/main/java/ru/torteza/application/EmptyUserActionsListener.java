/*
 * Counts payment module and menu screen openings with no payment, and sends a Warning event to the
 * server when a count passes its configured maximum, then restarts that count. onChange reacts
 * only when the module type differs from the last one seen. Type 5 resets both counts; type 3
 * counts a payment module opening and clears the screen count. Screen openings are counted through
 * incScreenOpen. A maximum of 0, the default, turns its check off.
 */
package ru.torteza.application;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.module.ModuleTypeListener;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.connector.ClientInterface;

public class EmptyUserActionsListener implements ModuleTypeListener {

    private int maxSOC;
    private int maxPMOC;
    private int screenOpenedCount;
    private int paymentModuleOpenedCount;
    /**
     * Starts at 0, so a first onChange with type 0 is ignored.
     */
    private int lastModule;
    private ClientInterface sc;
    private Logger log;

    public EmptyUserActionsListener(ClientInterface sc) {
        this.sc = sc;
        maxSOC = AppDefaults.getInstance().getIntegerValue("menu.screen.open.empty.max", 0);
        maxPMOC = AppDefaults.getInstance().getIntegerValue("module.payment.open.empty.max", 0);
        log = Logger.getLogger("pay");
    }

    public void onChange(int moduleType) {
        if (lastModule != moduleType) {
            if (moduleType == 5) {
                reset();
            } else if (moduleType == 3) {
                screenOpenedCount = 0;
                paymentModuleOpenedCount++;
                // For example, with a maximum of 3, the fourth opening sends an event reporting 4
                // openings, and the count starts again from 0.
                if (maxPMOC > 0 && paymentModuleOpenedCount > maxPMOC) {
                    log.info("Превышен лимит пустого открытия модуля оплаты. Отправляю событие");
                    sc.sendEvent(new Event(EventType.Warning,
                            "Нет платежа " + paymentModuleOpenedCount + " открытий модуля оплаты"));
                    paymentModuleOpenedCount = 0;
                }
            }
            lastModule = moduleType;
        }
    }

    /**
     * lastModule is left as is, so a repeat of the same module type after a reset is still
     * ignored.
     */
    public void reset() {
        screenOpenedCount = 0;
        paymentModuleOpenedCount = 0;
        
    }

    public void incScreenOpen() {
        ++screenOpenedCount;
        if (maxSOC > 0 && screenOpenedCount > maxSOC) {
            log.info("Превышен лимит пустого открытия экранов меню. Отправляю событие");
            sc.sendEvent(new Event(EventType.Warning,
                    "Нет платежа " + screenOpenedCount + " открытий экранов меню"));
            screenOpenedCount = 0;
        }
    }
}

/*
 * Listener on module-type changes. It turns on the default CashManager whenever the reported type
 * is 1, passing nulls and fixed arguments to enable.
 */
package ru.torteza.module.input.ntscoffee;

import org.apache.log4j.Logger;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.cash.manager.CashManager;
import ru.torteza.module.ModuleTypeListener;

/**
 * При кофейном автомате деньги принимаются уже в главном меню: при входе в меню прием купюр
 * включается.
 */
public class EntryCashManagerSwitcher implements ModuleTypeListener {

    private static final Logger log = Logger.getLogger("pay");

    private final ApplicationContext context;

    public EntryCashManagerSwitcher(ApplicationContext context) {
        this.context = context;
    }

    public void onChange(int moduleType) {
        // Other types, or a missing CashManager, are ignored, and nothing here turns cash intake
        // off again.
        if (moduleType == 1 && CashManager.getDefaultInstance() != null) {
            log.info("Enable cash manager in main menu");
            CashManager.getDefaultInstance().enable(null, null, null, null, null, 0xFFFF, false);
        }
    }
}

/*
 * Decides whether the terminal has a snack machine by walking the menu for any item whose service
 * uses the NtsSnackProvider provider type. When one is found and SnackMachine has no default
 * instance yet, it installs one, so later callers of getDefaultInstance get a non-null machine.
 */
package ru.torteza.module.input.ntssnack;

import org.apache.log4j.Logger;

import ru.torteza.gui.utils.menu.MenuUtils;
import ru.torteza.gui.utils.menu.MenuVisitor;
import ru.torteza.provider.ProviderType;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.ServiceType;
import snack.machine.api.SnackMachine;

/**
 * Снековый автомат терминала: он есть, если в меню есть продажа снеков; связь с контроллером
 * автомата.
 */
public class SnackMachineUtil {

    private static final Logger log = Logger.getLogger("pay");

    private SnackMachineUtil() {
    }

    /**
     * Если автомат есть, у SnackMachine появляется экземпляр по умолчанию.
     */
    public static synchronized boolean isSnackMachinePresent() {
        // A one-element array gives the anonymous visitor a flag it can set, because it can only
        // capture effectively final locals.
        final boolean[] present = new boolean[1];
        try {
            MenuUtils.processMenu(new MenuVisitor() {
                public boolean visit(ServiceType type, ServiceType parent) {
                    // Service types never set the flag.
                    return false;
                }

                public boolean visit(MenuItem item, ServiceType type) {
                    if (item.getService() != null && item.getService().getProviderType() == ProviderType.NtsSnackProvider) {
                        present[0] = true;
                    }
                    // Once set, the flag is returned for this item and for every later item.
                    return present[0];
                }
            });
        } catch (Exception ex) {
            // If the menu walk fails partway, the result reflects whatever was found before the
            // failure.
            log.error(ex, ex);
        }
        // The method is synchronized, so two concurrent calls here cannot both create an instance.
        if (present[0] && SnackMachine.getDefaultInstance() == null) {
            SnackMachine.setDefaultInstance(new SnackMachine());
        }
        return present[0];
    }
}

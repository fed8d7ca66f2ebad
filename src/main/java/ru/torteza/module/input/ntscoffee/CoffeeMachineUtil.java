/*
 * Coffee machine helpers. The first walks the menu for items whose service has a coffee provider
 * type, and when it finds one it creates the default CoffeeMachine instance. The second loads
 * ingredient names from a properties file read as UTF-8. isCoffeeMachinePresent is synchronized so
 * that two callers cannot both create the default instance.
 */
package ru.torteza.module.input.ntscoffee;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

import coffee.machine.api.CoffeeMachine;
import ru.torteza.gui.utils.menu.MenuUtils;
import ru.torteza.gui.utils.menu.MenuVisitor;
import ru.torteza.provider.ProviderType;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.ServiceType;
import ru.torteza.system.util.PathUtils;

/**
 * Кофейный автомат терминала: он есть, если в меню есть продажа напитков; связь с контроллером
 * автомата и названия ингредиентов ($APP_HOME/resources/coffee/ingredients.properties).
 */
public class CoffeeMachineUtil {

    private static final Logger log = Logger.getLogger("pay");

    private CoffeeMachineUtil() {
    }

    /**
     * Если автомат есть, у CoffeeMachine появляется экземпляр по умолчанию.
     */
    public static synchronized boolean isCoffeeMachinePresent() {
        // A one-element array lets the anonymous visitor set the flag, because captured local
        // variables must be final.
        final boolean[] present = new boolean[1];
        try {
            MenuUtils.processMenu(new MenuVisitor() {
                public boolean visit(ServiceType type, ServiceType parent) {
                    return false;
                }

                public boolean visit(MenuItem item, ServiceType type) {
                    // Items without a service have no provider type and never set the flag.
                    ProviderType pt = item.getService() == null ? null : item.getService().getProviderType();
                    if (pt == ProviderType.NtsCoffeeProvider || pt == ProviderType.NtsCoffeeBonusProvider) {
                        present[0] = true;
                    }
                    return present[0];
                }
            });
        } catch (Exception ex) {
            // If the menu walk fails, the error is logged and the result reflects whatever was
            // found before the failure.
            log.error(ex, ex);
        }
        // The default instance is created only when absent, so repeated calls keep the existing
        // one.
        if (present[0] && CoffeeMachine.getDefaultInstance() == null) {
            CoffeeMachine.setDefaultInstance(new CoffeeMachine());
        }
        return present[0];
    }

    public static Properties getIngredients() {
        Properties p = new Properties();
        File f = new File(PathUtils.getAppHome() + "/resources/coffee/ingredients.properties");
        // A missing file gives empty Properties, and a load error gives whatever was read before
        // it; neither returns null.
        if (f.isFile()) {
            Reader r = null;
            try {
                r = new InputStreamReader(new FileInputStream(f), "utf-8");
                p.load(r);
            } catch (Exception ex) {
                log.error(ex, ex);
            } finally {
                IOUtils.closeQuietly(r);
            }
        }
        return p;
    }
}

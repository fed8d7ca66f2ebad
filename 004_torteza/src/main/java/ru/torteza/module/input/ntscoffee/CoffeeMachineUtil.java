package ru.torteza.module.input.ntscoffee;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

import coffee.machine.api.CoffeeMachine;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.system.util.PathUtils;

/**
 * Кофейный автомат терминала: наличие (настройка Coffee.machine.present), связь с контроллером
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
        boolean present = AppDefaults.getInstance().getBooleanProperty("Coffee.machine.present", false);
        if (present && CoffeeMachine.getDefaultInstance() == null) {
            CoffeeMachine.setDefaultInstance(new CoffeeMachine());
        }
        return present;
    }

    public static Properties getIngredients() {
        Properties p = new Properties();
        File f = new File(PathUtils.getAppHome() + "/resources/coffee/ingredients.properties");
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

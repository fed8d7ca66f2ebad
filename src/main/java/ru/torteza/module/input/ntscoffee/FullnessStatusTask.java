/*
 * Task that reads container fullness from the default coffee machine and prints it. execute runs
 * the query and returns either the map or the exception it caught. onResult prints a custom
 * document for a map and shows an error dialog otherwise, so the two methods are linked only
 * through that return value. getMessage supplies the localized waiting text.
 */
package ru.torteza.module.input.ntscoffee;

import i18n.B;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

import coffee.machine.api.CoffeeMachine;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.task.Task;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.hardware.device.print.CustomData;

/**
 * Печать заполненности контейнеров кофейного автомата (шаблон "coffee-fullness": контейнеры
 * "box.&lt;номер&gt;" с названием и остатком).
 */
public class FullnessStatusTask implements Task {

    private final ApplicationContext context;
    private final Locale locale;
    private final Logger log;

    public FullnessStatusTask(ApplicationContext context, Locale locale, Logger log) {
        this.context = context;
        this.locale = locale;
        this.log = log;
    }

    public String getMessage() {
        return B.get("Module.input.coffee.request.wait", locale);
    }

    public Object execute() {
        try {
            return CoffeeMachine.getDefaultInstance().getFullnessContainers();
        } catch (Exception ex) {
            log.error(ex, ex);
            // The exception is returned rather than thrown, so onResult receives a non-Map and
            // shows the connection error.
            return ex;
        }
    }

    @SuppressWarnings("unchecked")
    public void onResult(Object result) {
        if (result instanceof Map) {
            CustomData doc = new CustomData();
            doc.setTemplate("coffee-fullness");
            doc.setCustomData(new HashMap<String, Object>());
            for (Map.Entry<Integer, Double> e : ((Map<Integer, Double>) result).entrySet()) {
                // Container keys from the machine start at 0 and are shifted by one. Example:
                // entry 0 with 75.5 and box name "Milk" becomes box.1 = "Milk: 75.5", and with no
                // name it becomes box.1 = "1: 75.5".
                String name = CoffeeHelper.getBoxName(e.getKey() + 1);
                doc.getCustomData().put("box." + (e.getKey() + 1), (name == null ? "" + (e.getKey() + 1) : name)
                        + ": " + e.getValue());
            }
            log.info("Coffee fullness: " + doc.getCustomData());
            context.getPrinterQueue().printCustomDocument(doc);
        } else {
            // Any non-Map result, including an exception or null, leads to this error dialog.
            context.showDialog(ComponentFactory.getInstance().createDialog(DialogType.Error,
                    B.get("Module.input.coffee.message.error.connection", locale), 15, DC.cases(1, locale), UserCase.Ok));
        }
    }
}

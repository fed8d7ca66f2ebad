/*
 * Collects every menu item whose service's barcode pattern matches the scanned string, across the
 * whole menu.
 */
package ru.torteza.gui.utils.menu;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.PatternSyntaxException;

import org.apache.log4j.Logger;

import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.ServiceType;

/**
 * Пункты меню, чей штрих-код подходит к считанному: у услуги свойство "barcode" - регулярное
 * выражение, которому соответствует вся строка.
 */
public class MenuByBarcodeVisitor implements MenuVisitor {

    public static final String PROPERTY = "barcode";

    private final String data;
    private final List<MenuItem> items = new ArrayList<MenuItem>();

    public MenuByBarcodeVisitor(String data) {
        this.data = data;
    }

    public boolean visit(ServiceType type, ServiceType parent) {
        return false;
    }

    /**
     * Always returns false, so the walk covers all groups. An item met again in another group is
     * added only once.
     */
    public boolean visit(MenuItem item, ServiceType type) {
        if (data == null || item.getService() == null || item.getService().getProperties() == null) {
            return false;
        }
        String regex = item.getService().getProperties().get(PROPERTY);
        if (regex != null && !items.contains(item)) {
            try {
                // String.matches compiles the pattern on each call and needs the whole string to
                // match. Example: regex 46\d{11} takes 4612345678901 but not 461234567890123.
                if (data.matches(regex)) {
                    items.add(item);
                }
            } catch (PatternSyntaxException ex) {
                // A bad pattern is logged with the service id and skipped, and the walk goes on.
                Logger.getLogger("barcode").error("Неверное выражение штрих-кода услуги " + item.getService().getId() + ": " + regex);
            }
        }
        return false;
    }

    public List<MenuItem> getItems() {
        return items;
    }
}

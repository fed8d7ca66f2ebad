/*
 * Collects, over the whole menu, each item whose service has a non-null value for the named
 * property.
 */
package ru.torteza.gui.utils.menu;

import java.util.ArrayList;
import java.util.List;

import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.ServiceType;

/**
 * Пункты меню, у услуги которых задано свойство с данным именем.
 */
public class MenuByPropertyVisitor implements MenuVisitor {

    private final String property;
    private final List<MenuItem> items = new ArrayList<MenuItem>();

    public MenuByPropertyVisitor(String property) {
        this.property = property;
    }

    public boolean visit(ServiceType type, ServiceType parent) {
        return false;
    }

    public boolean visit(MenuItem item, ServiceType type) {
        // Any value counts, even an empty one. contains uses equals, so an item in several groups
        // is listed once, and returning false keeps the walk going.
        if (item.getService() != null && item.getService().getProperties() != null
                && item.getService().getProperties().get(property) != null && !items.contains(item)) {
            items.add(item);
        }
        return false;
    }

    public List<MenuItem> getItems() {
        return items;
    }
}

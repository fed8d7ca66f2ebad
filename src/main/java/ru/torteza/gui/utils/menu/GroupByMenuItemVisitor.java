/*
 * Finds the group that holds the given item, judged by equals, and stops the walk there; groups
 * themselves never match.
 */
package ru.torteza.gui.utils.menu;

import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.ServiceType;

/**
 * Группа меню, в которой лежит данный пункт.
 */
public class GroupByMenuItemVisitor implements MenuVisitor {

    private final MenuItem menuItem;
    private ServiceType serviceType;

    public GroupByMenuItemVisitor(MenuItem menuItem) {
        this.menuItem = menuItem;
    }

    public boolean visit(ServiceType type, ServiceType parent) {
        return false;
    }

    public boolean visit(MenuItem item, ServiceType type) {
        // A null item never matches. If the item sits in several groups, the first in walk order
        // wins; otherwise getServiceType returns null.
        if (menuItem != null && menuItem.equals(item)) {
            serviceType = type;
            return true;
        }
        return false;
    }

    public ServiceType getServiceType() {
        return serviceType;
    }
}

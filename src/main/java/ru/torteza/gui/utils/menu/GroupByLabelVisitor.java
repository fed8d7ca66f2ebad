/*
 * Finds the first menu group, in MenuUtils walk order, whose label equals the given number; menu
 * items are ignored.
 */
package ru.torteza.gui.utils.menu;

import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.ServiceType;

/**
 * Группа меню с данной меткой (ServiceType.getLabel()).
 */
public class GroupByLabelVisitor implements MenuVisitor {

    private final int label;
    private ServiceType serviceType;

    public GroupByLabelVisitor(int label) {
        this.label = label;
    }

    public boolean visit(ServiceType type, ServiceType parent) {
        // Groups without a label never match. Returning true stops the walk at the first match,
        // and getServiceType stays null if nothing matched.
        if (type.getLabel() != null && type.getLabel() == label) {
            serviceType = type;
            return true;
        }
        return false;
    }

    public boolean visit(MenuItem item, ServiceType type) {
        return false;
    }

    public ServiceType getServiceType() {
        return serviceType;
    }
}

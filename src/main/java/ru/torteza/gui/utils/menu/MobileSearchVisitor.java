package ru.torteza.gui.utils.menu;

import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.Service;
import ru.torteza.reference.service.ServiceType;

/**
 * Пункт меню оператора связи по коду услуги (как его даёт определение оператора по номеру):
 * услуга с этим кодом, иначе услуга, у которой код есть среди дочерних услуг.
 */
public class MobileSearchVisitor implements MenuVisitor {

    private final int code;
    private MenuItem menuItem;
    private MenuItem childItem;

    public MobileSearchVisitor(int code) {
        this.code = code;
    }

    public boolean visit(ServiceType type, ServiceType parent) {
        return false;
    }

    public boolean visit(MenuItem item, ServiceType type) {
        Service s = item.getService();
        if (s == null) {
            return false;
        }
        if (s.getCode() == code) {
            menuItem = item;
            return true;
        }
        if (childItem == null && s.getChildServices() != null && s.getChildServices().contains(code)) {
            childItem = item;
        }
        return false;
    }

    public MenuItem getMenuItem() {
        return menuItem != null ? menuItem : childItem;
    }
}

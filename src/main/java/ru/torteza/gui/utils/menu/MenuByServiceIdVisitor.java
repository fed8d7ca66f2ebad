package ru.torteza.gui.utils.menu;

import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.Service;
import ru.torteza.reference.service.ServiceType;

/**
 * Пункт меню услуги с данным id. С childs, если такого пункта нет, годится пункт, у услуги
 * которого id есть среди дочерних услуг: отдаётся его копия с услугой, получившей этот id.
 */
public class MenuByServiceIdVisitor implements MenuVisitor {

    private final int serviceId;
    private final boolean childs;
    private MenuItem menuItem;
    private MenuItem childItem;

    public MenuByServiceIdVisitor(int serviceId) {
        this(serviceId, true);
    }

    public MenuByServiceIdVisitor(int serviceId, boolean childs) {
        this.serviceId = serviceId;
        this.childs = childs;
    }

    public boolean visit(ServiceType type, ServiceType parent) {
        return false;
    }

    public boolean visit(MenuItem item, ServiceType type) {
        Service s = item.getService();
        if (s == null) {
            return false;
        }
        if (s.getId() == serviceId) {
            menuItem = item;
            return true;
        }
        if (childs && childItem == null && s.getChildServices() != null && s.getChildServices().contains(serviceId)) {
            childItem = item;
        }
        return false;
    }

    /**
     * Найденный пункт или null.
     */
    public MenuItem getMenuItem() {
        if (menuItem != null || childItem == null) {
            return menuItem;
        }
        MenuItem mi = new MenuItem(childItem);
        Service s = new Service(childItem.getService());
        s.setId(serviceId);
        mi.setService(s);
        return mi;
    }
}

/*
 * Picks one menu item per service id from the given collection: the first one met in menu walk
 * order.
 */
package ru.torteza.gui.utils.menu;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.ServiceType;

/**
 * Пункты меню услуг из данного списка id, по одному на услугу, в порядке меню.
 */
public class PopularServiceVisitor implements MenuVisitor {

    private final Collection<Integer> ids;
    /**
     * Ids already taken. found.add returns false for a repeat, so a second item of the same
     * service is skipped.
     */
    private final Set<Integer> found = new LinkedHashSet<Integer>();
    private final Set<MenuItem> candidates = new LinkedHashSet<MenuItem>();

    public PopularServiceVisitor(Collection<Integer> ids) {
        this.ids = ids;
    }

    public boolean visit(ServiceType type, ServiceType parent) {
        return false;
    }

    public boolean visit(MenuItem item, ServiceType type) {
        if (ids != null && item.getService() != null) {
            int id = item.getService().getId();
            if (ids.contains(id) && found.add(id)) {
                candidates.add(item);
            }
        }
        return false;
    }

    /**
     * The order follows the menu, not ids. With ids [7, 3] and service 3 met first, the set holds
     * item 3 and then item 7. A null ids gives an empty set.
     */
    public Set<MenuItem> getCandidates() {
        return candidates;
    }
}

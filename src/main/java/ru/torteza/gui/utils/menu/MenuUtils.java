/*
 * Walks the reference menu depth first for a MenuVisitor: each group, then its items, then its
 * subgroups. The whole walk stops as soon as any visit returns true. For top groups A (items a1,
 * subgroup B with b1) and C, the order is A, a1, B, b1, C.
 */
package ru.torteza.gui.utils.menu;

import org.apache.log4j.Logger;

import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.menu.Menu;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.ServiceType;

/**
 * Обход меню справочника: все группы (и скрытые, и служебные "#") в глубину, в каждой сначала
 * её пункты, потом подгруппы.
 */
public class MenuUtils {

    private static final Logger log = Logger.getLogger("gui");

    /**
     * Обходит меню текущего справочника. Без справочника или меню обход пуст.
     */
    public static void processMenu(MenuVisitor visitor) {
        Menu menu = null;
        try {
            // A ReferenceException is only logged; menu stays null and the walk visits nothing.
            menu = ReferenceManager.getInstance().getMenu();
        } catch (ReferenceException ex) {
            log.error("Ошибка при получении справочников", ex);
        }
        processMenu(menu, visitor);
    }

    public static void processMenu(Menu menu, MenuVisitor visitor) {
        if (menu == null || menu.getTypes() == null) {
            return;
        }
        // Top-level groups are visited with a null parent.
        for (ServiceType st : menu.getTypes()) {
            if (process(st, null, visitor)) {
                return;
            }
        }
    }

    /**
     * Returns true when the visitor stopped the walk, so every caller up the recursion returns at
     * once. Null groups and null items are skipped.
     */
    private static boolean process(ServiceType type, ServiceType parent, MenuVisitor visitor) {
        if (type == null) {
            return false;
        }
        if (visitor.visit(type, parent)) {
            return true;
        }
        if (type.getMenuItems() != null) {
            for (MenuItem mi : type.getMenuItems()) {
                if (mi != null && visitor.visit(mi, type)) {
                    return true;
                }
            }
        }
        if (type.getTypes() != null) {
            for (ServiceType st : type.getTypes()) {
                if (process(st, type, visitor)) {
                    return true;
                }
            }
        }
        return false;
    }
}

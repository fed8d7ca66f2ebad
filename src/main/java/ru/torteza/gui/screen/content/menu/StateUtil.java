package ru.torteza.gui.screen.content.menu;

import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.menu.MenuItemState;

/**
 * Состояние пункта меню из состояний справочника.
 */
public class StateUtil {

    /**
     * Состояние услуги пункта; null, если его нет.
     */
    public static MenuItemState getState(MenuItem menuItem, MenuItemState[] states) {
        if (menuItem == null || menuItem.getService() == null || states == null) {
            return null;
        }
        for (MenuItemState mis : states) {
            if (mis != null && mis.getServiceId() == menuItem.getService().getId()) {
                return mis;
            }
        }
        return null;
    }
}

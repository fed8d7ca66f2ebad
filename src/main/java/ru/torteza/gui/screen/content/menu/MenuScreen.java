package ru.torteza.gui.screen.content.menu;

import ru.torteza.gui.screen.content.ContentScreen;
import ru.torteza.reference.service.ServiceType;

/**
 * Content screen showing a menu from MenuParams, reporting to MenuListener, navigable to root,
 * restored state or service type.
 */
public interface MenuScreen extends ContentScreen {
    void setMenu(MenuParams params);
    void toRootLayer();
    void setListener(MenuListener listener);
    void restore();
    void toServiceType(ServiceType serviceType);
}

package ru.torteza.gui.screen.menu;

import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.ServiceType;

/**
 * Told what the user chose on a layer of the menu screen.
 */
public interface MenuLayerListener {

    /**
     * Перейти к услуге с данным id.
     */
    public void onRedirect(int serviceId);

    /**
     * Выход на первый слой меню.
     */
    public void onExit();

    /**
     * Назад, к предыдущей группе.
     */
    public void onBack();

    /**
     * Выбран пункт меню (услуга).
     */
    public void onMenuItem(MenuItem item);

    /**
     * Выбрана группа меню.
     */
    public void onServiceType(ServiceType type);
}

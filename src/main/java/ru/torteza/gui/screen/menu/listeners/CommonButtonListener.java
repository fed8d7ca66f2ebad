package ru.torteza.gui.screen.menu.listeners;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Set;

import javax.swing.JComponent;

import org.apache.log4j.Logger;

import ru.torteza.gui.screen.menu.MenuLayerListener;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.ServiceType;

/**
 * Нажатие кнопки слоя меню: кнопка хранит свой пункт в client property "item" - пункт меню
 * (MenuItem) или группу (ServiceType); о выборе узнают все слушатели слоя.
 */
public class CommonButtonListener implements ActionListener {

    public static final String ITEM = "item";

    private final Set<MenuLayerListener> listeners;

    /**
     * Набор слушателей берётся по ссылке: добавленные в него позже тоже получат нажатия.
     */
    public CommonButtonListener(Set<MenuLayerListener> listeners) {
        this.listeners = listeners;
    }

    public void actionPerformed(ActionEvent e) {
        UserAction.getInstance().update();
        if (!(e.getSource() instanceof JComponent)) {
            return;
        }
        Object item = ((JComponent) e.getSource()).getClientProperty(ITEM);
        Logger.getLogger("gui").info("Нажата кнопка меню: " + item);
        for (MenuLayerListener l : new ArrayList<MenuLayerListener>(listeners)) {
            if (item instanceof MenuItem) {
                l.onMenuItem((MenuItem) item);
            } else if (item instanceof ServiceType) {
                l.onServiceType((ServiceType) item);
            }
        }
    }
}

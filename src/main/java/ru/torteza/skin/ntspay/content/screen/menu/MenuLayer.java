package ru.torteza.skin.ntspay.content.screen.menu;

import javax.swing.JPanel;

import ru.torteza.gui.screen.menu.LayerData;
import ru.torteza.gui.screen.menu.MenuLayerListener;

/**
 * Слой меню: главный экран или сетка услуг группы.
 */
public interface MenuLayer {

    public void initLayer(LayerData data);

    public void addListener(MenuLayerListener listener);

    public JPanel getPanel();
}

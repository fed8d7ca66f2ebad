/*
 * Contract for choice views: init receives the screen description, the init data and the items to
 * show, and getPanel returns the component to place on the screen.
 */
package ru.torteza.skin.ntspay.content.universal.selector;

import javax.swing.JPanel;

import ru.torteza.gui2.screen.ComboBoxItem;
import ru.torteza.gui2.screen.ScreenInit;
import ru.torteza.input.model.screen.description.ScreenDescription;

/**
 * Вид выбора значения поля-селектора; выбор уходит SelectorListener экрана.
 */
public interface Selector {

    public void init(ScreenDescription sd, ScreenInit si, ComboBoxItem[] items);

    public JPanel getPanel();
}

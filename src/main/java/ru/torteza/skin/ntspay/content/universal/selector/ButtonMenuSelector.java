/*
 * Keeps ButtonSelector's three-column button grid and swaps the default button picture for a
 * coffee-styled one; choices still go to the given listener.
 */
package ru.torteza.skin.ntspay.content.universal.selector;

import javax.swing.JButton;

import ru.torteza.gui2.screen.listener.SelectorListener;

/**
 * Меню напитков: выбор кнопкой в оформлении кофейного автомата.
 */
public class ButtonMenuSelector extends ButtonSelector {

    public ButtonMenuSelector(SelectorListener listener, JButton backButton, JButton nextButton) {
        super(listener, backButton, nextButton);
    }

    @Override
    protected String getButtonImage() {
        return "/buttons/service/operator_coffee.png";
    }
}

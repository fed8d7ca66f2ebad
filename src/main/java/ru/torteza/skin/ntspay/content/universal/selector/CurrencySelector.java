/*
 * Currency choice with the same button grid as ButtonSelector, except that the Next button stays
 * visible after each init and also fires the edit listener given at construction.
 */
package ru.torteza.skin.ntspay.content.universal.selector;

import java.awt.event.ActionListener;

import javax.swing.JButton;

import ru.torteza.gui2.screen.ComboBoxItem;
import ru.torteza.gui2.screen.ScreenInit;
import ru.torteza.gui2.screen.listener.SelectorListener;
import ru.torteza.input.model.screen.description.ScreenDescription;

/**
 * Выбор валюты кнопкой; кнопка "Далее" здесь действие Edit экрана (правка введённого).
 */
public class CurrencySelector extends ButtonSelector {

    public CurrencySelector(SelectorListener listener, JButton backButton, JButton nextButton, ActionListener edit) {
        super(listener, backButton, nextButton);
        // Added once at construction rather than in init, so repeated inits do not stack edit
        // listeners.
        nextButton.addActionListener(edit);
    }

    @Override
    public void init(ScreenDescription sd, ScreenInit si, ComboBoxItem[] items) {
        super.init(sd, si, items);
        nextButton.setVisible(true);
    }
}

/*
 * Builds the coffee machine tab: three buttons sharing one icon, placed in a three-column grid.
 * Their captions are filled in by init for a given locale. The class only lays out the buttons and
 * exposes them through getters, so their actions are attached elsewhere.
 */
package ru.torteza.module.input.admin.panels;

import i18n.B;

import java.awt.GridLayout;
import java.util.Locale;

import javax.swing.JPanel;

/**
 * Вкладка кофейного автомата: печать и правка заполненности, напиток для сервиса.
 */
public class CoffeMachinePanel {

    private JPanel panel = new JPanel();
    private LabeledClickButton printFullness;
    private LabeledClickButton updateFullness;
    private LabeledClickButton makeDrink;


    public CoffeMachinePanel() {
        // Zero rows lets the grid add rows as needed. With exactly three buttons, there is a
        // single row.
        JPanel buttons = new JPanel(new GridLayout(0, 3, 10, 10));
        printFullness = ButtonFactory.createStdButton("/icon/x48/coffee.png");
        buttons.add(printFullness);
        updateFullness = ButtonFactory.createStdButton("/icon/x48/coffee.png");
        buttons.add(updateFullness);
        makeDrink = ButtonFactory.createStdButton("/icon/x48/coffee.png");
        buttons.add(makeDrink);
        // The panel keeps its default FlowLayout, so the grid stays at its preferred size instead
        // of stretching to fill the tab.
        panel.add(buttons);
    }

    /**
     * Подписи кнопок на языке locale.
     */
    public void init(Locale locale) {
        // Captions stay empty until this runs. Calling it again with another locale relabels the
        // buttons.
        printFullness.getTitleLabel().setText(B.get("AdminPanel.coffeMachinePanel.printFullness.text", locale));
        updateFullness.getTitleLabel().setText(B.get("AdminPanel.coffeMachinePanel.updateFullness.text", locale));
        makeDrink.getTitleLabel().setText(B.get("AdminPanel.coffeMachinePanel.makeDrink.text", locale));
    }

    public JPanel getPanel() {
        return panel;
    }

    public LabeledClickButton getPrintFullness() {
        return printFullness;
    }

    public LabeledClickButton getUpdateFullness() {
        return updateFullness;
    }

    public LabeledClickButton getMakeDrink() {
        return makeDrink;
    }


}

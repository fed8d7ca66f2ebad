/*
 * Declares a panel's Swing widgets (panels, labels, combo box, buttons), an int count and a
 * CashDispenser reference, with no constructor or methods that build, lay out or wire them.
 */
package ru.torteza.module.input.admin.panels;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import ru.torteza.hdw.dev.cashdisp.CashDispenser;

public class HopperPanel {
    private JPanel panel, top,bottom;
    private JLabel titleBox,titleUnits,units, titleCount, count;
    private JComboBox box;
    private JButton prev,next, plus1,plus10,plus100, save,clear, incass;

    private int currentCount;
    private CashDispenser cd;
}

/*
 * Builds a seven-row, two-column form for receipt printer settings. It has four text fields for
 * margin, width, scroll and dispense, then three combo boxes for line spacing, font size and
 * encoding, each beside its localized caption. Nothing is filled or validated here; callers load
 * the combo boxes and read the values through the getters.
 */
package ru.torteza.configurator.panels.print;

import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import ru.torteza.configurator.elements.ComboBoxItem;
import ru.torteza.configurator.resources.B;

/**
 * Настройки чекового принтера: поля, ширина, прогон, выдача, интервал, шрифт, кодировка.
 */
public class PosPrinterPanel extends JPanel {

    private JTextField leftMarginField;
    private JTextField printWidthTextField;
    private JTextField scrollTextField;
    private JTextField dispenseTextField;
    private JComboBox<ComboBoxItem> lineSpanComboBox;
    private JComboBox<ComboBoxItem> fontSizeComboBox;
    private JComboBox<ComboBoxItem> encodingComboBox;

    public PosPrinterPanel() {
        initComponents();
    }

    public JTextField getLeftMarginField() {
        return leftMarginField;
    }

    public JTextField getPrintWidthTextField() {
        return printWidthTextField;
    }

    public JTextField getScrollTextField() {
        return scrollTextField;
    }

    public JTextField getDispenseTextField() {
        return dispenseTextField;
    }

    public JComboBox<ComboBoxItem> getLineSpanComboBox() {
        return lineSpanComboBox;
    }

    public JComboBox<ComboBoxItem> getFontSizeComboBox() {
        return fontSizeComboBox;
    }

    public JComboBox<ComboBoxItem> getEncodingComboBox() {
        return encodingComboBox;
    }

    private void initComponents() {
        Font font = new Font("Tahoma", Font.PLAIN, 15);
        setLayout(new GridLayout(0, 2, 5, 5));
        leftMarginField = new JTextField();
        printWidthTextField = new JTextField();
        scrollTextField = new JTextField();
        dispenseTextField = new JTextField();
        lineSpanComboBox = new JComboBox<ComboBoxItem>();
        fontSizeComboBox = new JComboBox<ComboBoxItem>();
        encodingComboBox = new JComboBox<ComboBoxItem>();
        // titles and fields need seven entries each, in the same order, because row i pairs
        // titles[i] with fields[i]. The loop is bounded by titles, so a shorter fields array
        // throws ArrayIndexOutOfBoundsException and a longer one leaves its tail out of the form.
        String[] titles = {B.get("PosPrinterPanel.left-margin"), B.get("PosPrinterPanel.width"), B.get("PosPrinterPanel.scroll"),
            B.get("PosPrinterPanel.dispense"), B.get("PosPrinterPanel.span"), B.get("PosPrinterPanel.font-size"), B.get("PosPrinterPanel.encoding")};
        JComponent[] fields = {leftMarginField, printWidthTextField, scrollTextField, dispenseTextField, lineSpanComboBox, fontSizeComboBox, encodingComboBox};
        // The caption goes in first and then the control, which keeps every caption in the left
        // column of the two-column GridLayout.
        for (int i = 0; i < titles.length; i++) {
            JLabel label = new JLabel(titles[i]);
            label.setFont(font);
            fields[i].setFont(font);
            add(label);
            add(fields[i]);
        }
    }
}

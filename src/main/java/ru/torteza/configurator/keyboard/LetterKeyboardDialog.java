/*
 * Shows an on-screen letter keyboard as a dialog: four rows of digits and lower-case Latin
 * letters, an optional row of punctuation, and Shift, backspace, cancel and OK buttons. Each key
 * appends its character to a read-only field while the text is shorter than the limit given to
 * init(), in upper case when the Shift toggle is selected. OK passes the text to the registered
 * listener, or just hides the dialog when no listener is set.
 */
package ru.torteza.configurator.keyboard;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import ru.torteza.configurator.utils.DialogUtils;
import ru.torteza.configurator.resources.B;

/**
 * Буквенная экранная клавиатура (латиница и цифры, Shift - заглавные). Дополнительные символы
 * видны, только если init() их запросил.
 */
public class LetterKeyboardDialog extends ScreenKeyboard
{

    /**
     * Each string is one row of keys, and a key is made for every character, in order.
     */
    private static final String[] ROWS = {"1234567890", "qwertyuiop", "asdfghjkl", "zxcvbnm"};
    private static final String EXT = "!@#$%^&*()-_=+.,";

    private KeyBoardListener keyBoardListener;
    private JLabel titleLabel;
    private JTextField valueTextField;
    private JToggleButton shiftButton;
    private JPanel extPanel;
    /**
     * This is zero until init() is called, and while it is zero the character keys add nothing.
     */
    private int maxLen;

    public LetterKeyboardDialog(Dialog parent, boolean modal)
    {
        super(parent, modal);
        initComponents();
        DialogUtils.setEscapeAction(this);
    }

    @Override
    public void setKeyBoardListener(KeyBoardListener keyBoardListener)
    {
        this.keyBoardListener = keyBoardListener;
    }

    @Override
    public void init(String value, int maxLen, boolean showExtSymbols, String title)
    {
        this.maxLen = maxLen;
        titleLabel.setText(title);
        valueTextField.setText(value == null ? "" : value);
        extPanel.setVisible(showExtSymbols);
    }

    private void initComponents()
    {
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setResizable(false);
        Font font = new Font("Tahoma", Font.PLAIN, 20);

        JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        JPanel top = new JPanel(new GridLayout(2, 1, 5, 5));
        titleLabel = new JLabel();
        titleLabel.setFont(new Font("Tahoma", Font.PLAIN, 15));
        valueTextField = new JTextField();
        valueTextField.setFont(font);
        valueTextField.setEditable(false);
        top.add(titleLabel);
        top.add(valueTextField);
        panel.add(top, BorderLayout.NORTH);

        // The grid has one row for each letter row plus one for the extra symbols, five rows in
        // all.
        JPanel keys = new JPanel(new GridLayout(ROWS.length + 1, 1, 5, 5));
        for (String row : ROWS)
        {
            // When a row count is set, GridLayout ignores the column count and uses one column per
            // key. The 9-key and 7-key rows therefore stretch their keys to fill the same width as
            // the 10-key row.
            JPanel r = new JPanel(new GridLayout(1, 10, 5, 5));
            for (char c : row.toCharArray())
            {
                r.add(createKey(c, font));
            }
            keys.add(r);
        }
        extPanel = new JPanel(new GridLayout(1, EXT.length(), 5, 5));
        for (char c : EXT.toCharArray())
        {
            extPanel.add(createKey(c, font));
        }
        keys.add(extPanel);
        panel.add(keys, BorderLayout.CENTER);

        JPanel buttons = new JPanel(new GridLayout(1, 4, 5, 5));
        // Shift is a toggle, not a one-shot modifier: it stays selected for every following key
        // until it is clicked again.
        shiftButton = new JToggleButton("Shift");
        shiftButton.setFont(new Font("Tahoma", Font.PLAIN, 15));
        shiftButton.setFocusable(false);
        JButton backspace = new JButton("<-");
        backspace.setFont(new Font("Tahoma", Font.PLAIN, 15));
        backspace.setFocusable(false);
        backspace.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                String text = valueTextField.getText();
                if (!text.isEmpty())
                {
                    valueTextField.setText(text.substring(0, text.length() - 1));
                }
            }
        });
        JButton exitButton = new JButton(B.get("dialog.cancel"));
        exitButton.setFont(new Font("Tahoma", Font.PLAIN, 15));
        DialogUtils.addCloseAction(exitButton, this);
        JButton saveButton = new JButton("OK");
        saveButton.setFont(new Font("Tahoma", Font.PLAIN, 15));
        saveButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // как в DigitalKeyboardDialog: при наличии слушателя диалог скрывает он
                if (keyBoardListener != null)
                {
                    keyBoardListener.onResult(valueTextField.getText());
                }
                else
                {
                    setVisible(false);
                }
            }
        });
        buttons.add(shiftButton);
        buttons.add(backspace);
        buttons.add(exitButton);
        buttons.add(saveButton);
        panel.add(buttons, BorderLayout.SOUTH);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(panel);
        // The preferred size is set before pack(), so pack() sizes the window to 800 by 400
        // instead of to the keys' own sizes.
        setPreferredSize(new Dimension(800, 400));
        pack();
    }

    private JButton createKey(final char symbol, Font font)
    {
        JButton b = new JButton(String.valueOf(symbol));
        b.setFont(font);
        b.setFocusable(false);
        b.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                if (valueTextField.getText().length() < maxLen)
                {
                    // Character.toUpperCase leaves digits and punctuation unchanged, so Shift
                    // affects only letters: with Shift on, "q" adds "Q" and "1" still adds "1".
                    char c = shiftButton.isSelected() ? Character.toUpperCase(symbol) : symbol;
                    valueTextField.setText(valueTextField.getText() + c);
                }
            }
        });
        return b;
    }
}

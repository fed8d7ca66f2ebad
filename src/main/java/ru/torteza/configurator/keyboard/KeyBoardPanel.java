/*
 * Builds an on-screen numeric keypad as a panel: a title and a read-only value field at the top, a
 * grid of keys in the middle, and cancel and OK buttons at the bottom. Each key button appends its
 * symbol to the field while the text is shorter than the limit set by init(). The panel attaches
 * no action to cancel or OK; the owner gets them through the getters and reads the result from the
 * value field.
 */
package ru.torteza.configurator.keyboard;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import ru.torteza.configurator.resources.B;

/**
 * Цифровая клавиатура: заголовок, поле значения, цифры, "стереть", "сохранить" и "выход".
 * Дополнительные символы ("." и "-") видны, только если init() их запросил.
 */
public class KeyBoardPanel extends JPanel
{

    private JLabel titleLabel;
    private JTextField valueTextField;
    private JButton saveButton;
    private JButton exitButton;
    private JButton[] extButtons;
    /**
     * This is zero until init() is called, and while it is zero no symbol key adds anything.
     */
    private int maxLen;

    public KeyBoardPanel()
    {
        initComponents();
    }

    /**
     * Call before each use. It sets the limit, the title and the starting text (null becomes
     * empty), and it shows or hides the "." and "-" keys. A starting value longer than maxLen is
     * kept as it is, and symbol keys then add nothing until it is shortened.
     */
    public void init(String value, int maxLen, boolean showExtSymbols, String title)
    {
        this.maxLen = maxLen;
        titleLabel.setText(title);
        valueTextField.setText(value == null ? "" : value);
        for (JButton b : extButtons)
        {
            b.setVisible(showExtSymbols);
        }
    }

    public JButton getExitButton()
    {
        return exitButton;
    }

    public JButton getSaveButton()
    {
        return saveButton;
    }

    public JTextField getValueTextField()
    {
        return valueTextField;
    }

    private void initComponents()
    {
        Font font = new Font("Tahoma", Font.PLAIN, 20);
        setLayout(new BorderLayout(5, 5));
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        JPanel top = new JPanel(new GridLayout(2, 1, 5, 5));
        titleLabel = new JLabel();
        titleLabel.setFont(new Font("Tahoma", Font.PLAIN, 15));
        valueTextField = new JTextField();
        valueTextField.setFont(font);
        // The field is not editable, so its text changes only through the key buttons or through
        // setText by the owner.
        valueTextField.setEditable(false);
        top.add(titleLabel);
        top.add(valueTextField);
        add(top, BorderLayout.NORTH);

        // The four-by-four grid holds exactly sixteen keys: ten digits, two extra symbols,
        // backspace and clear.
        JPanel keys = new JPanel(new GridLayout(4, 4, 5, 5));
        String[] digits = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0"};
        for (String d : digits)
        {
            keys.add(createKey(d, font));
        }
        extButtons = new JButton[] {createKey(".", font), createKey("-", font)};
        for (JButton b : extButtons)
        {
            keys.add(b);
        }
        JButton backspace = new JButton("<-");
        backspace.setFont(font);
        // The button is not focusable, so clicking it does not take focus away from the component
        // that has it.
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
        keys.add(backspace);
        JButton clear = new JButton("C");
        clear.setFont(font);
        clear.setFocusable(false);
        clear.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                valueTextField.setText("");
            }
        });
        keys.add(clear);
        add(keys, BorderLayout.CENTER);

        JPanel buttons = new JPanel(new GridLayout(1, 2, 5, 5));
        exitButton = new JButton(B.get("dialog.cancel"));
        exitButton.setFont(new Font("Tahoma", Font.PLAIN, 15));
        saveButton = new JButton("OK");
        saveButton.setFont(new Font("Tahoma", Font.PLAIN, 15));
        buttons.add(exitButton);
        buttons.add(saveButton);
        add(buttons, BorderLayout.SOUTH);
    }

    private JButton createKey(final String symbol, Font font)
    {
        JButton b = new JButton(symbol);
        b.setFont(font);
        b.setFocusable(false);
        b.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // The limit is checked before appending. With maxLen 3 and the text "12", one more
                // symbol fits and gives "123"; after that, clicks are ignored.
                if (valueTextField.getText().length() < maxLen)
                {
                    valueTextField.setText(valueTextField.getText() + symbol);
                }
            }
        });
        return b;
    }
}

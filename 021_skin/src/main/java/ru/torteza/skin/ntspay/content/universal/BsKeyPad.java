package ru.torteza.skin.ntspay.content.universal;

import info.clearthought.layout.TableLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import ru.torteza.gui.components.button.ClickButton;
import ru.torteza.gui.components.button.LabeledClickButton;
import ru.torteza.gui2.keyboard.GuiKeyboard;
import ru.torteza.gui2.keyboard.KeyboardListener;
import ru.torteza.input.model.field.text.Keyboard;
import ru.torteza.input.model.field.text.KeyboardType;
import ru.torteza.skin.ntspay.factory.BsButtonFactory;

/**
 * Экранная клавиатура скина: цифровая для KeyboardType.Digital (с дополнительной клавишей
 * клавиатуры поля), иначе буквенная. '<' - стереть последний знак.
 */
public class BsKeyPad implements GuiKeyboard {
    private static final String[] DIGITS = {"123", "456", "789", " 0<"};
    private static final String[] LETTERS = {"1234567890<", "ЙЦУКЕНГШЩЗХ", "ФЫВАПРОЛДЖЭ", "ЯЧСМИТЬБЮ.-", "@_ "};

    private JPanel panel;
    private List<KeyboardListener> listeners = new ArrayList<KeyboardListener>();
    private KeyListener keyListener = new KeyListener();

    public BsKeyPad() {
        panel = new JPanel();
        panel.setOpaque(false);
    }

    public void init(Keyboard keyboard) {
        String[] layout = LETTERS;
        boolean digital = keyboard != null && keyboard.getType() == KeyboardType.Digital;
        if (digital) {
            layout = DIGITS.clone();
            if (keyboard.getExtraKey() != 0) {
                layout[3] = keyboard.getExtraKey() + "0<";
            }
        }
        int cols = 0;
        for (String row : layout) {
            cols = Math.max(cols, row.length());
        }
        double[] c = new double[cols];
        double[] r = new double[layout.length];
        for (int i = 0; i < c.length; i++) {
            c[i] = TableLayout.FILL;
        }
        for (int i = 0; i < r.length; i++) {
            r[i] = TableLayout.FILL;
        }
        panel.removeAll();
        panel.setLayout(new TableLayout(c, r));
        for (int y = 0; y < layout.length; y++) {
            for (int x = 0; x < layout[y].length(); x++) {
                char ch = layout[y].charAt(x);
                if (ch == ' ' && digital) {
                    continue;
                }
                LabeledClickButton key = BsButtonFactory.createKey(ch == ' ' ? "___" : String.valueOf(ch));
                key.putClientProperty("key", ch);
                key.addActionListener(keyListener);
                panel.add(key, x + "," + y + ",c,c");
            }
        }
        panel.revalidate();
        panel.repaint();
    }

    public void addKeyboardListener(KeyboardListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public JPanel getPanel() {
        return panel;
    }

    private class KeyListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            char ch = (Character) ((ClickButton) e.getSource()).getClientProperty("key");
            for (KeyboardListener kl : listeners) {
                if (ch == '<') {
                    kl.pressBackspace();
                } else {
                    kl.pressKey(ch);
                }
            }
        }
    }
}

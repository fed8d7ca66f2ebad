/*
 * Implements the keyboard interface for the skin by passing every call to a StandartLetterKeyboard
 * built with a skin key factory, a set loader and a DigitalPad. init, listener registration and
 * the panel all go through letters, which is given digits as a collaborator. The nested DigitalPad
 * builds a three-by-four grid of digit keys and forwards presses to its own listeners.
 */
package ru.torteza.skin.ntspay.content.universal;

import info.clearthought.layout.TableLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import ru.torteza.gui.components.button.ClickButton;
import ru.torteza.gui.components.button.LabeledClickButton;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.gui2.keyboard.GuiKeyboard;
import ru.torteza.gui2.keyboard.KeyboardListener;
import ru.torteza.gui2.keyboard.letter.StandartKeyFactory;
import ru.torteza.gui2.keyboard.letter.StandartLetterKeyboard;
import ru.torteza.gui2.keyboard.loader.SetLoader;
import ru.torteza.input.model.field.text.Keyboard;
import ru.torteza.skin.ntspay.bundle.bb;
import ru.torteza.skin.ntspay.factory.BsButtonFactory;

/**
 * Экранная клавиатура скина: для KeyboardType.Digital - цифровая (с дополнительной клавишей
 * клавиатуры поля), иначе буквенная StandartLetterKeyboard с наборами символов, которые называет
 * клавиатура поля (например "en", "symb"; без них - все наборы), регистром и его переключением.
 * '<' - стереть последний знак.
 */
public class BsKeyPad implements GuiKeyboard {
    /**
     * Each string is one pad row and each char one column. A space leaves its cell empty and '<'
     * is backspace; the bottom-left space may be replaced by the field's extra key.
     */
    private static final String[] DIGITS = {"123", "456", "789", " 0<"};

    private DigitalPad digits = new DigitalPad();
    /**
     * digits must be declared before letters, because field initializers run in order and letters
     * receives the digits reference.
     */
    private StandartLetterKeyboard letters = new StandartLetterKeyboard(new KeyFactory(), new SetLoader(), digits);

    public void init(Keyboard keyboard) {
        letters.init(keyboard);
    }

    public void addKeyboardListener(KeyboardListener listener) {
        letters.addKeyboardListener(listener);
    }

    public JPanel getPanel() {
        return letters.getPanel();
    }

    /**
     * Клавиши буквенной клавиатуры в облике скина.
     */
    private static class KeyFactory implements StandartKeyFactory {
        /**
         * row and col are not used; every letter key starts with an empty caption.
         */
        public ClickButton createKey(int row, int col) {
            return BsButtonFactory.createKey("");
        }

        public ClickButton createBackspace() {
            return BsButtonFactory.createKey("<");
        }

        public ClickButton createEnter() {
            return BsButtonFactory.createKey(bb.getString("button.ok"));
        }

        /**
         * The three set switch keys also start without text.
         */
        public LabeledClickButton createSet1() {
            return BsButtonFactory.createKey("");
        }

        public LabeledClickButton createSet2() {
            return BsButtonFactory.createKey("");
        }

        public LabeledClickButton createSet3() {
            return BsButtonFactory.createKey("");
        }

        public LabeledClickButton createSpace() {
            return BsButtonFactory.createKey("___");
        }

        public LabeledClickButton createCaps() {
            return BsButtonFactory.createKey("Aa");
        }
    }

    /**
     * Цифровая клавиатура.
     */
    private static class DigitalPad implements GuiKeyboard, ActionListener {
        private JPanel panel = new JPanel();
        private List<KeyboardListener> listeners = new ArrayList<KeyboardListener>();

        DigitalPad() {
            panel.setOpaque(false);
        }

        public void init(Keyboard keyboard) {
            // The clone leaves the shared DIGITS array unchanged when the last row is replaced. An
            // extra key of zero means none; '.' gives the row ".0<" with '.' in column 0.
            String[] layout = DIGITS.clone();
            if (keyboard.getExtraKey() != 0) {
                layout[3] = keyboard.getExtraKey() + "0<";
            }
            double[] c = {TableLayout.FILL, TableLayout.FILL, TableLayout.FILL};
            double[] r = {TableLayout.FILL, TableLayout.FILL, TableLayout.FILL, TableLayout.FILL};
            // Removing the old keys before laying out again lets init run repeatedly without
            // duplicating buttons.
            panel.removeAll();
            panel.setLayout(new TableLayout(c, r));
            for (int y = 0; y < layout.length; y++) {
                for (int x = 0; x < layout[y].length(); x++) {
                    char ch = layout[y].charAt(x);
                    if (ch == ' ') {
                        continue;
                    }
                    LabeledClickButton key = BsButtonFactory.createKey(String.valueOf(ch));
                    // The character is stored on the button (boxed to Character) so one shared
                    // listener can tell the keys apart.
                    key.putClientProperty("key", ch);
                    key.addActionListener(this);
                    panel.add(key, x + "," + y + ",c,c");
                }
            }
            panel.revalidate();
            panel.repaint();
        }

        public void addKeyboardListener(KeyboardListener listener) {
            // Null listeners are not added, so the dispatch loop never meets one.
            if (listener != null) {
                listeners.add(listener);
            }
        }

        public JPanel getPanel() {
            return panel;
        }

        public void actionPerformed(ActionEvent e) {
            // UserAction is updated on every key press before any listener is told.
            UserAction.getInstance().update();
            char ch = (Character) ((ClickButton) e.getSource()).getClientProperty("key");
            // Each registered listener receives the press in registration order: '<' maps to
            // pressBackspace and any other character to pressKey.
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

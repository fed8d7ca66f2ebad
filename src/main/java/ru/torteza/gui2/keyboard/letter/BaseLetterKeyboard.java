/*
 * Drives a letter keyboard whose keys are laid out by a subclass. init shows either the digital
 * card or the letter card and picks the sets, the case and the first set; showSet writes that
 * set's characters onto the letter keys. Every key reports to one LocalActionListener. It records
 * the touch in UserAction, turns presses into KeyboardListener calls, and handles caps and set
 * switching itself by calling showSet again.
 */
package ru.torteza.gui2.keyboard.letter;

import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JPanel;

import ru.torteza.gui.components.button.ClickButton;
import ru.torteza.gui.components.button.LabeledClickButton;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.gui2.keyboard.GuiKeyboard;
import ru.torteza.gui2.keyboard.KeyboardListener;
import ru.torteza.gui2.keyboard.loader.SetLoader;
import ru.torteza.input.model.field.text.Keyboard;
import ru.torteza.input.model.field.text.KeyboardCase;
import ru.torteza.input.model.field.text.KeyboardType;

/**
 * Общее буквенных клавиатур: клавиши управления, наборы символов (до трёх, клавиши set1..set3),
 * регистр (caps) и цифровая клавиатура вместо букв для цифровых полей. Раскладку клавиш в main и
 * массив letters строит наследник; символы набора раздаются по letters строка за строкой.
 * Backspace наследник подключает к actionListener сам, там где ставит его на панель.
 */
public abstract class BaseLetterKeyboard implements GuiKeyboard {

    private static final String LETTERS = "letters";
    private static final String DIGITAL = "digital";
    private static final List<String> DEFAULT_SETS = Arrays.asList("ru", "en", "symb");

    protected JPanel main;
    /**
     * Filled by the subclass, rows in display order; showSet does nothing while it is null.
     */
    protected ClickButton[][] letters;
    /**
     * The constructor attaches it only to the control keys other than backspace. Letter keys must
     * be attached by the subclass for their presses to arrive.
     */
    protected ActionListener actionListener;
    protected ClickButton backspace;
    protected ClickButton enter;
    protected LabeledClickButton caps;
    protected LabeledClickButton space;
    protected LabeledClickButton set1;
    protected LabeledClickButton set2;
    protected LabeledClickButton set3;

    private final JPanel root;
    private final CardLayout cards;
    private final SetLoader setLoader;
    private final GuiKeyboard digitalKeyboard;
    private final Set<KeyboardListener> listeners = new LinkedHashSet<KeyboardListener>();

    private List<String> sets = DEFAULT_SETS;
    private String currentSet;
    /**
     * Current case: caps flips it, and init resets it from the field's keyboard.
     */
    private boolean upper;
    private boolean caseSwitch = true;

    public BaseLetterKeyboard(StandartKeyFactory factory, SetLoader setLoader, GuiKeyboard digitalKeyboard) {
        if (factory == null) throw new IllegalArgumentException("Нуждаюсь в StandartKeyFactory");
        if (setLoader == null) throw new IllegalArgumentException("Нуждаюсь в SetLoader");
        this.setLoader = setLoader;
        this.digitalKeyboard = digitalKeyboard;

        main = new JPanel();
        main.setOpaque(false);
        cards = new CardLayout();
        root = new JPanel(cards);
        root.setOpaque(false);
        root.add(main, LETTERS);
        if (digitalKeyboard != null) {
            root.add(digitalKeyboard.getPanel(), DIGITAL);
        }

        actionListener = new LocalActionListener();
        backspace = factory.createBackspace();
        enter = factory.createEnter();
        caps = factory.createCaps();
        space = factory.createSpace();
        set1 = factory.createSet1();
        set2 = factory.createSet2();
        set3 = factory.createSet3();

        enter.addActionListener(actionListener);
        space.addActionListener(actionListener);
        caps.addActionListener(actionListener);
        set1.addActionListener(actionListener);
        set2.addActionListener(actionListener);
        set3.addActionListener(actionListener);
    }

    public void init(Keyboard keyboard) {
        // Digital fields switch to the other keyboard and return, leaving the letter state as it
        // was. Without a digital keyboard they get the letter card.
        if (keyboard != null && keyboard.getType() == KeyboardType.Digital && digitalKeyboard != null) {
            digitalKeyboard.init(keyboard);
            cards.show(root, DIGITAL);
            return;
        }
        cards.show(root, LETTERS);
        // A null keyboard or an empty set list falls back to ru, en and symb, with upper case off
        // and caps shown.
        sets = keyboard == null || keyboard.getSets() == null || keyboard.getSets().isEmpty() ? DEFAULT_SETS : keyboard.getSets();
        upper = keyboard != null && keyboard.getKeyboardCase() == KeyboardCase.Upper;
        caseSwitch = keyboard == null || keyboard.isCaseSwitch();
        caps.setVisible(caseSwitch);

        LabeledClickButton[] setKeys = {set1, set2, set3};
        for (int i = 0; i < setKeys.length; i++) {
            // Set keys appear only when there are two or more sets, and only the first three sets
            // get one. Example: sets [ru, en] show set1 and set2 and hide set3; a single set hides
            // all three.
            if (i < sets.size() && sets.size() > 1) {
                setKeys[i].getJLabel().setText(setLoader.getTitle(sets.get(i)));
                setKeys[i].putClientProperty("set", sets.get(i));
                setKeys[i].setVisible(true);
            } else {
                setKeys[i].setVisible(false);
            }
        }
        // The field's default set is used only if it is one of the sets; otherwise the first set
        // is used.
        String first = keyboard != null && keyboard.getDefaultSet() != null && sets.contains(keyboard.getDefaultSet())
                ? keyboard.getDefaultSet() : sets.get(0);
        showSet(first);
    }

    /**
     * Раздаёт символы набора по клавишам; лишние клавиши скрываются.
     */
    protected void showSet(String name) {
        currentSet = name;
        // An unknown set gives no characters, which hides every letter key.
        String chars = setLoader.getSet(name);
        if (chars == null) chars = "";
        if (letters == null) return;
        // n counts keys across the rows, so the row lengths decide where each character lands.
        // With rows of 11, 11 and 9 keys, a set of 26 hides the last 5 keys, and a set of 33 drops
        // its last 2 characters.
        int n = 0;
        for (ClickButton[] row : letters) {
            for (ClickButton key : row) {
                if (n < chars.length()) {
                    char c = chars.charAt(n);
                    c = upper ? Character.toUpperCase(c) : Character.toLowerCase(c);
                    key.putClientProperty("key", Character.valueOf(c));
                    setText(key, String.valueOf(c));
                    key.setVisible(true);
                } else {
                    // Clearing the key stops a hidden button from sending a stale character.
                    key.putClientProperty("key", null);
                    key.setVisible(false);
                }
                n++;
            }
        }
    }

    private static void setText(AbstractButton b, String text) {
        if (b instanceof LabeledClickButton) {
            ((LabeledClickButton) b).getJLabel().setText(text);
        } else {
            b.setText(text);
        }
    }

    public void addKeyboardListener(KeyboardListener listener) {
        if (listener == null) return;
        // The LinkedHashSet ignores a repeated listener and keeps the calling order. The listener
        // also goes to the digital keyboard, so both cards feed it.
        listeners.add(listener);
        if (digitalKeyboard != null) {
            digitalKeyboard.addKeyboardListener(listener);
        }
    }

    public JPanel getPanel() {
        return root;
    }

    private class LocalActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // Each press counts as user activity, which delays dialogs that wait on
            // isUseUserAction.
            UserAction.getInstance().update();
            Object src = e.getSource();
            // A copy, so a listener added while a key is being handled does not disturb this loop.
            List<KeyboardListener> ls = new ArrayList<KeyboardListener>(listeners);
            // Control keys are matched by identity before the generic branch, which would take
            // them too.
            if (src == backspace) {
                for (KeyboardListener l : ls) l.pressBackspace();
            } else if (src == enter) {
                for (KeyboardListener l : ls) l.pressEnter();
            } else if (src == space) {
                for (KeyboardListener l : ls) l.pressKey(' ');
            } else if (src == caps) {
                upper = !upper;
                showSet(currentSet);
            } else if (src == set1 || src == set2 || src == set3) {
                Object set = ((AbstractButton) src).getClientProperty("set");
                if (set != null) showSet((String) set);
            } else if (src instanceof AbstractButton) {
                // Only a Character counts; a hidden or unfilled key holds null and sends nothing.
                Object key = ((AbstractButton) src).getClientProperty("key");
                if (key instanceof Character) {
                    for (KeyboardListener l : ls) l.pressKey((Character) key);
                }
            }
        }
    }
}

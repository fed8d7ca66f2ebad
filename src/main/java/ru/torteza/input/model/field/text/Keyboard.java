/*
 * Describes the on-screen keyboard attached to an input field as a set of final values. The three
 * public constructors all call one private constructor that fills every field, and each one
 * supplies defaults for the values it leaves out.
 */
package ru.torteza.input.model.field.text;

import java.io.Serializable;
import java.util.List;

/**
 * Описание экранной клавиатуры поля: вид, наборы символов (например "en", "symb"), регистр,
 * можно ли менять регистр, набор, показанный первым, и дополнительная клавиша цифровой
 * клавиатуры (например '.').
 */
public class Keyboard implements Serializable {

    public static final long serialVersionUID = 0L;

    private final KeyboardType type;
    private final List<String> sets;
    private final KeyboardCase keyboardCase;
    private final boolean caseSwitch;
    private final String defaultSet;
    private final char extraKey;

    public Keyboard(KeyboardType type) {
        // The type-only form uses no sets, lower case, no case switch, no default set, and extra
        // key 0, which means there is no extra key.
        this(type, null, KeyboardCase.Lower, false, null, (char) 0);
    }

    /**
     * For a keyboard that needs one extra key: Keyboard(KeyboardType.Digital, '.') adds a '.' key.
     * Case is fixed to Lower, and case switching is off.
     */
    public Keyboard(KeyboardType type, char extraKey) {
        this(type, null, KeyboardCase.Lower, false, null, extraKey);
    }

    public Keyboard(KeyboardType type, List<String> sets, KeyboardCase keyboardCase, boolean caseSwitch,
            String defaultSet) {
        // The full form for letter keyboards. It always sets the extra key to 0.
        this(type, sets, keyboardCase, caseSwitch, defaultSet, (char) 0);
    }

    private Keyboard(KeyboardType type, List<String> sets, KeyboardCase keyboardCase, boolean caseSwitch,
            String defaultSet, char extraKey) {
        this.type = type;
        // The list is kept as passed, not copied, so the caller can still change it.
        this.sets = sets;
        this.keyboardCase = keyboardCase;
        this.caseSwitch = caseSwitch;
        this.defaultSet = defaultSet;
        this.extraKey = extraKey;
    }

    public KeyboardType getType() {
        return type;
    }

    public List<String> getSets() {
        return sets;
    }

    public KeyboardCase getKeyboardCase() {
        return keyboardCase;
    }

    public boolean isCaseSwitch() {
        return caseSwitch;
    }

    public String getDefaultSet() {
        return defaultSet;
    }

    /**
     * 0 - дополнительной клавиши нет.
     */
    public char getExtraKey() {
        return extraKey;
    }

    @Override
    public String toString() {
        // Leaves out caseSwitch, defaultSet and extraKey.
        return "Keyboard{type=" + type + ", sets=" + sets + ", case=" + keyboardCase + '}';
    }
}

/*
 * The static block registers button sets by number through set. cases looks a set up, falls back
 * to set 1, and turns each pair of case and word into a DisplayedUserCase with a localized
 * caption. The buttons keep the order they were given to set.
 */
package ru.torteza.gui.screen.popup.dialog;

import i18n.B;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Наборы кнопок диалогов. Номер набора выбирает кнопки (случай и подпись); подписи берутся из
 * сообщений "DC.button.&lt;слово&gt;" на языке locale и, если переданы args, форматируются с ними
 * (MessageFormat). Неизвестный номер даёт одну кнопку Ok.
 */
public class DC {

    private static final Logger log = Logger.getLogger("gui");

    /**
     * Each value is an array of two-element rows: row[0] is the UserCase and row[1] is the message
     * key suffix.
     */
    private static final Map<Integer, Object[][]> SETS = new HashMap<Integer, Object[][]>();

    /**
     * Arguments alternate case and word, and pairs.length / 2 drops an odd trailing element.
     * set(2, ok, "ok", cancel, "cancel") gives two rows. Registering an id again replaces the
     * earlier set.
     */
    private static void set(int id, Object... pairs) {
        Object[][] set = new Object[pairs.length / 2][];
        for (int i = 0; i < set.length; i++) {
            set[i] = new Object[]{pairs[i * 2], pairs[i * 2 + 1]};
        }
        SETS.put(id, set);
    }

    static {
        UserCase ok = UserCase.Ok;
        UserCase cancel = UserCase.Cancel;
        set(1, ok, "ok");
        set(2, ok, "ok", cancel, "cancel");
        set(3, ok, "repeat", cancel, "exit");
        set(4, ok, "pay");
        set(5, ok, "yes", cancel, "no");
        set(6, ok, "continue", cancel, "fix");
        set(7, ok, "admin", cancel, "skip");
        set(8, ok, "close");
        set(9, ok, "yes", cancel, "no");
        set(12, ok, "continue", cancel, "cancel");
        set(13, ok, "print", cancel, "noprint");
        set(14, ok, "yes", cancel, "no");
        set(15, ok, "service", cancel, "pin");
        set(16, ok, "top", cancel, "bottom");
        set(17, ok, "fix", cancel, "cancel");
        set(18, ok, "cash", cancel, "pin");
        set(19, ok, "cash", cancel, "service");
        set(23, cancel, "fix", ok, "continue");
        set(24, ok, "yes", cancel, "no");
        set(25, ok, "save", cancel, "pin");
        set(26, ok, "save", cancel, "service");
        set(27, ok, "save", cancel, "cash");
        set(29, ok, "ok", cancel, "menu");
        set(30, ok, "mobile", cancel, "pin");
        set(31, ok, "mobile", cancel, "cash");
        set(32, ok, "mobile", cancel, "service");
        set(33, ok, "mobile", cancel, "save");
        set(34, ok, "ok", cancel, "refer");
    }

    public static DisplayedUserCase[] cases(int id) {
        // A null locale is handed to B.get as is.
        return cases(id, null);
    }

    public static DisplayedUserCase[] cases(int id, Locale locale) {
        // The (Object[]) cast makes args itself null, not an array holding one null, so no
        // formatting happens.
        return cases(id, locale, (Object[]) null);
    }

    public static DisplayedUserCase[] cases(int id, Locale locale, Object... args) {
        Object[][] set = SETS.get(id);
        if (set == null) {
            log.warn("Неизвестный набор кнопок диалога: " + id);
            set = SETS.get(1);
        }
        DisplayedUserCase[] res = new DisplayedUserCase[set.length];
        for (int i = 0; i < set.length; i++) {
            String text = B.get("DC.button." + set[i][1], locale);
            // Captions are formatted only when arguments are given, so a caption without args
            // keeps any braces or apostrophes literally. cases(4, locale, "100") formats the
            // "DC.button.pay" caption with {0} = "100".
            if (args != null && args.length > 0) {
                text = MessageFormat.format(text, args);
            }
            // Order follows set: in set 23, Cancel ("fix") comes before Ok ("continue").
            res[i] = new DisplayedUserCase((UserCase) set[i][0], text);
        }
        return res;
    }
}

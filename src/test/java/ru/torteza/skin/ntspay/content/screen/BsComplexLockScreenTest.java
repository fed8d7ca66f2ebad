/*
 * Loads the skin and checks that the lock screen built by ComponentFactory shows the message for
 * its error code. The first case has a dealer without a support phone and code 2, and looks for
 * the plain Gui.lock.2 text. The second gives the dealer a phone and code 5, and looks for
 * Gui.lock.support.5 with the phone filled in. hasLabel searches the panel's component tree for a
 * JLabel whose text contains the expected string.
 */
package ru.torteza.skin.ntspay.content.screen;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.text.MessageFormat;
import java.util.Locale;

import javax.swing.JLabel;

import org.junit.BeforeClass;
import org.junit.Test;

import i18n.B;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.lock.LockScreen;
import ru.torteza.gui2.screen.custom.ComplexLockScreen;
import ru.torteza.gui2.screen.custom.LockScreenInit;
import ru.torteza.reference.point.Dealer;
import ru.torteza.reference.point.Point;

/**
 * Экран блокировки показывает текст своего кода ошибки, с телефоном поддержки дилера, когда он
 * есть.
 */
public class BsComplexLockScreenTest {

    @BeforeClass
    public static void skin() throws Exception {
        System.setProperty("app.home", "home");
        // An existing terminal.dir is kept; only when it is unset does the system temp directory
        // take its place.
        if (System.getProperty("terminal.dir") == null) {
            System.setProperty("terminal.dir", System.getProperty("java.io.tmpdir"));
        }
        B.message = new File("home/resources/i18n");
        // Class.forName with one argument initialises the class, running its static initialisers
        // before any test.
        Class.forName("ru.torteza.skin.SkinLoader");
    }

    @Test
    public void showsTextForErrorCode() {
        ComplexLockScreen cls = ComponentFactory.getInstance().createLockScreen();
        Point p = new Point(1, "Точка", "Адрес");
        Locale l = Locale.getDefault();

        LockScreen ls = cls.init(new LockScreenInit(l, new Dealer("Дилер", "", "", "", ""), p, "2"));
        String text = B.get("Gui.lock.2", l);
        // The text itself is the failure message, so a failing run shows what B.get returned.
        assertTrue(text, !text.startsWith("message, id="));
        assertTrue(hasLabel(ls.getPanel(), text));

        ls = cls.init(new LockScreenInit(l, new Dealer("Дилер", "", "", "8-800-100-00-00", ""), p, "5"));
        // The phone is the dealer's fourth constructor argument, and MessageFormat puts it into
        // the message's first placeholder.
        assertTrue(hasLabel(ls.getPanel(), MessageFormat.format(B.get("Gui.lock.support.5", l), "8-800-100-00-00")));
    }

    private static boolean hasLabel(Container c, String text) {
        for (Component child : c.getComponents()) {
            // Uses contains, not equals, so a label with more text around the message still
            // counts.
            if (child instanceof JLabel && ((JLabel) child).getText() != null && ((JLabel) child).getText().contains(text)) {
                return true;
            }
            // JLabel is also a Container, so the search descends into labels as well; an empty
            // container gives false.
            if (child instanceof Container && hasLabel((Container) child, text)) {
                return true;
            }
        }
        return false;
    }
}

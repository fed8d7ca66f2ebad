/*
 * Creates the skin's shell and an Info dialog with two choices through ComponentFactory, shows the
 * dialog on the shell and clicks 'Нет' on the event thread. It then checks that the listener saw
 * exactly one close, with UserCase.Cancel. Setup matches the other skin tests: system properties
 * and the i18n folder come first, then SkinLoader is loaded.
 */
package ru.torteza.skin.ntspay.popup.panel;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import ru.torteza.gui.components.button.LabeledClickButton;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.DisplayedUserCase;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.screen.shell.Shell;

/**
 * Диалог скина отдаёт слушателю вариант нажатой кнопки.
 */
public class BsDialogPanelTest {

    @BeforeClass
    public static void skin() throws Exception {
        System.setProperty("app.home", "home");
        if (System.getProperty("terminal.dir") == null) {
            System.setProperty("terminal.dir", System.getProperty("java.io.tmpdir"));
        }
        i18n.B.message = new File("home/resources/i18n");
        Class.forName("ru.torteza.skin.SkinLoader");
    }

    @Test
    public void returnsChosenCase() throws Exception {
        final Shell shell = ComponentFactory.getInstance().createShell();
        // Captions map to cases, 'Да' to Ok and 'Нет' to Cancel; Ok is the last argument, so a
        // result that fell back to Ok would fail the Cancel check.
        final DialogScreen ds = ComponentFactory.getInstance().createDialog(DialogType.Info, "Печатать чек?", 30,
                new DisplayedUserCase[]{new DisplayedUserCase(UserCase.Ok, "Да"), new DisplayedUserCase(UserCase.Cancel, "Нет")},
                UserCase.Ok);
        final List<UserCase> closed = new ArrayList<UserCase>();
        ds.addListener(new DialogListener() {
            public void dialogClosed(UserCase userCase) {
                closed.add(userCase);
            }
        });
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // show and the click run in one event-thread task, so the dialog's panel is built
                // before find looks into it.
                ds.show(shell);
                find(ds.getPanel(), "Нет").doClick();
            }
        });
        // Exactly one entry means the click closed the dialog once.
        assertEquals(1, closed.size());
        assertEquals(UserCase.Cancel, closed.get(0));
    }

    /**
     * Depth-first search by exact inner-label caption with no visibility check; returns null if
     * absent, which would make the doClick above throw.
     */
    private static LabeledClickButton find(Container c, String text) {
        for (Component child : c.getComponents()) {
            if (child instanceof LabeledClickButton && text.equals(((LabeledClickButton) child).getJLabel().getText())) {
                return (LabeledClickButton) child;
            }
            if (child instanceof Container) {
                LabeledClickButton b = find((Container) child, text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }
}

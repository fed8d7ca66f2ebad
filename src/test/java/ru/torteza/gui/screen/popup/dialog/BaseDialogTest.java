/*
 * Checks the two ways BaseDialog closes: after its timeout, with the configured default case, or
 * by a button, after which the timer must not close it again. Panel records every button
 * BaseDialog asks it to create. TestShell records every popup passed to showPopup, including a
 * null. Together they let the tests click buttons and see when the dialog was shown and taken
 * down.
 */
package ru.torteza.gui.screen.popup.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JPanel;

import org.junit.Test;

import ru.torteza.gui.components.button.ClickButton;
import ru.torteza.gui.screen.content.ContentScreen;
import ru.torteza.gui.screen.popup.PopupScreen;
import ru.torteza.gui.screen.shell.Shell;

public class BaseDialogTest {

    /**
     * createButton hands out fresh ClickButton objects in the order the dialog asks for them, and
     * the tests pick buttons by that index.
     */
    private static class Panel implements DialogPanel {
        List<ClickButton> buttons = new ArrayList<ClickButton>();
        public void setMessage(String message) {
        }
        public ClickButton createButton(String text) {
            ClickButton b = new ClickButton();
            buttons.add(b);
            return b;
        }
        public JPanel getPanel() {
            return new JPanel();
        }
    }

    private static class TestShell implements Shell {
        List<PopupScreen> shown = new ArrayList<PopupScreen>();
        public JPanel getPanel() {
            return null;
        }
        public void showContent(ContentScreen screen) {
        }
        public void showPopup(PopupScreen popup) {
            shown.add(popup);
        }
    }

    @Test
    public void timeoutClosesWithTheDefaultCase() throws Exception {
        final List<UserCase> closed = new ArrayList<UserCase>();
        final CountDownLatch done = new CountDownLatch(1);
        TestShell shell = new TestShell();
        // The timeout value is 1 and the default case is UserCase.Timeout; no button is clicked,
        // so only the timer can close this dialog.
        BaseDialog dialog = new BaseDialog(new Panel(), DialogType.Question, "?", 1,
                new DisplayedUserCase[]{new DisplayedUserCase(UserCase.Ok, "Ok")}, UserCase.Timeout);
        dialog.addListener(uc -> {
            closed.add(uc);
            done.countDown();
        });

        dialog.show(shell);

        // The latch gives up after five seconds, and its countdown makes the listener's write to
        // closed visible to this thread.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(UserCase.Timeout, closed.get(0));
        // shown, then closed with null
        assertEquals(2, shell.shown.size());
        assertEquals(null, shell.shown.get(1));
    }

    @Test
    public void buttonClosesOnceAndTheTimeoutThenDoesNothing() throws Exception {
        final List<UserCase> closed = new ArrayList<UserCase>();
        Panel panel = new Panel();
        BaseDialog dialog = new BaseDialog(panel, DialogType.Info, "!", 1,
                new DisplayedUserCase[]{new DisplayedUserCase(UserCase.Ok, "Ok"),
                        new DisplayedUserCase(UserCase.Cancel, "Cancel")}, UserCase.Ok);
        dialog.addListener(closed::add);
        dialog.show(new TestShell());

        // Index 1 is Cancel because buttons are created in the order of the DisplayedUserCase
        // array; the click on Ok comes after the dialog has already closed.
        panel.buttons.get(1).doClick(0);
        panel.buttons.get(0).doClick(0);
        // The sleep of 2.5 s is meant to outlast the timeout of 1, so a timer that still fired
        // would add a second entry.
        Thread.sleep(2500);

        assertEquals(1, closed.size());
        assertEquals(UserCase.Cancel, closed.get(0));
    }
}

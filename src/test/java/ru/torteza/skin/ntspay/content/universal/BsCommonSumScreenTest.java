/*
 * Fills the session pack with two payments, takes the 'sum-trade' screen from CommonScreenStore
 * and initialises it with a button map and a mostly empty ScreenInit. Sums are then pushed through
 * updateSums on the event thread. The test gathers the text of every visible label to find the
 * formatted sums, clicks buttons by their localized captions from bb, and compares the action
 * names the ScreenListener receives. A second updateSums call with other values is expected to
 * disable Next and Cbc. Every Swing change runs inside invokeAndWait, so reads happen only after
 * the event thread has done the work.
 */
package ru.torteza.skin.ntspay.content.universal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import ru.torteza.app.session.Payment;
import ru.torteza.app.session.Session;
import ru.torteza.cash.Sum;
import ru.torteza.gui.components.button.LabeledClickButton;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.CommonSumScreen;
import ru.torteza.gui2.screen.ScreenInit;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.input.model.screen.ButtonInit;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.input.model.screen.description.SumScreenDescription;
import ru.torteza.service.comission.SumResult;
import ru.torteza.skin.ntspay.bundle.bb;

/**
 * Экран суммы торговой корзины: показывает суммы платежей пакета и суммы модуля оплаты, Далее и
 * Отмена и PIN-код карты сдачи (Cbc, пока модуль оплаты её принимает) уходят слушателю экрана.
 */
public class BsCommonSumScreenTest {

    @BeforeClass
    public static void skin() throws Exception {
        System.setProperty("app.home", "home");
        // terminal.dir falls back to the temp folder only when the run has not set it.
        if (System.getProperty("terminal.dir") == null) {
            System.setProperty("terminal.dir", System.getProperty("java.io.tmpdir"));
        }
        i18n.B.message = new File("home/resources/i18n");
        // Loading SkinLoader comes after the properties and the i18n folder, so its static code
        // sees them.
        Class.forName("ru.torteza.skin.SkinLoader");
    }

    @Test
    public void showsPackSumsAndFiresNextAndExit() throws Exception {
        Payment p1 = new Payment();
        p1.setOperationSum(new Sum(40.0));
        Payment p2 = new Payment();
        p2.setOperationSum(new Sum(60.0));
        // The pack payments of 40 and 60 are the sums expected among the labels; their total of
        // 100 is also the first sum passed to updateSums.
        Session.getInstance().getPack().setPayments(Arrays.asList(p1, p2));

        // The cast relies on the store returning a CommonSumScreen for 'sum-trade'.
        final CommonSumScreen cs = (CommonSumScreen) CommonScreenStore.getScreen("sum-trade", null);
        final SumScreenDescription sd = new SumScreenDescription();
        sd.setType("sum-trade");
        // The keys are the action names the listener later receives; Prev is registered but never
        // clicked.
        Map<String, ButtonInit> buttons = new HashMap<String, ButtonInit>();
        buttons.put("Prev", new ButtonInit(null));
        buttons.put("Exit", new ButtonInit(null));
        buttons.put("Next", new ButtonInit(null));
        buttons.put("Cbc", new ButtonInit(null));
        sd.setButtons(buttons);
        // Apart from nulls, only an empty values map, two zeros, the default locale, false and the
        // current date are given.
        final ScreenInit si = new ScreenInit(null, null, null, null, new HashMap<String, Object>(), null, 0, 0,
                Locale.getDefault(), null, null, false, null, null, new Date(), null, null, null);
        final List<String> actions = new ArrayList<String>();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    // init throws a checked exception, which Runnable.run cannot declare; the
                    // RuntimeException wrapper makes invokeAndWait throw
                    // InvocationTargetException, which fails the test.
                    cs.init(sd, si);
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
                // The listener is set after init; it records each action name, then runs the
                // cancelTask the screen passed along.
                cs.setListener(new ScreenListener() {
                    public void onAction(String action, Map<String, Object> data, Runnable cancelTask) {
                        actions.add(action);
                        cancelTask.run();
                    }

                    public void onLocale(Locale locale) {
                    }

                    public void onRedirect(int service) {
                    }

                    public void showPopup(ScreenDescription desc, ScreenInit initData, ScreenListener listener) {
                    }
                });
                // With all three trailing flags true, Next and Cbc are expected to be clickable.
                // The SumResult carries 100, 95 and 5, and all three must appear as labels.
                cs.updateSums(new Sum(100.0), new Sum(95.0), new Sum(100.0), null,
                        new SumResult(new Sum(100.0), new Sum(), new Sum(95.0), new Sum(95.0), new Sum(5.0), new Sum(), null),
                        null, true, true, true);
            }
        });
        // панель кнопок перестраивается отложенно (invokeLater) - дождаться
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
        // Sums are matched through Sum.toString, so the check follows whatever format Sum produces
        // rather than a fixed string.
        List<String> texts = new ArrayList<String>();
        labels(cs.getPanel(), texts);
        assertTrue(texts.contains(new Sum(40.0).toString()));
        assertTrue(texts.contains(new Sum(60.0).toString()));
        assertTrue(texts.contains(new Sum(100.0).toString()));
        assertTrue(texts.contains(new Sum(95.0).toString()));
        assertTrue(texts.contains(new Sum(5.0).toString()));

        // The expected list order equals the click order; each doClick runs synchronously on the
        // event thread, so the action is recorded before the next click.
        click(cs.getPanel(), bb.getString("button.next"));
        click(cs.getPanel(), bb.getString("shell.button.main.cancel"));
        click(cs.getPanel(), bb.getString("button.cbc"));
        assertEquals(Arrays.asList("Next", "Exit", "Cbc"), actions);

        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // Passes a first sum of 10 against 95 and 100, no SumResult, and false for the
                // first and third flags; afterwards both Next and Cbc must be disabled.
                cs.updateSums(new Sum(10.0), new Sum(95.0), new Sum(100.0), null, null, null, false, true, false);
            }
        });
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
        assertFalse(button(cs.getPanel(), bb.getString("button.next")).isEnabled());
        assertFalse(button(cs.getPanel(), bb.getString("button.cbc")).isEnabled());
    }

    /**
     * Depth-first collection: a JLabel's text is taken but the label's own children are not
     * searched, invisible components are skipped with their whole subtree, and a null text is
     * added as null.
     */
    private static void labels(Container c, List<String> texts) {
        for (Component child : c.getComponents()) {
            if (!child.isVisible()) {
                continue;
            }
            if (child instanceof JLabel) {
                texts.add(((JLabel) child).getText());
            } else if (child instanceof Container) {
                labels((Container) child, texts);
            }
        }
    }

    /**
     * Matches the inner JLabel caption exactly and, unlike labels, ignores visibility, so a
     * disabled or hidden button is still found for the isEnabled checks.
     */
    private static LabeledClickButton button(Container c, String text) {
        for (Component child : c.getComponents()) {
            if (child instanceof LabeledClickButton && text.equals(((LabeledClickButton) child).getJLabel().getText())) {
                return (LabeledClickButton) child;
            }
            if (child instanceof Container) {
                LabeledClickButton b = button((Container) child, text);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    /**
     * A caption that is not found makes button() return null, and the NullPointerException from
     * doClick reaches the test through invokeAndWait.
     */
    private static void click(final Container c, final String text) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                button(c, text).doClick();
            }
        });
    }
}

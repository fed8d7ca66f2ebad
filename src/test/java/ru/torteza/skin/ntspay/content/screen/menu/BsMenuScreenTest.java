/*
 * Builds a reference menu with two groups and hands it to the skin's menu screen through
 * MenuParams on the event thread. It then walks the rendered Swing tree to check which buttons are
 * visible before and after a group is opened. skin() sets the system properties and the i18n
 * folder, then loads SkinLoader by name, before any screen is made. Clicks run through
 * invokeAndWait, and the MenuListener records only item choices, so the chosen item can be
 * compared by identity.
 */
package ru.torteza.skin.ntspay.content.screen.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import ru.torteza.cash.Sum;
import ru.torteza.gui.components.button.LabeledClickButton;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.content.menu.MenuListener;
import ru.torteza.gui.screen.content.menu.MenuParams;
import ru.torteza.gui.screen.content.menu.MenuScreen;
import ru.torteza.provider.ProviderType;
import ru.torteza.reference.menu.Menu;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.point.Dealer;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.service.Service;
import ru.torteza.reference.service.ServiceType;

/**
 * Главное меню скина из справочного меню: горячие услуги и группы на главном слое, группа
 * открывает свой слой с услугами, выбор услуги уходит слушателю меню.
 */
public class BsMenuScreenTest {

    @BeforeClass
    public static void skin() throws Exception {
        System.setProperty("app.home", "home");
        // terminal.dir is set to the temp folder only when the run has not set it already, so a
        // value given from outside wins.
        if (System.getProperty("terminal.dir") == null) {
            System.setProperty("terminal.dir", System.getProperty("java.io.tmpdir"));
        }
        // The relative path resolves against the working directory, like app.home=home above.
        i18n.B.message = new File("home/resources/i18n");
        // Class.forName loads and initialises SkinLoader, and it comes last so the properties
        // above are already in place when its static code runs.
        Class.forName("ru.torteza.skin.SkinLoader");
    }

    @Test
    public void buildsMenuAndOpensGroup() throws Exception {
        // Only the first item is flagged hot: the test expects it on the main layer, while the
        // non-hot item appears only inside its group.
        final MenuItem hot = item(101, "Оператор А", true);
        final MenuItem plain = item(102, "Оператор Б", false);
        ServiceType mobile = group(1, "Связь", hot, plain);
        ServiceType utilities = group(2, "Квартплата", item(201, "Свет", false));
        Menu menu = new Menu();
        menu.setTypes(new ServiceType[]{mobile, utilities});
        final MenuParams mp = new MenuParams();
        mp.setMenu(menu);
        mp.setDealer(new Dealer("Дилер", "", "", "", ""));
        mp.setPoint(new Point(1, "Точка", "Адрес"));
        mp.setLocale(Locale.getDefault());
        mp.setChange(new Sum(0));

        final MenuScreen ms = ComponentFactory.getInstance().createMenu();
        final List<MenuItem> chosen = new ArrayList<MenuItem>();
        // Only the item form of onUserAction records anything; the other callbacks do nothing, so
        // chosen holds exactly the items picked in the menu.
        ms.setListener(new MenuListener() {
            public void onUserAction(MenuItem item, Map<String, Object> values) {
                chosen.add(item);
            }

            public void onLangSelection(String localeValue) {
            }

            public void onRedirect(int serviceId) {
            }

            public void onProvider(ProviderType providerType) {
            }

            public void onUserAction(String code) {
            }
        });
        // setMenu builds Swing components, so it runs on the event thread, and invokeAndWait
        // blocks until the layout exists before the lookups below.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                ms.setMenu(mp);
            }
        });
        // Main layer: the hot service and both groups are shown, the non-hot service is not.
        // button() skips invisible components, so a hidden layer counts as absent.
        assertNotNull(button(ms, "Оператор А"));
        assertNotNull(button(ms, "Связь"));
        assertNotNull(button(ms, "Квартплата"));
        assertEquals(null, button(ms, "Оператор Б"));

        // Opening 'Связь' shows its layer: both its services, the hot one included, and nothing
        // from the other group. No item has been chosen yet.
        click(button(ms, "Связь"));
        assertNotNull(button(ms, "Оператор А"));
        assertNotNull(button(ms, "Оператор Б"));
        assertEquals(null, button(ms, "Свет"));
        assertFalse(chosen.contains(plain));

        // Choosing a service fires onUserAction once, with the very MenuItem instance built above,
        // hence the == check.
        click(button(ms, "Оператор Б"));
        assertEquals(1, chosen.size());
        assertTrue(chosen.get(0) == plain);
    }

    /**
     * Builds a menu group: a ServiceType with the given name and id, holding the items in the
     * given order.
     */
    private static ServiceType group(int id, String name, MenuItem... items) {
        ServiceType st = new ServiceType(name);
        st.setId(id);
        st.setMenuItems(items);
        return st;
    }

    /**
     * Makes a menu item around a new Service with the given id and caption; hot sets the hot-key
     * flag the test relies on to put the item on the main layer.
     */
    private static MenuItem item(int id, String name, boolean hot) {
        Service s = new Service(id);
        s.setName(name);
        MenuItem mi = new MenuItem();
        mi.setService(s);
        mi.setHotKey(hot);
        return mi;
    }

    /**
     * doClick fires the button's listeners synchronously; inside invokeAndWait this happens on the
     * event thread and finishes before the next assertion.
     */
    private static void click(final AbstractButton b) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                b.doClick();
            }
        });
    }

    /**
     * Видимая кнопка с подписью, содержащей text.
     */
    private static AbstractButton button(MenuScreen ms, String text) {
        return find(ms.getPanel(), text);
    }

    /**
     * Depth-first search that returns the first visible button whose caption contains text; this
     * is a substring match, so 'Оператор' alone would match either operator. A
     * LabeledClickButton's caption comes from its inner JLabel, not getText(). An invisible
     * container is skipped along with all its children, which is how buttons of a closed layer
     * stay unseen. A button that does not match is still searched as a container.
     */
    private static AbstractButton find(Container c, String text) {
        for (Component child : c.getComponents()) {
            if (!child.isVisible()) {
                continue;
            }
            if (child instanceof AbstractButton) {
                AbstractButton b = (AbstractButton) child;
                String t = b instanceof LabeledClickButton ? ((LabeledClickButton) b).getJLabel().getText() : b.getText();
                if (t != null && t.contains(text)) {
                    return b;
                }
            }
            if (child instanceof Container) {
                AbstractButton b = find((Container) child, text);
                if (b != null) {
                    return b;
                }
            }
        }
        // Null when nothing visible matches, which the test asserts for hidden items.
        return null;
    }
}

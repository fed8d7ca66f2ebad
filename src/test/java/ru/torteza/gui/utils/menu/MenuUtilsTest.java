/*
 * Checks that the visitors run by MenuUtils.processMenu over the menu held by ReferenceManager
 * find items and groups at any depth. The menu has a top group labelled 1 with item 1 and a nested
 * group sub labelled 7 that holds item 10. A separate group #special, with no label, holds item
 * 20.
 */
package ru.torteza.gui.utils.menu;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.menu.Menu;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.Service;
import ru.torteza.reference.service.ServiceType;

public class MenuUtilsTest {

    /**
     * The service id equals the menu item id, so a visitor searching by service id should find the
     * item with that number.
     */
    private static MenuItem item(int id) {
        Service s = new Service(id);
        s.setName("s" + id);
        MenuItem mi = new MenuItem();
        mi.setIdMenuItem(id);
        mi.setService(s);
        return mi;
    }

    private static ServiceType group(String name, Integer label, MenuItem[] items, ServiceType... types) {
        ServiceType st = new ServiceType(name);
        st.setLabel(label);
        st.setMenuItems(items);
        st.setTypes(types);
        return st;
    }

    @Test
    public void redirectFindsServiceAndItsGroupAnywhereInTheMenu() throws Exception {
        MenuItem mobile = item(10);
        MenuItem hidden = item(20);
        ServiceType sub = group("sub", 7, new MenuItem[]{mobile});
        ServiceType special = group("#special", null, new MenuItem[]{hidden});
        Menu menu = new Menu();
        menu.setTypes(new ServiceType[]{group("top", 1, new MenuItem[]{item(1)}, sub), special});
        ReferenceManager.getInstance().setMenu(menu);

        MenuByServiceIdVisitor byId = new MenuByServiceIdVisitor(20);
        MenuUtils.processMenu(byId);
        // assertSame requires the very instance stored in the menu, here taken from the unlabelled
        // #special group.
        assertSame(hidden, byId.getMenuItem());

        MenuByServiceIdVisitor unknown = new MenuByServiceIdVisitor(12, false);
        MenuUtils.processMenu(unknown);
        // No item carries service 12, so the visitor ends with null instead of failing.
        assertNull(unknown.getMenuItem());

        GroupByMenuItemVisitor group = new GroupByMenuItemVisitor(mobile);
        MenuUtils.processMenu(group);
        // The nested group sub is expected here, not the top group that contains it.
        assertSame(sub, group.getServiceType());

        GroupByLabelVisitor label = new GroupByLabelVisitor(7);
        MenuUtils.processMenu(label);
        assertSame(sub, label.getServiceType());
    }
}

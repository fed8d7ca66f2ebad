/*
 * Exercises ReferenceManager, which keeps its references under terminal.dir. reload clears the
 * singleton by reflection and gets a new one, so a second reload shows what was written to disk.
 * The tests cover saving and restoring the point, menu, lock state and version, and replacing
 * changed menu items in place. They also cover choosing personal numbers for a service and the
 * equality of service types and menu group keys.
 */
package ru.torteza.reference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

import ru.torteza.reference.bwlist.PersonalNumber;
import ru.torteza.reference.bwlist.PersonalNumberType;
import ru.torteza.reference.menu.Menu;
import ru.torteza.reference.menu.MenuGroupKey;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.service.Service;
import ru.torteza.reference.service.ServiceType;

public class ReferenceManagerTest {

    /**
     * Nulling the static instance makes getInstance build a new manager, which reads what an
     * earlier one stored under the current terminal.dir.
     */
    private static ReferenceManager reload() throws Exception {
        Field f = ReferenceManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        return ReferenceManager.getInstance();
    }

    private static MenuItem item(int id, int serviceId) {
        MenuItem mi = new MenuItem();
        mi.setIdMenuItem(id);
        mi.setService(new Service(serviceId));
        return mi;
    }

    @Test
    public void referencesSurviveRestartAndChangedItemsReplaceOld() throws Exception {
        // A new directory gives a manager with nothing stored, hence version 0.
        File dir = Files.createTempDirectory("refs").toFile();
        System.setProperty("terminal.dir", dir.getPath());
        ReferenceManager rm = reload();
        assertEquals(0, rm.getVersion());

        rm.setPoint(new Point(7, "Точка", "Адрес"));
        Menu menu = new Menu();
        ServiceType st = new ServiceType("Связь");
        st.setMenuItems(new MenuItem[] { item(1, 10), item(2, 20) });
        // The menu holds one root type containing the type st, whose items are 1 with service 10
        // and 2 with service 20.
        menu.setTypes(new ServiceType[] { new ServiceType(new ServiceType[] { st }) });
        rm.setMenu(menu);
        rm.updateLockedStatus(true);
        rm.setVersion(42);

        MenuItem changed = item(2, 21);
        // Item 2 is matched by id, and the new object is put into st's own array rather than into
        // a copy.
        rm.updateChangedMenuItems(new MenuItem[] { changed });
        assertSame(changed, st.getMenuItems()[1]);

        ReferenceManager restored = reload();
        assertEquals(42, restored.getVersion());
        assertEquals(7, restored.getPoint().getId());
        assertTrue(restored.isLocked());
        // Reached along the same path as built above: the root type, its first type and that
        // type's second item, which now has service 21.
        assertEquals(21, restored.getMenu().getTypes()[0].getTypes()[0].getMenuItems()[1].getService().getId());
    }

    @Test
    public void personalNumbersForServiceKeepOwnTypeAndGlobal() throws Exception {
        System.setProperty("terminal.dir", Files.createTempDirectory("refs").toFile().getPath());
        ReferenceManager rm = reload();
        // own is for service 10 and other for service 11; global and otherGlobalType both have
        // service 0, the latter with 5 as its fourth argument.
        PersonalNumber own = new PersonalNumber(PersonalNumberType.Black, "1", 10, null, null);
        PersonalNumber other = new PersonalNumber(PersonalNumberType.Black, "2", 11, null, null);
        PersonalNumber global = new PersonalNumber(PersonalNumberType.White, "3", 0, null, null);
        PersonalNumber otherGlobalType = new PersonalNumber(PersonalNumberType.White, "4", 0, Short.valueOf((short) 5), null);
        rm.setPersonalNumbers(new PersonalNumber[] { own, other, global, otherGlobalType });

        // For service 10 the result keeps the input order, own then global; other belongs to
        // another service, and otherGlobalType is left out.
        PersonalNumber[] res = rm.getPersonalNumbers(new Service(10));
        assertEquals(2, res.length);
        assertSame(own, res[0]);
        assertSame(global, res[1]);
    }

    /** Types equal by id, and group keys of the same item and position, are one entry in a set. */
    @Test
    public void equalTypesAndGroupKeysAreOneInASet() {
        ServiceType a = new ServiceType("Связь");
        a.setId(5);
        ServiceType b = new ServiceType("Связь и интернет");
        b.setId(5);
        // The names differ but both ids are 5, so the set holds one type; the two keys built from
        // 3 and 1 likewise count once.
        assertEquals(1, new HashSet<ServiceType>(Arrays.asList(a, b)).size());
        assertEquals(1, new HashSet<MenuGroupKey>(Arrays.asList(new MenuGroupKey(3, (short) 1), new MenuGroupKey(3, (short) 1))).size());
    }
}

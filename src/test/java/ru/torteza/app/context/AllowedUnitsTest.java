/*
 * Each test works on a fresh ReferenceManager and a menu item of service 5. It builds cash unit
 * profiles from groups made by the helpers below and asks PaymentHelper.getAllowedUnits for a
 * device class number and a moment. The last test drives a BaseCashManager directly with the stub
 * validator Driver2.
 */
package ru.torteza.app.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.manager.BaseCashManager;
import ru.torteza.cash.manager.CashManager;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.cash.unit.CashUnitGroup;
import ru.torteza.cash.unit.CashUnitProfile;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.cashin.CashBox;
import ru.torteza.hardware.device.cashin.validator.stub.Driver2;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.point.PointOptions;
import ru.torteza.reference.service.Service;

/**
 * Which notes and coins the acceptors take for a menu item (PaymentHelper.getAllowedUnits, what
 * the payment environment gets): the cash unit profile of the point or of the menu item, its
 * groups and their time windows; and the cash manager stopping the acceptors once the sum to put
 * in is reached.
 */
public class AllowedUnitsTest {

    private MenuItem item;

    @Before
    public void setUp() throws Exception {
        File dir = Files.createTempDirectory("units").toFile();
        System.setProperty("terminal.dir", dir.getPath());
        // ReferenceManager is a singleton; clearing its instance field keeps point options set by
        // one test from reaching the next.
        Field f = ReferenceManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        item = new MenuItem();
        item.setService(new Service(5));
    }

    /**
     * Units are looked up by nominal in the default currency, so the sets returned by
     * getAllowedUnits are checked against these same lookups.
     */
    private static CashUnit note(double nominal) {
        return CashFactory.getDefaultInstance().getCashUnitByNominal(new Sum(nominal));
    }

    /**
     * Today at the given hour with minutes zero; seconds keep the current time's value, which does
     * not matter against whole-hour windows such as 8 to 20.
     */
    private static Date at(int hour) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        return c.getTime();
    }

    /**
     * One group per unit; the tests use enable false with no start or end to take a unit out at
     * every hour.
     */
    private static CashUnitGroup group(CashUnit cu, boolean enable, Date start, Date end) {
        CashUnitGroup g = new CashUnitGroup();
        g.setCashUnit(cu);
        g.setEnable(enable);
        g.setStartTime(start);
        g.setEndTime(end);
        return g;
    }

    /**
     * flags combines CashUnitProfile.FLAG_* bits; units with no group in the profile stay allowed,
     * as the 100.00 and 500.00 assertions show.
     */
    private static CashUnitProfile profile(short flags, CashUnitGroup... groups) {
        CashUnitProfile p = new CashUnitProfile();
        p.setFlags(flags);
        p.setCashUnitGroups(groups);
        return p;
    }

    @Test
    public void pointProfileDisablesNotesAndTimeWindowsLimitThem() throws Exception {
        PointOptions po = new PointOptions();
        po.setCashUnitProfile(profile((short) (CashUnitProfile.FLAG_ACCEPT_NOTES | CashUnitProfile.FLAG_USE_TIME_RESTRICTION),
                group(note(5000.0), true, at(8), at(20)),
                group(note(1000.0), false, null, null)));
        ReferenceManager.getInstance().setPointOptions(po);

        // With 3, the notes' class in these tests, at 12:00 the 5000.00 note is inside its 8 to 20
        // window. The disabled 1000.00 note is out and the ungrouped 100.00 note is in.
        Set<CashUnit> day = PaymentHelper.getAllowedUnits(item, 3, at(12));
        assertTrue(day.contains(note(5000.0)));
        assertFalse(day.contains(note(1000.0)));
        assertTrue(day.contains(note(100.0)));

        // At 22:00 the profile's time restriction takes the 5000.00 note out, while the ungrouped
        // 100.00 note stays.
        Set<CashUnit> night = PaymentHelper.getAllowedUnits(item, 3, at(22));
        assertFalse(night.contains(note(5000.0)));
        assertTrue(night.contains(note(100.0)));

        // coins are not accepted by this profile at all
        assertTrue(PaymentHelper.getAllowedUnits(item, 4, at(12)).isEmpty());
    }

    @Test
    public void menuItemProfileOverridesThePoint() throws Exception {
        PointOptions po = new PointOptions();
        // The point profile has no groups, so only the menu item's profile can remove the 100.00
        // note.
        po.setCashUnitProfile(profile(CashUnitProfile.FLAG_ACCEPT_NOTES));
        ReferenceManager.getInstance().setPointOptions(po);
        item.setCashUnitProfile(profile(CashUnitProfile.FLAG_ACCEPT_NOTES, group(note(100.0), false, null, null)));

        Set<CashUnit> notes = PaymentHelper.getAllowedUnits(item, 3, new Date());
        assertFalse(notes.contains(note(100.0)));
        assertTrue(notes.contains(note(500.0)));
    }

    /**
     * The stub validator (ValidatorStub2) asks no permit, so only its disabling stops its notes:
     * a maximum of 25.00 takes the third 10.00 note, then the acceptor is off.
     */
    @Test
    public void acceptorsStopAtTheMaximum() throws Exception {
        String dir = System.getProperty("terminal.dir");
        BaseCashManager manager = new BaseCashManager(new CashBox(dir + "/cash.obj", DeviceClass.CashAcceptor),
                new CashBox(dir + "/coin.obj", DeviceClass.CoinAcceptor), null);
        Driver2 validator = new Driver2();
        manager.addCashDevice(validator);
        // 25.00 is the sum to put in: after 10.00 + 10.00 = 20.00 the validator stays enabled, and
        // the third note brings 30.00, past 25.00, which disables it.
        manager.enable(new Keeper(), new Sum(25.0), null, null, null, CashManager.CASH_DEVICE, false);
        manager.addCash(note(10.0));
        manager.addCash(note(10.0));
        assertTrue(validator.isEnabled());
        manager.addCash(note(10.0));
        assertFalse(validator.isEnabled());
        // The note that crosses the maximum is still counted, so the current sum is 30.00, not
        // 25.00.
        assertEquals(new Sum(30.0), manager.current().getSum());
    }
}

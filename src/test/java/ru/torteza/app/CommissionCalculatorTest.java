/*
 * Checks CommissionCalculator on a keeper holding one 100.00 RUB note. A minimum or maximum
 * commission replaces the dealer's when its charge is higher or lower, and the commission chosen
 * is stored in the session's pack. A charge above the deposit returns everything as change, and a
 * per-note fee is taken once per pack.
 */
package ru.torteza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;

import ru.torteza.app.session.Session;
import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.CommissionType;
import ru.torteza.service.comission.CommissionUnit;
import ru.torteza.service.comission.SumResult;

public class CommissionCalculatorTest {

    private Keeper keeper;

    @Before
    public void setUp() throws Exception {
        File dir = Files.createTempDirectory("session").toFile();
        System.setProperty("terminal.dir", dir.getPath());
        // Session is a singleton; clearing its instance field makes getInstance() build a new one
        // over the new terminal.dir, so pack state from another test is not seen.
        Field f = Session.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        keeper = new Keeper();
        keeper.addCash(CashFactory.getInstance("RUB").getCashUnitByNominal(new Sum(100.0)));
    }

    /**
     * Only the three commissions vary between calls; every other argument of calculate is fixed
     * here.
     */
    private SumResult calc(Commission dealer, Commission min, Commission max) {
        return CommissionCalculator.calculate(keeper, dealer, min, max, null, null, new Date(), "CASH", false, null);
    }

    @Test
    public void higherMinCommissionWinsAndIsRecordedInPack() {
        Commission dealer = new Commission(1, "dealer", CommissionType.Direct, 2.0);
        Commission min = new Commission(2, "min", CommissionType.Direct, 0.0, new Sum(5.0));

        // 2 % of 100.00 is 2.00, so 98.00 goes out and the dealer commission is the one recorded.
        assertEquals(new Sum(98.0), calc(dealer, null, null).getOut());
        assertSame(dealer, Session.getInstance().getPack().getCommission());

        // The min commission's fixed 5.00 is more than the dealer's 2.00, so it applies and 95.00
        // goes out.
        SumResult r = calc(dealer, min, null);
        assertEquals(new Sum(5.0), r.getCommission());
        assertEquals(new Sum(95.0), r.getOut());
        assertSame(min, Session.getInstance().getPack().getCommission());
    }

    @Test
    public void lowerMaxCommissionWinsAndTooHighCommissionRejects() {
        Commission dealer = new Commission(1, "dealer", CommissionType.Direct, 2.0);
        Commission max = new Commission(3, "max", CommissionType.Direct, 1.0);
        // The dealer's 2 % gives 2.00 and the max's 1 % gives 1.00; the lower applies, so 99.00
        // goes out.
        assertEquals(new Sum(99.0), calc(dealer, null, max).getOut());
        assertSame(max, Session.getInstance().getPack().getCommission());

        // A fixed 150.00 exceeds the 100.00 deposited, so nothing goes out and all 100.00 comes
        // back as change.
        Commission fixed = new Commission(4, "fixed", CommissionType.Direct, 0.0, new Sum(150.0));
        SumResult r = calc(fixed, null, null);
        assertTrue(r.getOut().isEmpty());
        assertEquals(new Sum(100.0), r.getChange());
    }

    /** A per-note fee is charged once for the deposit, not again for every payment of the pack. */
    @Test
    public void packOfPaymentsChargesPerNoteFeeOnce() {
        Commission dealer = new Commission(1, "dealer", CommissionType.Direct, 0.0);
        int note = CashFactory.getInstance("RUB").getCashUnitByNominal(new Sum(100.0)).getId();
        dealer.setUnits(new HashSet<>(Arrays.asList(new CommissionUnit(note, 0.0, new Sum(5.0)))));

        SumResult r = CommissionCalculator.calculatePack(keeper.getSum(), keeper, dealer, null, null,
                Arrays.asList(new Sum(40.0), new Sum(40.0)), null, null, null, new Date(), "CASH", false);
        // Two payments of 40.00 take 80.00 and the 5.00 fee is charged once: 100 - 80 - 5 = 15.00
        // change.
        assertEquals(new Sum(80.0), r.getOut());
        assertEquals(new Sum(5.0), r.getCommission());
        assertEquals(new Sum(15.0), r.getChange());
    }
}

/*
 * Checks how PayDetector turns inserted notes into a SumResult and whether the payment may go
 * ahead. Each test gets a fresh terminal directory and session, plus a service with id 7 into
 * which a direct commission of 2.0 is set by reflection. A PayDetector is then built with its own
 * minimum and maximum. calculate splits the notes' total into sum out, commission and change, and
 * canPay judges that result.
 */
package ru.torteza.module.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import ru.torteza.app.session.Session;
import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.reference.service.Service;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.CommissionType;
import ru.torteza.service.comission.SumResult;

/**
 * The rules the cash payment module takes notes by: commission on the inserted sum, the service's
 * minimum (a payment below it can not be made) and maximum (what is above it is change).
 */
public class PayDetectorTest {

    private Service service;
    private Commission commission;

    @Before
    public void setUp() throws Exception {
        // A new temporary terminal.dir and a nulled Session instance keep the state of one test
        // out of the next.
        File dir = Files.createTempDirectory("pay").toFile();
        System.setProperty("terminal.dir", dir.getPath());
        Field f = Session.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        service = new Service(7);
        commission = new Commission(1, "dealer", CommissionType.Direct, 2.0);
        set(service, "commission", commission);
    }

    /**
     * getDeclaredField looks only at the runtime class itself, so a field declared in a superclass
     * is not found and NoSuchFieldException is thrown.
     */
    private static void set(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    /**
     * Adds one RUB cash unit per nominal, so repeated values add repeated notes: notes(50.0, 50.0)
     * holds 100.
     */
    private static Keeper notes(double... nominals) {
        Keeper k = new Keeper();
        for (double n : nominals) {
            k.addCash(CashFactory.getInstance("RUB").getCashUnitByNominal(new Sum(n)));
        }
        return k;
    }

    /**
     * Only min and max vary; the other arguments are null, false or the current time.
     */
    private PayDetector detector(Sum min, Sum max) {
        return new PayDetector(service, commission, min, max, null, new Date(), null, false, null);
    }

    @Test
    public void commissionIsTakenFromTheInsertedSum() {
        PayDetector pd = detector(new Sum(10.0), new Sum(15000.0));
        // Inserting 100 with a commission of 2.0 gives 98 out and 2 as commission.
        SumResult sr = pd.calculate(notes(50.0, 50.0));
        assertEquals(new Sum(98.0), sr.getOut());
        assertEquals(new Sum(2.0), sr.getCommission());
        assertEquals(new Sum(100.0), sr.getIncome());
        assertTrue(pd.canPay(sr));
    }

    @Test
    public void belowTheMinimumThePaymentWaitsForMoreMoney() {
        PayDetector pd = detector(new Sum(100.0), new Sum(15000.0));
        // A single 50 is under the minimum of 100; adding a 100 note makes 150, which passes.
        assertFalse(pd.canPay(pd.calculate(notes(50.0))));
        assertTrue(pd.canPay(pd.calculate(notes(50.0, 100.0))));
    }

    @Test
    public void aFixedSumShortOfTheUndrawnLimitIsUndrawnFunds() throws Exception {
        set(service, "minSum", new Sum(10.0));
        set(service, "limitForUndrawnFunds", 20000);
        // With 500 passed as the fifth argument and only a 100 note inserted, under a limit of
        // 20000, isUndrawnFunds is expected to report true.
        PayDetector pd = new PayDetector(service, commission, new Sum(10.0), new Sum(15000.0),
                new Sum(500.0), new Date(), null, false, null);
        assertTrue(pd.isUndrawnFunds(notes(100.0), false));
    }

    @Test
    public void aboveTheMaximumTheRestIsChange() {
        PayDetector pd = detector(new Sum(10.0), new Sum(100.0));
        // With 500 inserted and a maximum of 100, out is capped at 100, the commission stays 2 and
        // the remaining 398 is change, so out plus commission plus change again equals the 500
        // income.
        SumResult sr = pd.calculate(notes(500.0));
        assertEquals(new Sum(100.0), sr.getOut());
        assertEquals(new Sum(500.0), sr.getIncome());
        assertEquals(sr.getIncome(), sr.getOut().add(sr.getCommission()).add(sr.getChange()));
        assertEquals(new Sum(398.0), sr.getChange());
    }
}

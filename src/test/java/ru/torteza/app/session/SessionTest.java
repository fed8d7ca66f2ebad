/*
 * Checks that a Session's pack is written to disk when it is set and comes back whole after a
 * simulated restart. reload() clears the private static instance field by reflection, so the next
 * getInstance() builds a new Session that must rebuild the pack from the file under the temporary
 * terminal.dir.
 */
package ru.torteza.app.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;

import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;

public class SessionTest {

    /**
     * Clearing the static field is what stands in for a restart. Without it, getInstance() would
     * return the same object and the test would say nothing about the saved file.
     */
    private static Session reload() throws Exception {
        Field f = Session.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        return Session.getInstance();
    }

    @Test
    public void packWithPaymentsSurvivesRestart() throws Exception {
        File dir = Files.createTempDirectory("session").toFile();
        // Set before reload(), so the new Session works under this empty directory. The
        // data/session.obj asserted below is resolved against it.
        System.setProperty("terminal.dir", dir.getPath());
        Session s = reload();

        Pack pack = new Pack();
        Payment p = new Payment();
        p.getData().put("account", "12345");
        p.setSumOut(new Sum(95.0));
        pack.getPayments().add(p);
        Keeper k = new Keeper();
        k.addCash(CashFactory.getInstance("RUB").getCashUnitByNominal(new Sum(100.0)));
        pack.setKeeper(k);
        // Payments, the keeper's cash, the cashback card and the payback type are all filled, so
        // each of them has to make the round trip.
        pack.setCbc(new CashBackCard("4321", new Sum(5.0)));
        pack.setPaybackType(4);
        s.setPack(pack);
        assertTrue(new File(dir, "data/session.obj").isFile());

        Session restored = reload();
        assertNotSame(s, restored);
        Pack r = restored.getPack();
        assertEquals("12345", r.getPayments().get(0).getData().get("account"));
        assertEquals(new Sum(95.0), r.getPayments().get(0).getSumOut());
        assertEquals(new Sum(100.0), r.getKeeper().getSum());
        assertEquals("4321", r.getCbc().getPincode());
        assertEquals(4, r.getPaybackType());
        // The pack's date is compared with the original, so it must be kept as saved and not
        // renewed when the pack is read back.
        assertEquals(pack.getDate(), r.getDate());
    }
}

/*
 * Checks how Keeper counts what was put in. A map from cash unit to count feeds separate totals
 * for real cash, cashback cards and virtual payback units, and these counts must survive Java
 * serialization.
 */
package ru.torteza.cash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

import ru.torteza.cash.unit.CashUnit;

public class KeeperTest {

    /**
     * A single RUB catalogue whose units serve as map keys in every test.
     */
    private final CashFactory rub = CashFactory.getInstance("RUB");

    @Test
    public void countsNotesCoinsAndCashBackCards() {
        Keeper k = new Keeper();
        k.addCash(rub.getCashUnitByNominal(new Sum(100.0)));
        // A newly built unit with id 3, nominal 100 and type 3 lands on the same key as the
        // catalogue's 100 note, so that key counts 2.
        k.addCash(new CashUnit(3, new Sum(100.0), 3));
        k.addCash(rub.getCoinUnitByNominal(new Sum(5.0)));
        k.addCashBackCard(rub.getCashBackCard());
        // The card's nominal is set after the card is added. The cashless total of 50 stays apart
        // from the 205 in cash (100 + 100 + 5).
        k.getCashBackCards().get(0).setNominal(new Sum(50.0));

        assertEquals(Integer.valueOf(2), k.getCashUnits().get(rub.getCashUnitByNominal(new Sum(100.0))));
        assertEquals(new Sum(205.0), k.getCashSum());
        assertEquals(new Sum(50.0), k.getCashlessSum());
        assertTrue(k.getVirtualSum().isEmpty());

        // removing a unit that was never added leaves a negative count
        k.removeCash(rub.getCashUnitByNominal(new Sum(500.0)));
        assertEquals(Integer.valueOf(-1), k.getCashUnits().get(rub.getCashUnitByNominal(new Sum(500.0))));
        // The missing 500 note is subtracted as well: 205 - 500 = -295.
        assertEquals(new Sum(205.0 - 500.0), k.getCashSum());
    }

    @Test
    public void paybackIsSplitIntoVirtualUnits() {
        Keeper k = new Keeper();
        // 1234.56 + 1.00 = 1235.56 is broken into 1 x 1000, 235 x 1 and 56 x 0.01 virtual units of
        // type 2, with ids 1002, 1001 and 1000. The zero payback adds no entry, which leaves three
        // keys.
        k.addPayback(new Sum(1234.56));
        k.addPayback(new Sum(1.0));
        k.addPayback(new Sum(0));

        assertEquals(3, k.getCashUnits().size());
        // Looked up with new CashUnit objects, so the map matches units by value and not by
        // identity.
        assertEquals(Integer.valueOf(1), k.getCashUnits().get(new CashUnit(1002, new Sum(1000.0), 2)));
        assertEquals(Integer.valueOf(235), k.getCashUnits().get(new CashUnit(1001, new Sum(1.0), 2)));
        assertEquals(Integer.valueOf(56), k.getCashUnits().get(new CashUnit(1000, new Sum(0.01), 2)));
        assertEquals(new Sum(1235.56), k.getVirtualSum());
        // Virtual payback units do not count toward the cash sum.
        assertTrue(k.getCashSum().isEmpty());
    }

    @Test
    public void restoredKeeperKeepsCountsPerUnit() throws Exception {
        Keeper k = new Keeper();
        k.addCash(rub.getCashUnitByNominal(new Sum(50.0)), 3);
        k.addCashBackCard(rub.getCashBackCard());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Round-trips through an in-memory byte stream, which tests the serialized state without
        // touching disk.
        new ObjectOutputStream(bytes).writeObject(k);

        Keeper r = (Keeper) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(Integer.valueOf(3), r.getCashUnits().get(rub.getCashUnitByNominal(new Sum(50.0))));
        assertEquals(1000, r.getCashBackCards().get(0).getId());
        // 150 is the three 50 notes alone (3 x 50), so the restored card adds nothing to getSum().
        assertEquals(new Sum(150.0), r.getSum());
    }
}

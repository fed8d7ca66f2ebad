/*
 * Exercises the catalogue of cash units that CashFactory hands out per currency code. It covers
 * lookup of notes and coins by nominal, an alias code that resolves to RUB, coin nominals stored
 * scaled up, and null for an unknown code.
 */
package ru.torteza.cash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Test;

import ru.torteza.cash.unit.CashUnit;

public class CashFactoryTest {

    @Test
    public void rubHasNotesAndCoinsFoundByNominal() {
        CashFactory cf = CashFactory.getInstance("RUR");
        assertEquals("RUB", cf.getCurrency());
        // There are six units and each is type 3. Coins are type 4, so none of them are in
        // getCashUnits().
        assertEquals(6, cf.getCashUnits().length);
        for (CashUnit cu : cf.getCashUnits()) {
            assertEquals(3, cu.getType());
        }
        CashUnit note = cf.getCashUnitByNominal(new Sum(100.0));
        assertEquals(3, note.getId());
        // 10.00 is both a note and a coin: two different units
        CashUnit coin = cf.getCoinUnitByNominal(new Sum(10.0));
        assertEquals(4, coin.getType());
        // The note and the coin share the nominal 10.00, so a lookup by nominal alone has to know
        // whether a note or a coin is wanted.
        assertNotEquals(cf.getCashUnitByNominal(new Sum(10.0)), coin);
        // There is no 20.00 note, so the lookup yields null rather than a nearby unit.
        assertNull(cf.getCashUnitByNominal(new Sum(20.0)));
        // coins are listed unsorted; natural order sorts them by nominal
        CashUnit first = new TreeSet<CashUnit>(Arrays.asList(cf.getCoinUnits())).first();
        assertEquals(new Sum(0.5), first.getNominal());
    }

    @Test
    public void coinValueIsScaledAndUnknownCurrencyGivesNull() {
        CashUnit coin = CashFactory.getInstance("KZT").getCoinUnitByNominal(new Sum(0.05));
        assertEquals(9, coin.getId());
        // The coin is looked up as 0.05 but reports 5.0: coin nominals are held multiplied by 100.
        assertEquals(new Sum(5.0), coin.getNominal());
        assertNull(CashFactory.getInstance("XXX"));
    }
}

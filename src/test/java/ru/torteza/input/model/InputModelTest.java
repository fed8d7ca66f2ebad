package ru.torteza.input.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class InputModelTest {

    /** Scenario sums in units and in kopecks give the same amount by sum * 10^-fractionDigits. */
    @Test
    public void transactionSumAmount() {
        TransactionSum units = new TransactionSum(12.35f);
        TransactionSum decimals = new TransactionSum(1235);
        assertEquals(12.35, units.getSum() * Math.pow(10, -units.getFractionDigits()), 1e-9);
        assertEquals(units.getSum(), decimals.getSum());
    }

    /** A private element never shows its value in the log text. */
    @Test
    public void privateElementIsMasked() {
        InputElement ie = new InputElement("id1", "Номер", "4276123412341234");
        ie.setFlags(InputElementConsts.PRIVATE);
        assertEquals("************1234", ie.getMaskedValue());
        assertFalse(ie.toString().contains("42761234"));
    }

    /** The server gets only the form's input elements, as key -> value. */
    @Test
    public void formConversion() {
        Map<String, Object> form = new LinkedHashMap<String, Object>();
        form.put("id1", new InputElement("id1", "Номер", "9161234567"));
        form.put("#sum", new TransactionSum(100));
        assertEquals("{id1=9161234567}", StoreHelper.convertDep(form).toString());
        assertNull(StoreHelper.getElement("#sum", form));
    }
}

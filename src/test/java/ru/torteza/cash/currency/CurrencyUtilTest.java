/*
 * Loads ReferenceManager with three USD rates and one USD-to-EUR provider rate. It then checks how
 * CurrencyUtil picks a rate for a service id and converts a sum into another currency.
 */
package ru.torteza.cash.currency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;

import ru.torteza.cash.Sum;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.currency.CurrencyRate;
import ru.torteza.reference.currency.ProviderCurrencyRate;

public class CurrencyUtilTest {

    @Test
    public void serviceRateWinsOverGeneralAndCrossUsesProviderRate() throws Exception {
        System.setProperty("terminal.dir", Files.createTempDirectory("refs").toFile().getPath());
        // Clears the ReferenceManager singleton, so getInstance() builds a new manager after
        // terminal.dir points at the empty directory.
        Field f = ReferenceManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        ReferenceManager rm = ReferenceManager.getInstance();
        Date past = new Date(System.currentTimeMillis() - 60000);
        Date future = new Date(System.currentTimeMillis() + 3600000);
        // The service-5 rate of 200 per 100 gives 2.0. The general rate of 100 per 1 serves other
        // services such as 6. The 50 rate is dated an hour ahead and is not yet in force, so 6
        // gets 100 and not 50.
        rm.setCurrencyRates(new CurrencyRate[] {
                new CurrencyRate("USD", past, Short.valueOf((short) 5), 200.0, 100),
                new CurrencyRate("USD", past, null, 100.0, 1),
                new CurrencyRate("USD", future, null, 50.0, 1) });
        rm.setProviderCurrencyRates(new ProviderCurrencyRate[] {
                new ProviderCurrencyRate("USD", "EUR", past, null, 2.0, 1) });

        assertEquals(2.0, CurrencyUtil.getRate("USD", 5), 1e-9);
        assertEquals(100.0, CurrencyUtil.getRate("USD", 6), 1e-9);
        // No KZT rate was loaded, so the lookup gives null rather than any default.
        assertNull(CurrencyUtil.getRate("KZT", 5));

        // From 100 with both the service rate and the provider rate at 2.0, the expected cross sum
        // is 25.0. The result also carries the de_DE locale.
        CurrencySum cs = CurrencyUtil.getCross("USD", 5, new Sum(100.0));
        assertEquals(new Sum(25.0), cs.getSum());
        assertEquals(new Locale("de", "DE"), cs.getLocale());
    }
}

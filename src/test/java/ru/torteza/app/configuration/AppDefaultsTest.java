/*
 * Checks AppDefaults, which reads resources/params.properties under the folder named by the
 * app.home system property. It is tried against the shipped home/ folder and against a temporary
 * home whose keys exercise the allowed and not-allowed device lists, integer parsing, the log
 * locale, the active tabs and UTF-8 text. app.home is saved before and restored after each test.
 */
package ru.torteza.app.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ru.torteza.hardware.device.DeviceType;

public class AppDefaultsTest {

    private String savedHome;

    @Before
    public void saveHome() {
        savedHome = System.getProperty("app.home");
    }

    @After
    public void restoreHome() {
        // System.setProperty rejects a null value, so a property that was absent is cleared
        // instead.
        if (savedHome == null) {
            System.clearProperty("app.home");
        } else {
            System.setProperty("app.home", savedHome);
        }
    }

    @Test
    public void readsParamsOfTheShippedHome() {
        // A relative path resolved against the working directory, so the test must run from the
        // folder that holds home/.
        System.setProperty("app.home", "home");
        AppDefaults d = new AppDefaults();
        // the default true would come back if the file were not read
        assertFalse(d.getBooleanProperty("printer.cheque.complexformat", true));
        assertEquals(57, d.getPosPrinterPrintWidth());
        assertTrue(d.isDeviceAllowed(DeviceType.Ccnet));
        assertTrue(d.isActiveTab("any"));
    }

    @Test
    public void appliesTheRulesOfItsKeys() throws Exception {
        File home = Files.createTempDirectory("apphome").toFile();
        File res = new File(home, "resources");
        res.mkdirs();
        Files.write(new File(res, "params.properties").toPath(), ("hardware.allowed=Ccnet,Id003\n"
                + "hardware.notallowed=Id003\n" + "n=-1\n" + "log.locale=ru_RU\n" + "tabs=a,b\n"
                + "title=Касса\n").getBytes(StandardCharsets.UTF_8));
        System.setProperty("app.home", home.getPath());
        AppDefaults d = new AppDefaults();

        assertTrue(d.isDeviceAllowed(DeviceType.Ccnet));
        assertFalse(d.isDeviceAllowed(DeviceType.Id003)); // notallowed wins
        assertFalse(d.isDeviceAllowed(DeviceType.Ebds)); // not in the allowed list
        // "-1" carries a sign, so the stored text is not taken as a number and the default 7 comes
        // back.
        assertEquals(Integer.valueOf(7), d.getIntegerValue("n", 7)); // only unsigned digits count
        assertEquals(new Locale("ru", "RU"), d.getLogLocale());
        assertTrue(d.isActiveTab("a"));
        assertFalse(d.isActiveTab("c"));
        assertEquals("Касса", d.getStringValue("title")); // read as UTF-8
    }
}

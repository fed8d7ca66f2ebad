package ru.torteza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ru.torteza.io.PortScanner;

/**
 * "scan" as Main runs it: it takes the control port (one copy at a time), scans the serial ports
 * the system lists but for those in resources/ports.blacklist, and prints what it found. The
 * machine's own ports are blacklisted here, so the scan ends at once with nothing found.
 */
public class MainScanTest {

    private Kiosk kiosk;

    @Before
    public void setUp() throws Exception {
        kiosk = new Kiosk(null);
        StringBuilder bl = new StringBuilder();
        for (String p : PortScanner.scanSerial()) {
            bl.append(p).append('\n');
        }
        Kiosk.write(new File(kiosk.home, "resources/ports.blacklist"), bl.toString());
    }

    @After
    public void tearDown() throws Exception {
        kiosk.stop();
    }

    @Test
    public void scanPrintsTheResult() throws Exception {
        Process scan = kiosk.java("scan", "ru.torteza.app.Main", "scan");
        assertTrue(scan.waitFor(120, TimeUnit.SECONDS));
        assertEquals(0, scan.exitValue());
        String out = kiosk.log("scan.out");
        assertTrue(out, out.contains("Начинаю сканирование устройств"));
        assertTrue(out, out.contains("Завершил сканирование"));
        assertTrue(out, out.contains("Устройств не обнаружено"));
    }
}

package ru.torteza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The kiosk as Main starts it on home/ (stub bill validator, no printer) against the
 * processing-server stand-in: it builds every subsystem, goes to the main menu and stops on the
 * "shutdown" command. Needs a display (xvfb-run).
 */
public class TerminalApplicationTest {

    private Kiosk kiosk;

    @Before
    public void setUp() throws Exception {
        kiosk = new Kiosk(Kiosk.references(null));
    }

    @After
    public void tearDown() throws Exception {
        kiosk.stop();
    }

    @Test
    public void startsToMainMenuAndStopsOnShutdown() throws Exception {
        kiosk.start();
        assertTrue(kiosk.log("start.log") + kiosk.log("kiosk.out"),
                kiosk.waitLog("start.log", "Запуск выполнен успешно", 120));
        // the main menu, not the lock screen: the context finds the terminal without errors once
        // the references have come from the server
        assertTrue(kiosk.log("app.log"),
                kiosk.waitLog("app.log", "gui: Current terminal state: State{errorCode=0", 120));

        Process shutdown = kiosk.java("shutdown", "ru.torteza.app.Main", "shutdown");
        assertTrue(shutdown.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, shutdown.exitValue());
        assertTrue(kiosk.log("shutdown.out"), kiosk.log("shutdown.out").contains("Комманда останова успешно послана"));
        assertTrue(kiosk.log("start.log") + kiosk.log("net.log"), kiosk.waitLog("start.log", "Останов приложения", 60));
        // the process ends, with the code of a normal stop, and frees the control port
        assertTrue(kiosk.getProcess().waitFor(20, TimeUnit.SECONDS));
        assertEquals(0, kiosk.getProcess().exitValue());
    }
}

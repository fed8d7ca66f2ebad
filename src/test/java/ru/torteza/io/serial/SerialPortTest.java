/*
 * Opens the two ends of a socat pseudo-terminal pair as SerialPorts before each test, and closes
 * them and removes the temporary links after it, so each test talks from one end to the other like
 * a null-modem cable. One test sends raw bytes each way and reads a frame cut out by start and
 * stop bytes. Another checks that reads on a silent line come back empty or fail within the
 * timeout. The last checks which exception open throws for a missing path, a port already open and
 * a plain file.
 */
package ru.torteza.io.serial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ru.torteza.io.PortBusyException;
import ru.torteza.io.PortNotExistException;
import ru.torteza.io.StartStopStorage;
import ru.torteza.io.WrongTypePortException;

/**
 * SerialPort and its native library over a pseudo-terminal pair made by socat (a null-modem cable).
 */
public class SerialPortTest {

    private File dir;
    private Process socat;
    private SerialPort a;
    private SerialPort b;

    @Before
    public void cable() throws Exception {
        dir = Files.createTempDirectory("pty").toFile();
        // raw,echo=0 stops the line driver from echoing or translating bytes, so what one end
        // writes reaches the other unchanged; the two link paths are symlinks socat makes to its
        // ptys.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + dir + "/a", "pty,raw,echo=0,link=" + dir + "/b")
                .redirectErrorStream(true).start();
        // socat creates the links asynchronously, so this waits up to 50 × 100 ms = 5 s for both;
        // if they never appear the loop just ends and open below fails.
        for (int i = 0; i < 50 && !(new File(dir, "a").exists() && new File(dir, "b").exists()); i++) {
            Thread.sleep(100);
        }
        // Only a gets explicit line parameters; b is built with the constructor's defaults.
        a = new SerialPort(dir + "/a", new SerialParams(19200, DataBits.Eight, StopBits.One, Parity.Even));
        b = new SerialPort(dir + "/b");
        a.open();
        b.open();
        // A 2 s timeout bounds every blocking read, so a lost byte fails the test instead of
        // hanging it.
        a.setTimeout(2000);
        b.setTimeout(2000);
    }

    @After
    public void unplug() {
        // a stays null when cable failed before building it, and b is then null as well.
        if (a != null) {
            a.close();
            b.close();
        }
        socat.destroy();
        // The directory is emptied first because File.delete removes only an empty directory.
        for (File f : dir.listFiles()) {
            f.delete();
        }
        dir.delete();
    }

    @Test
    public void bytesGoBothWaysAndFramesAreCut() throws Exception {
        a.write(new byte[] {0x02, 0x10, (byte) 0xFF, 0x03});
        assertArrayEquals(new byte[] {0x02, 0x10, (byte) 0xFF, 0x03}, b.read(4));

        // answer with a leading garbage byte and a CRC byte after the stop byte
        b.write(new byte[] {0x55, 0x02, 0x41, 0x03, 0x7E});
        // The storage keeps bytes from the start byte 0x02 through the stop byte 0x03 plus 1 byte
        // after it, so 0x55 0x02 0x41 0x03 0x7E yields 0x02 0x41 0x03 0x7E: the leading garbage is
        // dropped and the trailing CRC byte is kept.
        assertArrayEquals(new byte[] {0x02, 0x41, 0x03, 0x7E}, a.read(new StartStopStorage((byte) 0x02, (byte) 0x03, 1)));
        // Nothing stays buffered, so the garbage byte was consumed and not left for a later read.
        assertEquals(0, a.avaliable());
    }

    @Test
    public void silentLineTimesOut() throws Exception {
        b.setTimeout(200);
        long t = System.currentTimeMillis();
        // tryRead does not wait; on a silent line it returns an empty array.
        assertEquals(0, b.tryRead().length);
        try {
            b.read(1);
            fail("read on a silent line must time out");
        } catch (IOException expected) {
        }
        // Both calls together must end well under 1.5 s, which shows that the 200 ms timeout
        // governed the read and not the 2 s one set in cable.
        assertTrue(System.currentTimeMillis() - t < 1500);
    }

    @Test
    public void openRefusesMissingBusyAndNonSerialPorts() throws Exception {
        try {
            new SerialPort(dir + "/none").open();
            fail();
        } catch (PortNotExistException expected) {
        }
        try {
            // a is already open in this process, so opening the same path a second time is
            // expected to report the port busy.
            new SerialPort(dir + "/a").open();
            fail();
        } catch (PortBusyException expected) {
        }
        File plain = new File(dir, "plain");
        plain.createNewFile();
        // A regular file exists but is not a terminal, so open must throw the wrong-type exception
        // and leave the port closed.
        SerialPort p = new SerialPort(plain.getPath());
        try {
            p.open();
            fail();
        } catch (WrongTypePortException expected) {
        }
        assertFalse(p.isOpen());
    }
}

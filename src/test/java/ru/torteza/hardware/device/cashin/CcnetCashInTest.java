/*
 * Drives the CCNET validator made by CashInFactory over a socat pseudo-terminal pair, with
 * Validator100 on the far end playing a bill validator that holds one 100 note. Each test starts
 * the simulated device and the driver in their own threads, and its CashStorage either permits or
 * refuses the note. The lists commands, stored and notified record what the device received and
 * what the driver credited. The @Before method creates the pair and opens the device end. The
 * @After method stops both threads, closes the port, kills socat and removes the links.
 */
package ru.torteza.hardware.device.cashin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ru.torteza.cash.Sum;
import ru.torteza.cash.acceptor.CashStorage;
import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.validator.Validator;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;

/**
 * The CCNET bill validator driver, made by CashInFactory, over a pseudo-terminal pair made by socat;
 * the test plays the validator on the other end.
 */
public class CcnetCashInTest {

    private File dir;
    private Process socat;
    private SerialPort device;
    private Thread deviceThread;
    private Thread driverThread;
    /**
     * These are copy-on-write lists because the device and driver threads add to them while the
     * test thread reads.
     */
    private final List<Integer> commands = new CopyOnWriteArrayList<Integer>();
    private final List<CashUnit> stored = new CopyOnWriteArrayList<CashUnit>();
    private final List<CashUnit> notified = new CopyOnWriteArrayList<CashUnit>();

    @Before
    public void cable() throws Exception {
        // Sets the process-wide currency property to RUB, the same code the simulated bill table
        // reports.
        System.setProperty("currency", "RUB");
        dir = Files.createTempDirectory("ccnet").toFile();
        // socat links two raw pseudo-terminals with echo off, so bytes pass through unchanged; the
        // links named host and dev appear in the temporary directory.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + dir + "/host", "pty,raw,echo=0,link=" + dir + "/dev")
                .redirectErrorStream(true).start();
        // Waits up to 50 times 100 ms for both links to exist before opening one.
        for (int i = 0; i < 50 && !(new File(dir, "host").exists() && new File(dir, "dev").exists()); i++) {
            Thread.sleep(100);
        }
        device = new SerialPort(dir + "/dev", new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None));
        device.open();
    }

    @After
    public void unplug() throws Exception {
        // The driver thread is stopped first and the device thread second, and each join waits at
        // most 3 s.
        if (driverThread != null) {
            driverThread.interrupt();
            driverThread.join(3000);
        }
        if (deviceThread != null) {
            deviceThread.interrupt();
            deviceThread.join(3000);
        }
        device.close();
        socat.destroy();
        for (File f : dir.listFiles()) {
            f.delete();
        }
        dir.delete();
    }

    @Test
    public void noteIsStackedAndCredited() throws Exception {
        startDriver(true);
        waitFor(stored, 1);
        CashUnit hundred = stored.get(0);
        // Both sides are compared through getBasicSum, with the Sum built from 100.0 to match the
        // table entry for bill id 4.
        assertEquals(new Sum(100.0).getBasicSum(), hundred.getNominal().getBasicSum());
        assertEquals(3, hundred.getType());
        // The observer must see the same single unit that went to storage.
        assertEquals(Collections.singletonList(hundred), notified);
        // 0x35 is the stack command, which moves the simulated device to step 10.
        assertTrue(commands.contains(0x35));
    }

    @Test
    public void refusedNoteIsReturnedNotCredited() throws Exception {
        startDriver(false);
        // Polls up to 100 times 50 ms for the return command 0x36.
        for (int i = 0; i < 100 && !commands.contains(0x36); i++) {
            Thread.sleep(50);
        }
        assertTrue("return command sent", commands.contains(0x36));
        // The extra half second lets a late credit or a late stack command still be caught.
        Thread.sleep(500);
        assertTrue(stored.isEmpty());
        assertTrue(notified.isEmpty());
        assertTrue(!commands.contains(0x35));
    }

    private void startDriver(final boolean permit) {
        // The host end gets the same 9600 baud, 8 data bits, 1 stop bit, no parity settings as the
        // device end.
        SerialPort host = new SerialPort(dir + "/host", new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None));
        Validator validator = CashInFactory.createInstance(DeviceType.Ccnet, host);
        validator.setCashStorage(new CashStorage() {
            @Override
            public boolean cashPermit(CashUnit cu) {
                return permit;
            }

            @Override
            public void addCash(CashUnit cu) {
                stored.add(cu);
            }

            @Override
            public void addCashBackCard(CashBackCard cbc) {
            }
        });
        validator.addCashObserver(new CashObserver() {
            @Override
            public void notify(CashUnit cu) {
                notified.add(cu);
            }
        });
        // Both sets passed to enable are empty; the validator then runs as a Runnable on
        // driverThread, talking to Validator100.
        validator.enable(Collections.<CashUnit>emptySet(), Collections.<CashUnit>emptySet());
        deviceThread = new Thread(new Validator100());
        deviceThread.start();
        driverThread = new Thread(validator);
        driverThread.start();
    }

    /**
     * Polls up to 100 times 50 ms, then asserts the exact size, so extra items fail the check as
     * well as missing ones.
     */
    private static void waitFor(List<?> list, int size) throws InterruptedException {
        for (int i = 0; i < 100 && list.size() < size; i++) {
            Thread.sleep(50);
        }
        assertEquals(size, list.size());
    }

    /**
     * A CCNET validator with a 100 rouble note in its mouth: disabled until enabled, then accepting,
     * escrow (bill id 4) until told to stack or return, then stacked or returned, then idle.
     */
    private class Validator100 implements Runnable {
        private int[] status = {0x19, 0};
        /**
         * step drives the poll answers: 0 before enabling, 1 to 3 on the way to escrow, 10 and 11
         * after stacking, 20 and 21 after returning, and 30 afterwards.
         */
        private int step;

        @Override
        public void run() {
            try {
                // The 200 ms read timeout keeps the loop coming back to check for interruption.
                device.setTimeout(200);
                while (!Thread.currentThread().isInterrupted()) {
                    byte[] frame;
                    try {
                        frame = readFrame();
                    } catch (java.io.IOException timeout) {
                        continue;
                    }
                    // frame[3] is the first byte after sync, address and length, and it holds the
                    // command.
                    int cmd = frame[3] & 0xFF;
                    if (cmd == 0x00 || cmd == 0xFF) {
                        continue; // host ACK/NAK
                    }
                    // Every command other than ACK/NAK is recorded, polls included, so the tests
                    // can look for 0x35 and 0x36.
                    commands.add(cmd);
                    switch (cmd) {
                        case 0x33:
                            reply(poll());
                            break;
                        case 0x41:
                            // The 120 bytes hold 24 entries of 5 bytes each. Only ids 2, 3 and 4
                            // are filled, worth 10, 50 and 100; the rest stay zero.
                            byte[] table = new byte[120];
                            put(table, 2, 1, 1);
                            put(table, 3, 5, 1);
                            put(table, 4, 1, 2);
                            reply(table);
                            break;
                        case 0x37:
                            reply(("SM-RU1353      " + "41K012345678" + "\0\0\0\0\0\0\0").getBytes("US-ASCII"));
                            break;
                        case 0x34:
                            // The first 0x34 whose first data byte is non-zero moves the device
                            // from disabled into the accept sequence; later ones leave step alone.
                            if (step == 0 && frame[4] != 0) {
                                step = 1;
                            }
                            reply(new byte[]{0});
                            break;
                        case 0x35:
                            // Stack and return only change step here; the following polls report
                            // the outcome.
                            step = 10;
                            reply(new byte[]{0});
                            break;
                        case 0x36:
                            step = 20;
                            reply(new byte[]{0});
                            break;
                        default:
                            reply(new byte[]{0});
                    }
                }
            } catch (Exception ex) {
                // cable unplugged
            }
        }

        private byte[] poll() {
            // Each poll may advance step. It gives 0x19 while disabled, then 0x14 and 0x15 once
            // each, then escrow 0x80 with bill id 4.
            switch (step) {
                case 0: return new byte[]{0x19};
                case 1: step = 2; return new byte[]{0x14};
                case 2: step = 3; return new byte[]{0x15};
                // Step 3 repeats escrow with bill id 4 on every poll until the host sends stack or
                // return.
                case 3: return new byte[]{(byte) 0x80, 4};
                case 10: step = 11; return new byte[]{0x17};
                // Once stacked (0x81) or returned (0x82) has been reported, step 30 falls through
                // to the default answer.
                case 11: step = 30; return new byte[]{(byte) 0x81, 4};
                case 20: step = 21; return new byte[]{0x18};
                case 21: step = 30; return new byte[]{(byte) 0x82, 4};
                default: return new byte[]{0x14};
            }
        }

        /**
         * An entry is a digit, the three-letter currency code and a power of ten. For example,
         * put(table, 4, 1, 2) writes 1, R, U, B, 2 at bytes 20 to 24, worth 1 times 10^2 = 100.
         */
        private void put(byte[] table, int id, int digit, int exponent) {
            table[id * 5] = (byte) digit;
            table[id * 5 + 1] = 'R';
            table[id * 5 + 2] = 'U';
            table[id * 5 + 3] = 'B';
            table[id * 5 + 4] = (byte) exponent;
        }

        /**
         * Bytes are skipped until the sync byte 0x02. The length byte counts the whole frame, so
         * len - 3 bytes remain after sync, address and length: the command, the data and two CRC
         * bytes.
         */
        private byte[] readFrame() throws java.io.IOException {
            while (device.read(1)[0] != 0x02) {
            }
            byte[] head = device.read(2);
            int len = head[1] & 0xFF;
            byte[] rest = device.read(len - 3);
            byte[] frame = new byte[len];
            frame[0] = 0x02;
            frame[1] = head[0];
            frame[2] = head[1];
            System.arraycopy(rest, 0, frame, 3, rest.length);
            return frame;
        }

        /**
         * The frame is sync 0x02, address 0x03, total length, data, then a two-byte CRC, so a
         * one-byte answer makes a 6-byte frame.
         */
        private void reply(byte[] data) throws java.io.IOException {
            byte[] f = new byte[data.length + 5];
            f[0] = 0x02;
            f[1] = 0x03;
            f[2] = (byte) f.length;
            System.arraycopy(data, 0, f, 3, data.length);
            // CRC-16 runs over every byte before the CRC, bit by bit, with the reflected
            // polynomial 0x8408 and a start value of 0.
            int crc = 0;
            for (int i = 0; i < f.length - 2; i++) {
                crc ^= f[i] & 0xFF;
                for (int j = 0; j < 8; j++) {
                    crc = (crc & 1) != 0 ? (crc >> 1) ^ 0x8408 : crc >> 1;
                }
            }
            // The CRC is written low byte first.
            f[f.length - 2] = (byte) crc;
            f[f.length - 1] = (byte) (crc >> 8);
            device.write(f);
        }
    }
}

/*
 * Runs the ccTalk Driver against playDevice over a socat pseudo-terminal pair: the driver uses end
 * a, and the device thread answers on end b. The device records the inhibit mask and the master
 * inhibit byte in volatile fields that the test thread reads. After the driver enables coins, the
 * device offers two buffered credit events, a reject and a coin on position 2. The test waits for
 * the coin on the cash observer, then checks its value, the mask, the reject statistic event, and
 * that the coin was stored and credited only once.
 */
package ru.torteza.hardware.device.cashin.coin.cctalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ru.torteza.cash.Sum;
import ru.torteza.cash.acceptor.CashStorage;
import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.validator.statistics.Event;
import ru.torteza.io.serial.SerialPort;

/**
 * ccTalk coin acceptor driver against a device played by the test over a socat pseudo-terminal
 * pair: identity, coin table (coin_SR5_V1), inhibit mask, then a reject and a 5.00 coin in the
 * buffered credit.
 */
public class DriverTest {

    private File dir;
    private Process socat;
    private SerialPort devicePort;
    private Thread driverThread;
    private Thread deviceThread;
    /**
     * The field stays -1 until the driver sends a mask, so an unset mask fails the 0x03 check.
     */
    private volatile int inhibitMask = -1;
    private volatile int masterInhibit = 0;

    @Before
    public void cable() throws Exception {
        dir = Files.createTempDirectory("pty").toFile();
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + dir + "/a", "pty,raw,echo=0,link=" + dir + "/b")
                .redirectErrorStream(true).start();
        // Waits up to 50 times 100 ms for both links to exist.
        for (int i = 0; i < 50 && !(new File(dir, "a").exists() && new File(dir, "b").exists()); i++) {
            Thread.sleep(100);
        }
        devicePort = new SerialPort(dir + "/b");
        devicePort.open();
        // The 200 ms timeout lets playDevice notice interruption between requests.
        devicePort.setTimeout(200);
    }

    @After
    public void unplug() throws Exception {
        if (driverThread != null) {
            driverThread.interrupt();
            driverThread.join(5000);
        }
        if (deviceThread != null) {
            deviceThread.interrupt();
            deviceThread.join(5000);
        }
        devicePort.close();
        socat.destroy();
        for (File f : dir.listFiles()) {
            f.delete();
        }
        dir.delete();
    }

    @Test
    public void coinIsCredited() throws Exception {
        deviceThread = new Thread(this::playDevice, "ccTalk device");
        deviceThread.start();

        Driver driver = new Driver(new SerialPort(dir + "/a"), "RUB");
        final BlockingQueue<CashUnit> notified = new LinkedBlockingQueue<>();
        final List<CashUnit> stored = new CopyOnWriteArrayList<>();
        final List<Event> events = new CopyOnWriteArrayList<>();
        driver.setCashStorage(new CashStorage() {
            public boolean cashPermit(CashUnit cu) {
                return true;
            }

            public void addCash(CashUnit cu) {
                stored.add(cu);
            }

            public void addCashBackCard(CashBackCard cbc) {
            }
        });
        driver.addCashObserver(notified::add);
        driver.addStatisticObserver(events::add);
        driverThread = new Thread(driver, "ccTalk driver");
        driverThread.start();
        // enable is called after the driver thread has started, with null for both sets.
        driver.enable(null, null);

        // poll waits up to 15 s for the first credited coin.
        CashUnit coin = notified.poll(15, TimeUnit.SECONDS);
        assertNotNull("no coin credited", coin);
        assertEquals(new Sum(5.0), coin.getNominal());
        // positions 1 (RU100A) and 2 (RU500A) are in the table, position 3 (XX999A) is not
        assertEquals(0x03, inhibitMask);
        assertTrue(events.contains(Event.CommonReject));
        // Polls after this pause return the same event counter, which must not produce a second
        // credit.
        Thread.sleep(600);
        assertTrue("coin credited twice", notified.isEmpty());
        assertEquals(1, stored.size());
    }

    /**
     * Answers every request addressed to 2; once the acceptor is enabled, one reject event and
     * one coin on position 2 appear in the buffered credit.
     */
    private void playDevice() {
        int eventCount = 0;
        byte[] events = new byte[10];
        while (!Thread.currentThread().isInterrupted()) {
            byte[] head;
            try {
                // The head is destination, data length, source and header; a timeout comes back as
                // an IOException and the loop tries again.
                head = devicePort.read(4);
            } catch (IOException ex) {
                continue;
            }
            try {
                // The data bytes follow the head, then one checksum byte.
                byte[] data = devicePort.read((head[1] & 0xFF) + 1);
                byte[] answer = new byte[0];
                switch (head[3] & 0xFF) {
                    // Identity requests get fixed answers, and 0xB8 gives a coin code for the
                    // position named in the first data byte.
                    case 0xF6:
                        answer = "Test".getBytes();
                        break;
                    case 0xF4:
                        answer = "SR5".getBytes();
                        break;
                    case 0xF1:
                        answer = "V1".getBytes();
                        break;
                    case 0xF2:
                        answer = new byte[] {1, 2, 3};
                        break;
                    case 0xB8:
                        answer = (data[0] == 1 ? "RU100A" : data[0] == 2 ? "RU500A" : data[0] == 3 ? "XX999A" : "......").getBytes();
                        break;
                    case 0xE7:
                        // The mask arrives as two bytes, low byte first; 0x03 sets the bits for
                        // positions 1 and 2.
                        inhibitMask = (data[0] & 0xFF) | ((data[1] & 0xFF) << 8);
                        break;
                    case 0xE4:
                        masterInhibit = data[0];
                        // Only the first enabling with 1 loads the two events; the counter then
                        // stays at 2, so the buffer never reports new events again.
                        if (masterInhibit == 1 && eventCount == 0) {
                            eventCount = 2;
                            // The newest pair comes first: credit 2 with sorter 1 is the coin on
                            // position 2 (RU500A), then credit 0 with code 1 is the reject.
                            events = new byte[] {2, 1, 0, 1, 0, 0, 0, 0, 0, 0};
                        }
                        break;
                    case 0xE5:
                        // The answer is the event counter followed by the ten bytes of five event
                        // pairs.
                        answer = new byte[11];
                        answer[0] = (byte) eventCount;
                        System.arraycopy(events, 0, answer, 1, 10);
                        break;
                    default:
                        break;
                }
                // The reply goes to host address 1 from address 2, with header 0, which the new
                // array already holds.
                byte[] reply = new byte[5 + answer.length];
                reply[0] = 1;
                reply[1] = (byte) answer.length;
                reply[2] = 2;
                System.arraycopy(answer, 0, reply, 4, answer.length);
                // The checksum makes all bytes add up to 0 mod 256. An empty answer 1, 0, 2, 0
                // sums to 3, so the last byte is -3, that is 0xFD.
                byte sum = 0;
                for (int i = 0; i < reply.length - 1; i++) {
                    sum += reply[i];
                }
                reply[reply.length - 1] = (byte) -sum;
                devicePort.write(reply);
            } catch (IOException ex) {
                // Any failure while reading the data or writing the reply ends the device thread.
                return;
            }
        }
    }
}

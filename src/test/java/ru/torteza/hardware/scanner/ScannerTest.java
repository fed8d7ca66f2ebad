package ru.torteza.hardware.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ru.torteza.hardware.device.DeviceType;
import ru.torteza.io.BasePort;
import ru.torteza.io.serial.SerialPort;

/**
 * Scanner over pseudo-terminal pairs made by socat. On one pair the test plays a Metrologic
 * barcode scanner (it acknowledges the probe command); on the other nothing answers.
 */
public class ScannerTest {

    private static final byte[] PROBE = {0x02, 0x39, 0x39, 0x39, 0x39, 0x39, 0x39, 0x03};

    private File dir;
    private final List<Process> socats = new ArrayList<>();
    private SerialPort deviceSide;
    private Thread device;

    @Before
    public void cables() throws Exception {
        dir = Files.createTempDirectory("pty").toFile();
        for (String pair : new String[] {"a", "s"}) {
            socats.add(new ProcessBuilder("socat", "pty,raw,echo=0,link=" + dir + "/" + pair,
                    "pty,raw,echo=0,link=" + dir + "/" + pair + "-dev").redirectErrorStream(true).start());
        }
        for (int i = 0; i < 50 && dir.list().length < 4; i++) {
            Thread.sleep(100);
        }
        deviceSide = new SerialPort(dir + "/a-dev");
        deviceSide.open();
        deviceSide.setTimeout(500);
        device = new Thread(this::playScanner, "metrologic");
        device.setDaemon(true);
        device.start();
    }

    @After
    public void unplug() throws Exception {
        device.interrupt();
        device.join(2000);
        deviceSide.close();
        for (Process p : socats) {
            p.destroy();
        }
        for (File f : dir.listFiles()) {
            f.delete();
        }
        dir.delete();
    }

    /** Answers ACK to every probe command. */
    private void playScanner() {
        while (!Thread.currentThread().isInterrupted()) {
            try {
                if (Arrays.equals(PROBE, deviceSide.read(PROBE.length))) {
                    deviceSide.write((byte) 0x06);
                }
            } catch (Exception ex) {
                // timeout: keep listening
            }
        }
    }

    @Test
    public void findsTheDeviceThatAnswersAndNothingOnASilentPort() {
        Scanner scanner = new Scanner(null);
        List<DeviceType> types = Collections.singletonList(DeviceType.MetrologicScanner);

        List<BasePort> ports = new ArrayList<>();
        ports.add(new SerialPort(dir + "/a"));
        Map<BasePort, DeviceType> found = scanner.scanSerialPorts(null, types, ports, null);
        assertEquals(1, found.size());
        assertEquals(dir + "/a", found.keySet().iterator().next().getName());
        assertEquals(DeviceType.MetrologicScanner, found.values().iterator().next());

        ports = new ArrayList<>();
        ports.add(new SerialPort(dir + "/s"));
        ports.add(new SerialPort(dir + "/a"));
        long t = System.currentTimeMillis();
        found = scanner.scanSerialPorts(null, types, ports, Collections.singleton(dir + "/a"));
        assertTrue(found.isEmpty());
        assertTrue(System.currentTimeMillis() - t < 10000);
    }
}

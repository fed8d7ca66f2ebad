package ru.torteza.hardware.device.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.io.serial.SerialPort;

/**
 * A serial barcode scanner made by BarcodeScannerFactory, over a pseudo-terminal pair made by
 * socat; the test plays the scanner on the other end.
 */
public class BarcodeScannerTest {

    private File dir;
    private Process socat;
    private SerialPort scannerSide;

    @Before
    public void cable() throws Exception {
        dir = Files.createTempDirectory("pty").toFile();
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + dir + "/a", "pty,raw,echo=0,link=" + dir + "/b")
                .redirectErrorStream(true).start();
        for (int i = 0; i < 50 && !(new File(dir, "a").exists() && new File(dir, "b").exists()); i++) {
            Thread.sleep(100);
        }
        scannerSide = new SerialPort(dir + "/b");
        scannerSide.open();
    }

    @After
    public void unplug() {
        scannerSide.close();
        socat.destroy();
        for (File f : dir.listFiles()) {
            f.delete();
        }
        dir.delete();
    }

    @Test
    public void barcodesAreCutAtTheStopByteEvenWhenSplitAcrossReads() throws Exception {
        List<DeviceInfo> infos = new ArrayList<>();
        readsTwoBarcodesSplitAcrossReads(BarcodeScannerFactory.createSerialScanner(DeviceType.MetrologicScanner,
                new SerialPort(dir + "/a"), new BarcodeScannerOptions(), infos::add));
        assertEquals(1, infos.size());
        assertEquals(dir + "/a", infos.get(0).getPort());

        assertNull(BarcodeScannerFactory.createSerialScanner(DeviceType.KeyboardScanner,
                new SerialPort(dir + "/a"), new BarcodeScannerOptions(), infos::add));
    }

    @Test
    public void cinoScannerKeepsTheStartOfTheNextBarcodeUntilItsStopByte() throws Exception {
        readsTwoBarcodesSplitAcrossReads(BarcodeScannerFactory.createSerialScanner(DeviceType.CinoScanner,
                new SerialPort(dir + "/a"), new BarcodeScannerOptions(), info -> { }));
    }

    /** "4600123\r\n460", then "0456\r\n": the scanner delivers 4600123 and 4600456. */
    private void readsTwoBarcodesSplitAcrossReads(BaseBarcodeScanner scanner) throws Exception {
        BlockingQueue<String> codes = new LinkedBlockingQueue<>();
        scanner.setListener(codes::offer);
        Thread reader = new Thread(scanner, "scanner");
        reader.start();
        try {
            Thread.sleep(300);
            scannerSide.write("4600123\r\n460".getBytes(StandardCharsets.US_ASCII));
            Thread.sleep(300);
            scannerSide.write("0456\r\n".getBytes(StandardCharsets.US_ASCII));
            assertEquals("4600123", codes.poll(3, TimeUnit.SECONDS));
            assertEquals("4600456", codes.poll(3, TimeUnit.SECONDS));
        } finally {
            reader.interrupt();
            reader.join(3000);
        }
    }
}

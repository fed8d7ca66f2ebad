package ru.torteza.hardware.device.print.kkm.atol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;

/**
 * The ATOL register's sale and X report frames as AtolKkm sends them through AtolApi. The register
 * is played by the test on the other end of a pseudo-terminal pair made by socat.
 */
public class AtolApiTest {

    private File dir;
    private Process socat;
    private SerialPort kkm;
    private AtolApi api;
    private final List<byte[]> received = new ArrayList<byte[]>();
    private Thread register;

    @Before
    public void cable() throws Exception {
        dir = Files.createTempDirectory("pty").toFile();
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + dir + "/a", "pty,raw,echo=0,link=" + dir + "/b")
                .redirectErrorStream(true).start();
        for (int i = 0; i < 50 && !(new File(dir, "a").exists() && new File(dir, "b").exists()); i++) {
            Thread.sleep(100);
        }
        SerialParams p = new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None);
        api = new AtolApi(new SerialPort(dir + "/a", p));
        api.open();
        kkm = new SerialPort(dir + "/b", p);
        kkm.open();
        kkm.setTimeout(3000);
    }

    @After
    public void unplug() throws Exception {
        if (register != null) {
            register.join(3000);
        }
        api.close();
        kkm.close();
        socat.destroy();
        for (File f : dir.listFiles()) {
            f.delete();
        }
        dir.delete();
    }

    /**
     * Plays the register for the given answers, one per message: ENQ/ACK, frame (DLE removed)
     * /ACK, EOT, then the answer the same way.
     */
    private void answer(final byte[]... answers) {
        register = new Thread(() -> {
            try {
                for (byte[] a : answers) {
                    while (kkm.readByte() != 0x05) {
                    }
                    kkm.write(new byte[]{0x06});
                    while (kkm.readByte() != 0x02) {
                    }
                    ByteArrayOutputStream msg = new ByteArrayOutputStream();
                    int b;
                    while ((b = kkm.readByte()) != 0x03) {
                        msg.write(b == 0x10 ? kkm.readByte() : b);
                    }
                    kkm.readByte(); // CRC
                    synchronized (received) {
                        received.add(msg.toByteArray());
                    }
                    kkm.write(new byte[]{0x06});
                    kkm.readByte(); // EOT
                    kkm.write(new byte[]{0x05});
                    kkm.readByte(); // ACK
                    int crc = 0;
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    out.write(0x02);
                    for (byte x : a) {
                        out.write(x);
                        crc ^= x & 0xff;
                    }
                    out.write(0x03);
                    out.write(crc ^ 0x03);
                    kkm.write(out.toByteArray());
                    kkm.readByte(); // ACK
                    kkm.write(new byte[]{0x04});
                }
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        register.start();
    }

    private static final byte[] OK = {0x55, 0, 0};

    @Test(timeout = 20000)
    public void xReportFramesAndErrorCode() throws Exception {
        answer(OK, OK, new byte[]{0x55, (byte) 0x8C, 0});
        assertEquals(0, api.exitMode());
        assertEquals(0, api.selectMode((byte) 2));
        // the register refuses the report: its code is handed back
        assertEquals(0x8C, api.reportX());
        assertArrayEquals(new byte[]{0, 0, 0x48}, received.get(0));
        assertArrayEquals(new byte[]{0, 0, 0x56, 2, 0, 0, 0, 0x30}, received.get(1));
        assertArrayEquals(new byte[]{0, 0, 0x67, 1}, received.get(2));
    }

    @Test(timeout = 20000)
    public void saleFramesInBcdWithEscapedBytes() throws Exception {
        answer(OK, OK, OK);
        assertEquals(0, api.openCheck(1));
        // 103.00 and quantity 1.000 hold ETX (0x03) and DLE (0x10) bytes, escaped on the line
        assertEquals(0, api.registration(10300, 1000, 1));
        assertEquals(0, api.closeCheck(1, 20000));
        assertArrayEquals(new byte[]{0, 0, (byte) 0x92, 0, 1}, received.get(0));
        assertArrayEquals(new byte[]{0, 0, 0x52, 0, 0, 0, 1, 3, 0, 0, 0, 0, 0x10, 0, 1}, received.get(1));
        assertArrayEquals(new byte[]{0, 0, 0x4A, 0, 1, 0, 0, 2, 0, 0}, received.get(2));
    }
}

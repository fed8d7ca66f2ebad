package ru.torteza.hardware.device.print.kkm.atol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ru.torteza.application.kkm.SimpleKkmControl;
import ru.torteza.cash.Sum;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.print.PosPrinterReceiptTest;
import ru.torteza.hardware.device.print.PrinterFactory;
import ru.torteza.hardware.device.print.kkm.Kkm;
import ru.torteza.hardware.device.print.kkm.KkmControl;
import ru.torteza.hardware.device.print.kkm.KkmOptions;
import ru.torteza.hardware.device.print.kkm.ReportResult;
import ru.torteza.hardware.device.print.posprinter.PosPrinter;
import ru.torteza.hardware.device.print.posprinter.PosPrinterStub2;
import ru.torteza.hardware.device.print.render2.RenderData;
import ru.torteza.io.serial.DataBits;
import ru.torteza.io.serial.Parity;
import ru.torteza.io.serial.SerialParams;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.serial.StopBits;
import ru.torteza.operation.Operation;
import ru.torteza.service.comission.SumResult;

/**
 * A sale and an X report through the ATOL register driver as PrinterFactory builds it from the
 * configuration. The register is played by the test on the other end of a pseudo-terminal pair
 * made by socat: it accepts every command and refuses the X report with code 0x8C.
 */
public class AtolKkmTest {

    private File dir;
    private Process socat;
    private SerialPort port;
    private SerialPort register;
    private final List<byte[]> received = new ArrayList<byte[]>();
    private volatile boolean plugged = true;
    private Thread player;

    @Before
    public void cable() throws Exception {
        dir = Files.createTempDirectory("pty").toFile();
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + dir + "/a", "pty,raw,echo=0,link=" + dir + "/b")
                .redirectErrorStream(true).start();
        for (int i = 0; i < 50 && !(new File(dir, "a").exists() && new File(dir, "b").exists()); i++) {
            Thread.sleep(100);
        }
        SerialParams p = new SerialParams(9600, DataBits.Eight, StopBits.One, Parity.None);
        port = new SerialPort(dir + "/a", p);
        register = new SerialPort(dir + "/b", p);
        register.open();
        register.setTimeout(200);
        player = new Thread(this::play);
        player.start();
    }

    @After
    public void unplug() throws Exception {
        plugged = false;
        player.join(3000);
        port.close();
        register.close();
        socat.destroy();
        for (File f : dir.listFiles()) {
            f.delete();
        }
        dir.delete();
    }

    /**
     * Plays the register, one exchange per message: ENQ/ACK, frame (DLE removed)/ACK, EOT, then
     * the answer the same way.
     */
    private void play() {
        while (plugged) {
            try {
                if (register.readByte() != 0x05) {
                    continue;
                }
                register.write(new byte[]{0x06});
                while (register.readByte() != 0x02) {
                }
                ByteArrayOutputStream msg = new ByteArrayOutputStream();
                int b;
                while ((b = register.readByte()) != 0x03) {
                    msg.write(b == 0x10 ? register.readByte() : b);
                }
                register.readByte(); // CRC
                byte[] m = msg.toByteArray();
                synchronized (received) {
                    received.add(m);
                }
                register.write(new byte[]{0x06});
                register.readByte(); // EOT
                register.write(new byte[]{0x05});
                register.readByte(); // ACK
                byte[] a = m[2] == 0x67 ? new byte[]{0x55, (byte) 0x8C, 0} : new byte[]{0x55, 0, 0};
                int crc = 0;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(0x02);
                for (byte x : a) {
                    out.write(x);
                    crc ^= x & 0xff;
                }
                out.write(0x03);
                out.write(crc ^ 0x03);
                register.write(out.toByteArray());
                register.readByte(); // ACK
                register.write(new byte[]{0x04});
            } catch (IOException timeout) {
                // nothing on the line: wait for the next message
            }
        }
    }

    /** The frames received so far, without the ones that print a line of text (0x4C). */
    private List<byte[]> commands() {
        List<byte[]> res = new ArrayList<byte[]>();
        synchronized (received) {
            for (byte[] m : received) {
                if (m[2] != 0x4C) {
                    res.add(m);
                }
            }
        }
        return res;
    }

    @Test(timeout = 30000)
    public void saleAndXReport() throws Exception {
        KkmOptions options = new KkmOptions();
        KkmControl control = new KkmControl() {
            public boolean isPrintZreportWhileBufferIsNotSupported() {
                return false;
            }

            public boolean isPrintZreportWhileBufferIsFull() {
                return false;
            }
        };
        Kkm kkm = (Kkm) PrinterFactory.createFiscalPrinterInstance(DeviceType.AtolKkm, port, false, options, control);
        // in printer mode the register is driven as a plain POS printer; without a printer, the stub
        assertTrue(PrinterFactory.createFiscalPrinterInstance(DeviceType.AtolKkm, port, true, options, control) instanceof PosPrinter);
        assertTrue(PrinterFactory.createStub() instanceof PosPrinterStub2);
        kkm.open();
        synchronized (received) {
            // opening asks the register's status (0x45); the sale starts after it
            received.clear();
        }

        // 200.00 in cash for 98.00 plus 5.00 commission: the change (97.00) is sold as a second line
        Operation op = PosPrinterReceiptTest.payment();
        op.setSumResult(new SumResult(new Sum(20000), new Sum(0), new Sum(9800), new Sum(9800), new Sum(500), new Sum(9700), null));
        kkm.print(op, new RenderData());
        List<byte[]> sale = commands();
        assertEquals(7, sale.size());
        assertArrayEquals(new byte[]{0, 0, 0x48}, sale.get(0));
        assertArrayEquals(new byte[]{0, 0, 0x56, 1, 0, 0, 0, 0x30}, sale.get(1));
        assertArrayEquals(new byte[]{0, 0, (byte) 0x92, 0, 1}, sale.get(2));
        // 103.00 and quantity 1.000 hold ETX (0x03) and DLE (0x10) bytes, escaped on the line
        assertArrayEquals(new byte[]{0, 0, 0x52, 0, 0, 0, 1, 3, 0, 0, 0, 0, 0x10, 0, 1}, sale.get(3));
        assertArrayEquals(new byte[]{0, 0, 0x52, 0, 0, 0, 0, (byte) 0x97, 0, 0, 0, 0, 0x10, 0, 1}, sale.get(4));
        assertArrayEquals(new byte[]{0, 0, 0x4A, 0, 1, 0, 0, 2, 0, 0}, sale.get(5));
        assertArrayEquals(new byte[]{0, 0, 0x75, 0}, sale.get(6));
        // the receipt text goes inside the open check, line by line
        StringBuilder text = new StringBuilder();
        synchronized (received) {
            for (byte[] m : received) {
                if (m[2] == 0x4C) {
                    text.append(new String(m, 3, m.length - 3, "cp866")).append('\n');
                }
            }
        }
        assertTrue(text.toString(), text.toString().contains("Чек № 17\n"));
        assertTrue(text.toString(), text.toString().endsWith("Сдача\n"));

        // the register refuses the report: its code is handed back as an error
        ReportResult x = kkm.formReportX();
        assertEquals(0x8C, x.getResult());
        assertTrue(x.isError());
        List<byte[]> report = commands().subList(sale.size(), commands().size());
        assertEquals(3, report.size());
        assertArrayEquals(new byte[]{0, 0, 0x48}, report.get(0));
        assertArrayEquals(new byte[]{0, 0, 0x56, 2, 0, 0, 0, 0x30}, report.get(1));
        assertArrayEquals(new byte[]{0, 0, 0x67, 1}, report.get(2));

        // a detailed report by dates (the queues pass !isDetailed()) asks the register for the full one
        kkm.formReportDateRange(new Date(), new Date(), false, "0");
        byte[] dates = commands().get(commands().size() - 1);
        assertArrayEquals(new byte[]{0, 0, 0x66, 1}, Arrays.copyOf(dates, 4));
        kkm.close();
    }

    /**
     * The configurator's KKM init (InitKkmListener: no options, open, defaults, close): the
     * register is asked its status and gets the presenter block (table 2, row 1, field 22) with the
     * normal output direction; with nobody on the line, opening fails and leaves the port closed.
     */
    @Test(timeout = 30000)
    public void initSendsTheDefaultsAndFailsOnASilentPort() throws Exception {
        Kkm kkm = (Kkm) PrinterFactory.createFiscalPrinterInstance(DeviceType.AtolKkm, port, false, null, new SimpleKkmControl());
        kkm.open();
        kkm.setDefaultValues();
        kkm.close();
        List<byte[]> init = commands();
        assertArrayEquals(new byte[]{0, 0, 0x45}, init.get(0));
        assertArrayEquals(new byte[]{0, 0, 0x56, 4, 0, 0, 0, 0x30}, init.get(init.size() - 4));
        assertArrayEquals(new byte[]{0, 0, 0x50, 2, 0, 1, 22, 0x20}, init.get(init.size() - 2));
        assertArrayEquals(new byte[]{0, 0, 0x48}, init.get(init.size() - 1));

        plugged = false;
        player.join(3000);
        try {
            kkm.open();
            fail("a silent register opened");
        } catch (IOException expected) {
        }
        assertFalse(port.isOpen());
    }
}

/*
 * Checks receipt output at two levels. The first is the full path from PosPrinter through the
 * generic ESC/POS driver to bytes on a socat pseudo-terminal. The second is RenderManager
 * rendering alone, used for template fallback and the change PIN block. payment() builds one fixed
 * operation that other test classes here reuse as well, so changing its values changes their
 * expectations too. The serial pair is set up before every test, including the ones that only
 * render.
 */
package ru.torteza.hardware.device.print;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ru.torteza.cash.Sum;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.print.posprinter.PosPrinter;
import ru.torteza.hardware.device.print.posprinter.PosPrinterOptions;
import ru.torteza.hardware.device.print.posprinter.api.SerialPrinterApi;
import ru.torteza.hardware.device.print.posprinter.drv.GenericPrinterApi2_bd;
import ru.torteza.hardware.device.print.render2.RenderData;
import ru.torteza.hardware.device.print.render2.RenderManager;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.operation.Operation;
import ru.torteza.reference.point.Dealer;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.service.Service;
import ru.torteza.service.comission.SumResult;

/**
 * A payment receipt rendered through the default POS template and printed by PosPrinter on the
 * generic ESC/POS driver over a serial line; the other end of the line (a socat pseudo-terminal
 * pair) is read by the test.
 */
public class PosPrinterReceiptTest {

    private File dir;
    private Process socat;
    private SerialPort printerSide;
    private SerialPort testSide;

    /**
     * Sums are in hundredths: the 10000, 9500 and 500 in the SumResult show up on the receipt as
     * 100.00, 95.00 and 5.00.
     */
    public static Operation payment() {
        Operation op = new Operation();
        op.setCheckNumber(17);
        Service service = new Service();
        service.setId(5);
        service.setName("Связь");
        service.setPrintName("Связь");
        op.setService(service);
        op.setDealer(new Dealer("Агент", "7700000000", "Москва", "8-800", "9-18"));
        op.setPoint(new Point(42, "Точка", "Тверская, 1"));
        // The form value and its title share the key id1, and together they give the "Номер:
        // 9031234567" line.
        op.getForm().put("id1", "9031234567");
        op.getTitles().put("id1", "Номер");
        op.setSumResult(new SumResult(new Sum(10000), new Sum(0), new Sum(9500), new Sum(9500), new Sum(500), new Sum(0), null));
        return op;
    }

    @Before
    public void cable() throws Exception {
        dir = Files.createTempDirectory("prn").toFile();
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + dir + "/a", "pty,raw,echo=0,link=" + dir + "/b")
                .redirectErrorStream(true).start();
        // Waits up to 50 × 100 ms = 5 s for socat's links; the loop does not fail if they are
        // still missing.
        for (int i = 0; i < 50 && !(new File(dir, "a").exists() && new File(dir, "b").exists()); i++) {
            Thread.sleep(100);
        }
        printerSide = new SerialPort(dir + "/a");
        testSide = new SerialPort(dir + "/b");
        testSide.open();
        testSide.setTimeout(300);
    }

    @After
    public void unplug() {
        printerSide.close();
        testSide.close();
        socat.destroy();
        for (File f : dir.listFiles()) {
            f.delete();
        }
        dir.delete();
    }

    @Test
    public void receiptGoesToThePortAsWidthMarginAndCp866Text() throws Exception {
        // Going by the assertion below, 2 is the left margin and 60 the print width, both in
        // millimetres.
        PosPrinterOptions options = new PosPrinterOptions(2, 60, 1, 0, null, null);
        PosPrinter printer = new PosPrinter(new SerialPrinterApi(printerSide, null, new GenericPrinterApi2_bd(printerSide),
                DeviceType.GenericPosPrinter), options);
        printer.open();
        printer.print(payment(), new RenderData());

        ByteArrayOutputStream got = new ByteArrayOutputStream();
        long end = System.currentTimeMillis() + 3000;
        // Keeps reading until three empty reads in a row, about 300 ms of silence, or until 3 s
        // have passed. This collects the whole receipt without knowing its length.
        for (int idle = 0; idle < 3 && System.currentTimeMillis() < end; ) {
            byte[] part = testSide.tryRead();
            if (part != null && part.length > 0) {
                got.write(part);
                idle = 0;
            } else {
                idle++;
                Thread.sleep(100);
            }
        }
        // Worked bytes: a width of 480 dots is 0x1E0, sent low byte first as 0xE0, 0x01. The
        // margin of 16 dots is sent as 16, 0.
        byte[] bytes = got.toByteArray();
        // Code page 866 is the charset the Cyrillic checks below expect the driver to use.
        String text = new String(bytes, "866");

        // the driver sets the print width (60 mm * 8 dots) and the left margin (2 mm * 8 dots) first
        assertArrayEquals(new byte[]{0x1d, 0x57, (byte) 480, (byte) (480 >> 8), 0x1d, 0x4c, 16, 0},
                Arrays.copyOfRange(bytes, 0, 8));
        assertTrue(text, text.contains("Агент"));
        assertTrue(text, text.contains("Чек № 17"));
        assertTrue(text, text.contains("Номер: 9031234567"));
        assertTrue(text, text.contains("Внесено: 100.00"));
        assertTrue(text, text.contains("К зачислению: 95.00"));
        assertTrue(text, text.contains("Комиссия: 5.00"));
        // markup tags never reach the printer as text
        assertTrue(text, !text.contains("<"));
    }

    @Test
    public void missingFileTemplateFallsBackToTheDefaultReceipt() {
        RenderData data = new RenderData();
        // This name matches no file, yet rendering must still return exactly one page, taken from
        // the default template.
        data.setRenderName("no-such-template.vm");
        data.setDeviceType(DeviceType.GenericPosPrinter);
        String[] res = RenderManager.renderingOperation(DeviceType.GenericPosPrinter, payment(), data);
        assertNotNull(res);
        assertEquals(1, res.length);
        // The rendered text still holds markup such as <br>, while the bytes printed in the test
        // above contain no "<".
        assertTrue(res[0], res[0].contains("Внесено: 100.00<br>"));
    }

    /**
     * The change PIN voucher and its nominal are on the receipt of each default template (POS,
     * fiscal register, IPP printer), and only when the operation has one.
     */
    @Test
    public void changePinIsOnTheReceipt() {
        Operation op = payment();
        // A nominal of 500 is expected to print as 5.00.
        op.setPinCode("4716203958");
        op.setPinCodeNominal(new Sum(500));
        for (DeviceType type : new DeviceType[] {DeviceType.GenericPosPrinter, DeviceType.AtolKkm, DeviceType.IppPrinter}) {
            String receipt = RenderManager.renderingOperation(type, op, new RenderData())[0];
            assertTrue(type + ": " + receipt, receipt.contains("PIN-код сдачи: 4716203958"));
            assertTrue(type + ": " + receipt, receipt.contains("Сумма PIN-кода: 5.00"));
            // A fresh payment() has no PIN and must render no "PIN" text at all, so the block has
            // to depend on the operation.
            String plain = RenderManager.renderingOperation(type, payment(), new RenderData())[0];
            assertTrue(type + ": " + plain, !plain.contains("PIN"));
        }
    }
}

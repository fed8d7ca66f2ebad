/*
 * Bidirectional-port version of the generic driver. It adds status, model ID and image printing
 * that depend on reading replies from the printer. getStatus asks for four status bytes one at a
 * time through getStatusByOne, which retries until the reply has the expected fixed bits.
 * printImage reads an image by name and streams it in chunks.
 */
package ru.torteza.hardware.device.print.posprinter.drv;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import ru.torteza.hardware.device.print.image.ImageReader;
import ru.torteza.hardware.device.print.image.PrnImage;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.hardware.utils.ByteUtils;
import ru.torteza.io.BidirectionPort;
import ru.torteza.system.util.ThreadUtil;

public class GenericPrinterApi2_bd extends GenericPrinterApi2<BidirectionPort> {

    public GenericPrinterApi2_bd(BidirectionPort port) {
        super(port);
    }

    @Override
    public PrinterStatus getStatus() throws IOException {
        // This 1500 ms timeout applies to every read in the four queries. After three malformed
        // replies, getStatusByOne throws and the whole status call fails.
        port.setTimeout(1500);
        PrinterStatus status = new PrinterStatus();
        List<Byte> bts = new LinkedList<Byte>();
        int data = getStatusByOne((byte) 1);
        bts.add((byte) data);
        log.debug("status 1=" + data);
        // In byte 1, bit 3 marks the printer as offline.
        if ((data & 8) > 0) status.setOnline(false);
        data = getStatusByOne((byte) 2);
        bts.add((byte) data);
        log.debug("status 2=" + data);
        if ((data & 4) > 0) status.setError(true);
        if ((data & 8) > 0) status.setError(true);
        if ((data & 64) > 0) status.setError(true);
        data = getStatusByOne((byte) 3);
        bts.add((byte) data);
        log.debug("status 3=" + data);
        if ((data & 4) > 0) status.setError(true);
        if ((data & 8) > 0) status.setError(true);
        if ((data & 32) > 0) status.setError(true);
        if ((data & 64) > 0) status.setError(true);
        data = getStatusByOne((byte) 4);
        bts.add((byte) data);
        log.debug("status 4=" + data);
        // Addition binds tighter than &, so these masks are 12 (bits 2 and 3) for near end and 96
        // (bits 5 and 6) for paper end.
        if ((data & 4 + 8) > 0) status.setPaperNearEnd(true);
        if ((data & 32 + 64) > 0) status.setPaperEnd(true);
        // The four raw bytes are logged only when the status does not report a working printer.
        if (!status.isWork()) {
            log.error("status bytes: " + ByteUtils.toString(bts));
        }
        return status;
    }

    @Override
    public int getModelId() throws IOException {

        // Waits up to 400 ms for a single reply byte, which is returned as the model ID.
        port.setTimeout(400);
        port.write(new byte[]{});
        return port.readByte();
    }

    private int getStatusByOne(byte n) throws IOException {
        int res = 0;
        // up to three attempts to get a well-formed status byte
        for (int i = 0; i < 3; i++) {
            port.write(new byte[]{0x10, 0x04, n});
            res = port.readByte();
            // The reply is accepted only if bits 1 and 4 are set and bits 0 and 7 are clear. For
            // example, 0x12 | 0x6c = 0x7e passes, while 0x13 gives 0x7f and the query is sent
            // again.
            if ((res | 0x6c) == 126) return res;
        }
        // The message carries the status byte number and the last reply in hex.
        throw new IOException("Неверный формат ответа. Номер байта " + n + Integer.toHexString(res));
    }

    @Override
    public void printImage(String name, int size) throws IOException {
        log.info("Read image: " + name);
        // A null result means the image could not be read, and the else branch only logs it.
        PrnImage image = ImageReader.getImageH(null, 0, name);
        if (image != null) {
            log.info("Done, size: " + image.getWidth() + "" + image.getHeight());
            long start = System.currentTimeMillis();
            // The header gives width / 8 and the height in pixels, each split into a low byte and
            // a high byte. For example, width 384 and height 300 give 48, 0, 44, 1.
            port.write(new byte[]{0x1D, 0x76, 0x30, (byte) size, (byte) (image.getWidth() / 8 % 256),
                    (byte) ((image.getWidth() / 8) / 256), (byte) (image.getHeight() % 256),
                    (byte) (image.getHeight() / 256)});
            // The same chunking as loadImage is used: 200-byte pieces, a 50 ms pause after each,
            // then any remainder.
            int step = 200;
            int count = image.getData().length / step;
            byte[] buf = new byte[step];
            for (int i = 0; i < count; i++) {
                log.info("Load piece " + i + "" + count);
                System.arraycopy(image.getData(), i * step, buf, 0, step);
                log.info("Buffer: " + Arrays.toString(buf));
                port.write(buf);
                ThreadUtil.sleep(50);
            }
            // The tail is sent only when the length is not a multiple of 200.
            if (image.getData().length % step != 0) {
                log.info("Load rest");
                buf = new byte[image.getData().length % step];
                System.arraycopy(image.getData(), image.getData().length - buf.length, buf, 0, buf.length);
                log.info("Buffer: " + Arrays.toString(buf));
                port.write(buf);
            }
            log.info("Ready, timeout: " + (System.currentTimeMillis() - start));
        } else {
            log.error("Error on read image");
        }
    }
}

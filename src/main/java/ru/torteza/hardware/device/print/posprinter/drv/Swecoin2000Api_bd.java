/*
 * Reads printer status over a two-way port by sending a request and interpreting the reply one
 * byte at a time.
 */
package ru.torteza.hardware.device.print.posprinter.drv;

import java.io.IOException;

import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.io.BidirectionPort;

public class Swecoin2000Api_bd extends Swecoin2000Api<BidirectionPort> {

    public Swecoin2000Api_bd(BidirectionPort bidirectionPort) {
        super(bidirectionPort);
    }

    @Override
    public PrinterStatus getStatus() throws IOException {
        PrinterStatus result = new PrinterStatus();
        port.setTimeout(1000);
        port.write(new byte[]{});
        int res = port.readByte();
        log.debug("" + res);
        // 0x15 marks the printer offline and is followed by a reason byte: 0x3 means paper end,
        // and anything else means a general error. Any first byte other than 0x15 or 0x06 aborts
        // with an IOException.
        if (res == 0x15) {
            result.setOnline(false);
            res = port.readByte();
            log.debug("" + res);
            if (res == 0x3) {
                result.setPaperEnd(true);
            } else {
                result.setError(true);
            }
        } else if (res != 0x06) {
            throw new IOException("Неверный ответ на запрос статуса");
        }
        // This second request is made even when the printer is offline, and any positive reply
        // sets paper-near-end.
        port.write(new byte[]{});
        res = port.readByte();
        log.debug("" + res);
        result.setPaperNearEnd(res > 0);
        return result;
    }
}

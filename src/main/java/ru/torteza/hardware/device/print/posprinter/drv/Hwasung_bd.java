/*
 * Bidirectional driver for Hwasung printers built on the generic driver. It sets its own alignment
 * tag bytes, reads one status byte and decodes it with bit masks, and it overrides reset to do
 * nothing.
 */
package ru.torteza.hardware.device.print.posprinter.drv;

import java.io.IOException;

import ru.torteza.hardware.device.print.Tags;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.io.BidirectionPort;

public class Hwasung_bd extends GenericPrinterApi2<BidirectionPort> {

    public Hwasung_bd(BidirectionPort port) {
        super(port);
        // These entries replace the alignment bytes set by the base constructor.
        tags.put(Tags.AlignCenter, new byte[]{});
        tags.put(Tags.AlignLeft, new byte[]{});
        tags.put(Tags.AlignRight, new byte[]{});
    }

    /**
     * возвращает статусы принтера, разобранные по битовым маскам флагов
     *
     * @return статус принтера
     */
    public PrinterStatus getStatus() throws IOException {
        //Получение статуса
        port.write(new byte[]{});
        int res = port.readByte();
        PrinterStatus ps = new PrinterStatus();
        // Bit 0 marks paper end and bit 3 marks near end. The mask 0x26 (bits 1, 2 and 5) marks an
        // error, so a reply of 0x02 sets only the error flag.
        ps.setPaperEnd((res & 0x01) > 0);
        ps.setPaperNearEnd((res & 0x08) > 0);
        ps.setError((res & 0x26) > 0);
        return ps;
    }

    /**
     * This override does nothing, so it sends no reset bytes.
     */
    public void reset() { }
}

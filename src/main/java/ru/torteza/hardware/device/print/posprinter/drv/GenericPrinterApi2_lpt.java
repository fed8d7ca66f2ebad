/*
 * Parallel-port version of the generic driver. Its status comes from the port's signal lines
 * instead of a printer reply, and several formatting tags are unmapped so their markers are
 * stripped from printed text.
 */
package ru.torteza.hardware.device.print.posprinter.drv;

import java.io.IOException;

import ru.torteza.hardware.device.print.Tags;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.io.parallel.ParallelPort;

public class GenericPrinterApi2_lpt extends GenericPrinterApi2<ParallelPort> {


    public GenericPrinterApi2_lpt(ParallelPort port) {
        super(port);
        // A null mapping makes processTags remove these markers without sending any bytes.
        tags.put(Tags.AlignCenter, null);
        tags.put(Tags.AlignLeft, null);
        tags.put(Tags.AlignRight, null);
        tags.put(Tags.SmallBegin, null);
        tags.put(Tags.SmallEnd, null);
        tags.put(Tags.UnderLineBegin, null);
        tags.put(Tags.UnderLineEnd, null);
    }

    /**
     * No command is sent: online, error and paper-out are read directly from the parallel port's
     * signal lines.
     */
    public PrinterStatus getStatus() throws IOException {
        PrinterStatus status = new PrinterStatus();
        status.setOnline(port.isSelected());
        status.setError(port.isError());
        status.setPaperEnd(port.isPaperOut());
        return status;
    }
}

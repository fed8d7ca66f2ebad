/*
 * Builds printer status from the parallel port's status lines: selected gives online, the error
 * line gives error and paper-out gives paper end; no paper-near-end reading is taken.
 */
package ru.torteza.hardware.device.print.posprinter.drv;

import java.io.IOException;

import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.io.parallel.ParallelPort;

public class Swecoin2000Api_lpt extends Swecoin2000Api<ParallelPort> {

    public Swecoin2000Api_lpt(ParallelPort parallelPort) {
        super(parallelPort);
    }

    @Override
    public PrinterStatus getStatus() throws IOException {
        PrinterStatus status = new PrinterStatus();
        status.setOnline(port.isSelected());
        status.setError(port.isError());
        status.setPaperEnd(port.isPaperOut());
        log.info(status);
        return status;
    }
}

/*
 * Star Line printer API for a parallel port that inherits all commands from GenericPrinterApi2_lpt
 * and overrides only the vendor and model strings.
 */
package ru.torteza.hardware.device.print.posprinter.drv;

import ru.torteza.io.parallel.ParallelPort;

public class StarLinePrinterApi_lpt extends GenericPrinterApi2_lpt {

    public StarLinePrinterApi_lpt(ParallelPort port) {
        super(port);
    }

    @Override
    public String getVendor() {
        return "Star";
    }

    @Override
    public String getModel() {
        return "Line";
    }
}

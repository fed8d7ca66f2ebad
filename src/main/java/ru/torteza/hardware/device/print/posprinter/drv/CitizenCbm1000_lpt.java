/*
 * CBM-1000 printer API for a parallel port that inherits all commands from GenericPrinterApi2_lpt
 * and overrides only the vendor and model strings.
 */
package ru.torteza.hardware.device.print.posprinter.drv;

import ru.torteza.io.parallel.ParallelPort;

public class CitizenCbm1000_lpt extends GenericPrinterApi2_lpt {

    public CitizenCbm1000_lpt(ParallelPort port) {
        super(port);
    }

    @Override
    public String getVendor() {
        return "Citizen";
    }

    @Override
    public String getModel() {
        return "CBM-1000";
    }
}

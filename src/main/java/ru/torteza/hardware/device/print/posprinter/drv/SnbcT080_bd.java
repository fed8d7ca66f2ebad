/*
 * T080 printer API that inherits all commands from GenericPrinterApi2_bd and overrides only the
 * fixed vendor and model strings it reports.
 */
package ru.torteza.hardware.device.print.posprinter.drv;

import ru.torteza.io.BidirectionPort;

public class SnbcT080_bd extends GenericPrinterApi2_bd {

    public SnbcT080_bd(BidirectionPort port) {
        super(port);
    }

    @Override
    public String getVendor() {
        return "SNBC";
    }

    @Override
    public String getModel() {
        return "T080";
    }
}
